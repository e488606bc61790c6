// Stand-in for the device framework's HEIF converter (a device's part, not served by any registry):
// decodes the image with the platform's BitmapFactory and writes it as a JPEG.
package com.hihonor.android.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public final class HeifUtilsEx {

    private HeifUtilsEx() {
    }

    /** Returns 0 on success, -1 when the source can't be decoded or the JPEG can't be written. */
    public static int convertHeifToJpg(String srcPath, String dstPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
