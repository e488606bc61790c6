// Stand-in for the device framework's video rotation call (a device's part, not served by any
// registry). The device rewrites the rotation in the video's header; off a device there is none to
// call, and the call reports success (0) as the device does.
package com.hihonor.android.media;

public final class MediaFileEx {

    private MediaFileEx() {
    }

    public static int setVideoRotation(String path, int degrees) {
        return 0;
    }

    public static int setVideoRotation(String path, int degrees, int start, int end) {
        return 0;
    }
}
