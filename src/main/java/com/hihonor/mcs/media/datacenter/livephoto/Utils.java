package com.hihonor.mcs.media.datacenter.livephoto;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;

class Utils {
    private static final String TAG = "MDC_Utils";

    /**
     * Create Tmp File.
     *
     * @return File
     */
    public static File createTmpFile() {
        try {
            // Below Android O nothing is created and null is returned, as it also is on
            // IOException. Callers must handle null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Path tmpPath = Files.createTempFile(null, null);
                return new File(tmpPath.toString());
            }
        } catch (IOException e) {
            Log.w(TAG, "createTmpFile fail:" + e.getMessage());
        }
        return null;
    }

    /**
     * Delete File.
     *
     * @param file file
     */
    public static void deleteFile(File file) {
        // Null and missing files are ignored. Below Android O nothing is deleted, and delete
        // errors are only logged.
        if (file != null && file.exists()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.delete(file.toPath());
                }
            } catch (IOException e) {
                Log.w(TAG, "delete fail:" + e.getMessage());
            }
        }
    }

    /**
     * save InputStream to file.
     *
     * @param is SourceInputStream
     * @param out OutputStream
     */
    public static long saveInputStreamToFile(InputStream is, OutputStream out) throws IOException {
        // Returns -1 if either side is null. A non-null input is still closed, but the output
        // never is.
        if (is == null || out == null) {
            if (is != null) {
                is.close();
            }
            return -1;
        }
        long size = 0;
        // The input is closed whether this returns or throws. Closing out stays the caller's job.
        try {
            // Copies in chunks of up to 32768 bytes and returns the total. For example, 40000
            // bytes arrive as reads of 32768 and 7232.
            final int bufferSize = 32768;
            byte[] data = new byte[bufferSize];
            int len;
            while ((len = is.read(data)) != -1) {
                out.write(data, 0, len);
                size += len;
            }
            return size;
        } finally {
            is.close();
        }
    }

    /**
     * Save InputStream to file.
     *
     * @param is Source InputStream
     * @param out Dest file
     * @param append true to append to the file
     * @return the number of bytes written, or -1 if a parameter is null
     * @throws FileNotFoundException if the file cannot be opened
     */
    @SneakyThrows
    public static long saveInputStreamToFile(InputStream is, File out, boolean append)
        throws FileNotFoundException {
        // Unlike the stream overload, a null file here leaves the input open.
        if (is == null || out == null) {
            return -1;
        }
        // With append false, an existing file is truncated. @SneakyThrows lets an IOException from
        // the copy escape, although only FileNotFoundException is declared.
        try (FileOutputStream fileOut = new FileOutputStream(out, append)) {
            return saveInputStreamToFile(is, fileOut);
        }
    }

    /**
     * save InputStream to file.
     *
     * @param is SourceInputStream
     * @param out DestFile
     * @throws IOException save exception
     */
    public static long saveInputStreamToFile(InputStream is, File out) throws IOException {
        // Same null rule: returns -1 and leaves the input open. An existing file is truncated.
        if (is == null || out == null) {
            return -1;
        }
        try (FileOutputStream fileOut = new FileOutputStream(out)) {
            return saveInputStreamToFile(is, fileOut);
        }
    }

    /**
     * Copies only the last inputNeedSize bytes and relies on available() reporting every remaining
     * byte. For example, available 1000 and need 200 skip 800 and copy 200.
     */
    public static long saveTailInputStreamToFile(InputStream is, OutputStream out, int inputNeedSize)
        throws IOException {
        // -1 means null arguments or too little input. On these early returns, and on a short
        // skip, the input is not closed.
        if (is == null
            || out == null
            || inputNeedSize > is.available()) {
            return -1;
        }
        final int skipLength = is.available() - inputNeedSize;
        final long skipStream = MediaUtils.skipStream(is, skipLength);
        // A skip mismatch returns 0 rather than -1, so callers can tell it apart from bad
        // arguments.
        if (skipStream != skipLength) {
            Log.e(TAG, "saveTailInputStreamToFile skip error,skip: " + skipStream + ", should: "
                + skipLength);
            return 0;
        }
        return saveInputStreamToFile(is, out);
    }

    /**
     * validate the parameters of LivePhoto.
     *
     * @param livePhoto LivePhoto
     * @return true,if valid.
     */
    public static boolean validateParameters(LivePhoto livePhoto) {
        // Missing objects throw, and only a non-positive duration yields false. Duration is
        // checked before the clamping below, so a false return changes nothing.
        if (livePhoto == null) {
            throw new NullPointerException("input param is invalid");
        }
        if (livePhoto.getPhoto() == null || livePhoto.getVideo() == null) {
            throw new NullPointerException("LivePhoto param is invalid");
        }
        if (livePhoto.getDuration() <= 0) {
            Log.w(TAG, "LivePhoto duration is invalid");
            return false;
        }
        // Negative frame index and start are clamped to 0 on the caller's own object.
        if (livePhoto.getFrameIndex() < 0) {
            livePhoto.setFrameIndex(0);
        }
        if (livePhoto.getStart() < 0) {
            livePhoto.setStart(0);
        }
        return true;
    }

    /**
     * validate File
     *
     * @param file file
     * @return true,if file exist or create success.
     * @throws IOException if creating the file fails
     */
    @SneakyThrows
    public static boolean validateFile(File file) {
        // @SneakyThrows lets an IOException from createNewFile escape undeclared. An existing file
        // is left untouched; false means it was missing and could not be created.
        if (file == null) {
            throw new NullPointerException("input param is invalid");
        }
        if (!file.exists() && !file.createNewFile()) {
            Log.w(TAG, "file not exits, createNewFile fail");
            return false;
        }
        return true;
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Catches Throwable, so even an Error thrown by close is swallowed.
        try {
            closeable.close();
        } catch (Throwable t) {
            Log.w(TAG, "close fail.");
        }
    }

    /**
     * Delete File.
     *
     * @param path file path
     */
    public static void deleteFile(String path) {
        // Null or empty paths are ignored, and nothing is deleted below Android O.
        if (!TextUtils.isEmpty(path)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.delete(Paths.get(path));
                }
            } catch (IOException e) {
                Log.w(TAG, "delete fail:" + e.getMessage());
            }
        }
    }
}
