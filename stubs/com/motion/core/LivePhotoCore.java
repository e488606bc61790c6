// Stand-in for the device framework's live photo switch (a device's part, not served by any
// registry): the Motion Photo format is used when the system property livephoto.motion is "true".
package com.motion.core;

public final class LivePhotoCore {

    private LivePhotoCore() {
    }

    public static boolean useMotionPhoto() {
        return "true".equals(System.getProperty("livephoto.motion"));
    }
}
