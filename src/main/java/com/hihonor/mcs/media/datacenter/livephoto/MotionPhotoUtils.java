/*
 * Reads and writes motion photos, in which a JPEG cover is followed by video bytes whose length,
 * padding and timestamps are stored in the cover's XMP. Public entry points take a file path or a
 * content Uri, open a stream and hand it to a private stream-based overload, which owns that
 * stream and closes it. Extraction marks a BufferedInputStream, parses the XMP, then resets it and
 * either rewrites the cover without the trailing bytes or copies just the tail. Encoding turns the
 * cover into JPEG, caches the video in a temp file to read its metadata, and passes both to
 * JpegLiveCreator. Checked IOExceptions are rethrown undeclared through sneakyThrow.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class MotionPhotoUtils {
    private static final String TAG = "MDC_MotionPhotoUtils";

    public MotionPhotoUtils() {}

    /**
     * A timestamp of -1 means the XMP did not record one, so it defaults to half the video
     * duration times 1000; a duration of 3000 gives 1500000.
     */
    private static void adjustXmpPresentationTimestampUs(XmpInfo info, VideoData videoData) {
        // Adjust the xmp Presentation Timestamp Us If it is not recorded
        if (info.getMotionPhotoPresentationTimestampUs() == -1) {
            info.setMotionPhotoPresentationTimestampUs((videoData.getDuration() * 1000L) / 2);
        }
    }

    /**
     * Any IOException, including a missing file raised while opening the resource, is rethrown
     * unchanged through sneakyThrow; the stream is closed on every path.
     */
    public static LivePhoto decode(String path) throws FileNotFoundException {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            return decode(inputStream);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns true only after both the cover and the video are written. Every early return leaves
     * false, and the finally block always deletes the temp file, releases the creator and closes
     * both LivePhoto streams, so the LivePhoto cannot be encoded a second time.
     */
    public static boolean encode(File out, LivePhoto livePhoto) throws FileNotFoundException {
        File tmpFile = null;
        JpegLiveCreator jpegLiveCreator = null;
        boolean result = false;
        try (BufferedInputStream jpegStream = getJpegStream(livePhoto)) {
            if (jpegStream == null) {
                Log.e(TAG, "getJpegStream fail");
                return result;
            }
            // Cache the video stream to be successfully parsed
            tmpFile = Utils.createTmpFile();
            if (tmpFile == null) {
                Log.e(TAG, "createTmpFile fail");
                return result;
            }
            Utils.saveInputStreamToFile(livePhoto.getVideo(), tmpFile, false);
            // Metadata comes from the cached copy by its canonical path, so the video stream
            // itself is not read again here.
            VideoData videoData = MediaUtils.retrieveVideoMetadata(tmpFile.getCanonicalPath());
            // A video that is neither MP4 nor QuickTime is only logged; the method then falls
            // through and returns false.
            if (!("video/mp4".equals(videoData.getMimeType())
                    || "video/quicktime".equals(videoData.getMimeType()))) {
                Log.w(TAG, "check video format invalid " + videoData.getMimeType());
            } else {
                // The chosen frame index is turned into a presentation timestamp using the video's
                // duration and frame count.
                long presentationTimestampUs = MediaUtils.calculateTimeStamp(livePhoto.getFrameIndex(),
                        videoData.getDuration(), videoData.getFrameCount());
                // The creator reads the cover from jpegStream and the video from a new stream over
                // the cached temp file.
                jpegLiveCreator = new JpegLiveCreator(jpegStream,
                        new FileInputStream(tmpFile), out);
                // Start, duration and timestamp are narrowed to int here, so values above
                // Integer.MAX_VALUE would wrap.
                if (!jpegLiveCreator.writeJpegData((int) livePhoto.getStart(),
                        (int) livePhoto.getDuration(), (int) presentationTimestampUs,
                        videoData.getMimeType())) {
                    Log.e(TAG, "writeJpegData fail");
                    return result;
                }
                if (!jpegLiveCreator.writeVideoData()) {
                    Log.e(TAG, "writeVideoData fail");
                    return result;
                }
                result = true;
            }
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        } finally {
            // This cleanup also runs after the early returns inside the try.
            Utils.deleteFile(tmpFile);
            if (jpegLiveCreator != null) {
                jpegLiveCreator.release();
            }
            Utils.closeSilently(livePhoto.getPhoto());
            Utils.closeSilently(livePhoto.getVideo());
        }

        return result;
    }

    /**
     * A null output returns false before the file is opened; otherwise the private overload takes
     * the stream and closes it.
     */
    public static boolean extractImage(String livePhotoPath, File out) {
        if (out == null) {
            return false;
        }
        try {
            return extractImage(new FileInputStream(livePhotoPath), out);
        } catch (FileNotFoundException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The opened stream passes to the private overload, which closes it whether or not extraction
     * succeeds.
     */
    public static InputStream extractImageStream(String livePhotoPath) throws FileNotFoundException {
        return extractImageStream(new FileInputStream(livePhotoPath));
    }

    public static boolean extractVideo(String livePhotoPath, File out) throws FileNotFoundException {
        if (out == null) {
            return false;
        }
        return extractVideo(new FileInputStream(livePhotoPath), out);
    }

    public static InputStream extractVideoStream(String livePhotoPath) throws IOException {
        return extractVideoStream(new FileInputStream(livePhotoPath));
    }

    /**
     * Returns a stream positioned at the first byte of JPEG cover data, or null. A HEIC or HEIF
     * cover is replaced by an in-memory JPEG conversion, and the original stream is then closed. A
     * JPEG cover is returned as the same marked stream. The finally block closes photoStream on
     * every other path.
     */
    private static BufferedInputStream getJpegStream(LivePhoto livePhoto) {
        BufferedInputStream photoStream = null;
        ByteArrayInputStream convertedStream = null;
        boolean keepPhotoStream = false;
        try {
            photoStream = new BufferedInputStream(livePhoto.getPhoto());
            // The mark lets the MIME sniff below be undone by reset, however many bytes it reads.
            photoStream.mark(Integer.MAX_VALUE);
            String imgMimeType = MediaUtils.getImgMimeType(photoStream, null);
            if (!"image/jpeg".equals(imgMimeType)
                    && !"image/heic".equals(imgMimeType)
                    && !"image/heif".equals(imgMimeType)) {
                Log.w(TAG, "check cover format invalid " + imgMimeType);
                return null;
            }
            // Rewinding to the mark makes conversion or the caller start from the first byte.
            photoStream.reset();
            // Convert heic to jpg in memory. The JpegParse can parse the jpeg
            if ("image/heic".equals(imgMimeType)
                    || "image/heif".equals(imgMimeType)) {
                convertedStream = MediaUtils.convertHeifToJpg(photoStream);
                if (convertedStream == null) {
                    Log.e(TAG, "convertHeifToJpg fail");
                    return null;
                }
                return new BufferedInputStream(convertedStream);
            }
            // A jpeg cover is handed to the caller open
            keepPhotoStream = true;
            return photoStream;
        } catch (IOException e) {
            Log.e(TAG, "getJpegStream fail", e);
            return null;
        } finally {
            if (!keepPhotoStream) {
                Utils.closeSilently(photoStream);
            }
        }
    }

    public static boolean isLivePhoto(String livePhotoPath) throws FileNotFoundException {
        File file = new File(livePhotoPath);
        try (FileInputStream stream = new FileInputStream(file)) {
            return MediaUtils.isLivePhoto(stream);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The steps run in order: update XMP, update MPF, trim the trailing bytes, then write the
     * file. videoLength here is the video length plus the padding.
     */
    private static boolean writeCoverImage(JpegLiveReader jpegReader, File out, int videoLength) {
        JpegNormalCreator jpegCreator = new JpegNormalCreator(jpegReader, out);
        jpegCreator.updateXmpSection();
        jpegCreator.updateMpfSection();
        jpegCreator.removeVideoData(videoLength);
        return jpegCreator.writeJpegData();
    }

    /**
     * Fills data with the last videoLength bytes of the stream. It relies on available() reporting
     * all bytes left to the end.
     */
    private static boolean writeVideoStream(InputStream livePhotoStream, byte[] data, int videoLength)
            throws IOException {
        if (livePhotoStream == null || data == null || videoLength <= 0
                || data.length != videoLength || livePhotoStream.available() < videoLength) {
            Log.e(TAG, "writeVideoStream params error");
            return false;
        }
        // Read video data
        int skip = livePhotoStream.available() - videoLength;
        // For example, with 5000000 bytes available and a 1200000-byte video, 3800000 bytes are
        // skipped; a short skip fails.
        long skipped = MediaUtils.skipStream(livePhotoStream, skip);
        if (skipped != skip) {
            Log.e(TAG, "writeVideoStream skip error,skip: " + skipped + ", should: " + skip);
            return false;
        }
        // A single read must fill the whole buffer; a shorter read returns false and does not
        // retry.
        int read = livePhotoStream.read(data);
        if (read != videoLength) {
            Log.e(TAG, "writeVideoStream read error,read: " + read + ", should: " + videoLength);
            return false;
        }
        return true;
    }

    /**
     * Extract live photo static cover from MediaStore.
     *
     * @param context Caller's context；
     * @param uri The live photo's media uri；
     * @param out The live photo's output cover file；
     * @return The extraction result.
     *         true：extract cover success；
     *         false：extract cover fail, live image's maker info or xmp error.
     * @throws FileNotFoundException The live photo does not exist.
     */
    public static boolean extractImage(Context context, Uri uri, File out)
            throws FileNotFoundException {
        if (out == null) {
            return false;
        }
        // The resolver stream passes to the private overload, which returns false for a null
        // stream and closes it otherwise.
        return extractImage(context.getContentResolver().openInputStream(uri), out);
    }

    /**
     * Extract the cover stream in a live photo from MediaStore.
     *
     * @param context Caller's context.
     * @param uri The live photo's media uri.
     * @return The cover stream. Null if the extraction fails.
     * @throws FileNotFoundException The uri not exist.
     */
    public static InputStream extractImageStream(Context context, Uri uri)
            throws FileNotFoundException {
        return extractImageStream(context.getContentResolver().openInputStream(uri));
    }

    /**
     * Extract the dynamic video in a live photo from MediaStore.
     *
     * @param context Caller's context.
     * @param uri The live photo's media uri.
     * @param out The video file.
     * @return The extraction result.
     *         true：extract video success；
     *         false：extract video fail, not a motion photo or video data incomplete.
     * @throws FileNotFoundException The uri not exist.
     */
    public static boolean extractVideo(Context context, Uri uri, File out)
            throws FileNotFoundException {
        if (out == null) {
            return false;
        }
        return extractVideo(context.getContentResolver().openInputStream(uri), out);
    }

    /**
     * Extract the dynamic video stream in a live photo from MediaStore.
     *
     * @param context Caller's context.
     * @param uri The live photo's media uri.
     * @return The video stream. Null if the extraction fails.
     * @throws IOException The uri not exist.
     */
    public static InputStream extractVideoStream(Context context, Uri uri)
            throws IOException {
        return extractVideoStream(context.getContentResolver().openInputStream(uri));
    }

    /**
     * HEIC and HEIF input is converted and saved whole, with its XMP cleared, and returns true
     * without checking for a motion flag. JPEG input needs XMP with a non-zero motion flag before
     * the cover is rewritten. The finally block closes the buffered, converted and original
     * streams.
     */
    private static boolean extractImage(InputStream livePhotoStream, File out) {
        if (livePhotoStream == null) {
            return false;
        }
        BufferedInputStream bufferedIns = null;
        ByteArrayInputStream convertedStream = null;
        try {
            bufferedIns = new BufferedInputStream(livePhotoStream);
            // reset the inputStream to a new position to read again
            bufferedIns.mark(Integer.MAX_VALUE);
            String imgMimeType = MediaUtils.getImgMimeType(bufferedIns, null);
            if (!"image/jpeg".equals(imgMimeType)
                    && !"image/heic".equals(imgMimeType)
                    && !"image/heif".equals(imgMimeType)) {
                Log.w(TAG, "check cover format invalid " + imgMimeType);
                return false;
            }
            bufferedIns.reset();
            // Convert heic to jpg in memory. The JpegParse can parse the jpeg
            if ("image/heic".equals(imgMimeType)
                    || "image/heif".equals(imgMimeType)) {
                convertedStream = MediaUtils.convertHeifToJpg(bufferedIns);
                if (convertedStream == null) {
                    Log.e(TAG, "convertHeifToJpg fail");
                    return false;
                }
                Utils.saveInputStreamToFile(convertedStream, out);
                // Clear the XMP data of the converted jpg
                XmpParser.setXmpStr(out, null);
                return true;
            }
            // The reader starts from the byte just rewound to, so it sees the whole file.
            JpegLiveReader jpegReader = new JpegLiveReader(bufferedIns, false);
            XmpInfo xmpInfo = jpegReader.getXmpInfo();
            // XMP that is missing or has a motion flag of 0 means the file is not a motion photo.
            if (xmpInfo == null || xmpInfo.getMotionPhoto() == 0) {
                Log.d(TAG, "is not motion photo");
                return false;
            }
            // Strip the trailing video and its padding from the cover
            int pos = xmpInfo.getMotionPhotoVideoLength() + xmpInfo.getMotionPhotoPadding();
            // For example, a video length of 2000000 with a padding of 8 trims 2000008 bytes from
            // the end.
            return writeCoverImage(jpegReader, out, pos);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            Utils.closeSilently(bufferedIns);
            Utils.closeSilently(convertedStream);
            Utils.closeSilently(livePhotoStream);
        }
    }

    /**
     * Writes the cover to a temp file, then copies its bytes into memory, so the whole cover is
     * held as a byte array. Failures, including IOExceptions, are logged and give null. The temp
     * file is deleted in every case.
     */
    private static InputStream extractImageStream(InputStream livePhotoStream) {
        if (livePhotoStream == null) {
            return null;
        }
        File tmpFile = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            tmpFile = Utils.createTmpFile();
            if (tmpFile == null) {
                return null;
            }
            if (!extractImage(livePhotoStream, tmpFile)) {
                Log.w(TAG, "extract image fail");
                return null;
            }
            Utils.saveInputStreamToFile(new FileInputStream(tmpFile), baos);
            return new ByteArrayInputStream(baos.toByteArray());
        } catch (IOException e) {
            Log.w(TAG, "write jpeg error:" + e.getMessage());
            return null;
        } finally {
            Utils.deleteFile(tmpFile);
            Utils.closeSilently(livePhotoStream);
        }
    }

    /**
     * The output file is created or truncated as soon as the try opens it, so a non-motion photo
     * still leaves an empty file behind. Success requires that exactly videoLength tail bytes are
     * saved.
     */
    private static boolean extractVideo(InputStream livePhotoStream, File out)
            throws FileNotFoundException {
        if (livePhotoStream == null) {
            return false;
        }
        try (BufferedInputStream bufferedIns = new BufferedInputStream(livePhotoStream);
                FileOutputStream fos = new FileOutputStream(out)) {
            bufferedIns.mark(Integer.MAX_VALUE);
            XmpInfo xmpInfo = XmpParser.getXmpInfo(bufferedIns);
            if (xmpInfo == null || xmpInfo.getMotionPhoto() == 0) {
                Log.d(TAG, "is not motion photo");
                return false;
            }
            int videoLength = xmpInfo.getMotionPhotoVideoLength();
            // Rewinding to the mark lets the tail copy count from the start of the file rather
            // than from after the XMP.
            bufferedIns.reset();
            long saved = Utils.saveTailInputStreamToFile(bufferedIns, fos, videoLength);
            if (saved != videoLength) {
                return false;
            }
            return true;
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            Utils.closeSilently(livePhotoStream);
        }
    }

    /**
     * Unlike the image variant, IOExceptions propagate as declared. A video length of zero or
     * less, or one larger than the bytes available, gives null.
     */
    private static InputStream extractVideoStream(InputStream livePhotoStream)
            throws IOException {
        if (livePhotoStream == null) {
            return null;
        }
        try (BufferedInputStream bufferedIns = new BufferedInputStream(livePhotoStream);) {
            bufferedIns.mark(Integer.MAX_VALUE);
            XmpInfo xmpInfo = XmpParser.getXmpInfo(bufferedIns);
            if (xmpInfo == null || xmpInfo.getMotionPhoto() == 0) {
                Log.d(TAG, "is not motion photo");
                return null;
            }
            int videoLength = xmpInfo.getMotionPhotoVideoLength();
            bufferedIns.reset();
            if (videoLength <= 0 || bufferedIns.available() < videoLength) {
                Log.e(TAG, "video length invalid: " + videoLength);
                return null;
            }
            // The whole video is buffered in memory, sized from the XMP length.
            byte[] data = new byte[videoLength];
            boolean result = writeVideoStream(bufferedIns, data, videoLength);
            // Reading the video data failed
            if (!result) {
                return null;
            }
            return new ByteArrayInputStream(data);
        } finally {
            Utils.closeSilently(livePhotoStream);
        }
    }

    public static LivePhoto decode(Context context, Uri uri) throws IOException {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            // The cast requires the resolver to return a FileInputStream; any other stream type
            // throws ClassCastException.
            return decode((FileInputStream) stream);
        }
    }

    /**
     * Reads the resolver stream directly, with no buffering or mark.
     */
    public static boolean isLivePhoto(Context context, Uri uri) throws IOException {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return MediaUtils.isLivePhoto(stream);
        }
    }

    /**
     * The video is taken to end the file, so its offset is the total length minus the XMP video
     * length. For example, 4000000 bytes available with a 1500000-byte video gives offset 2500000.
     * Start and duration are the XMP microsecond values divided by 1000, so a start of 500000
     * becomes 500.
     */
    private static LivePhoto decode(FileInputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        // available is captured before the XMP is parsed, so it still reflects the length from the
        // stream's starting position.
        int available = inputStream.available();
        XmpInfo xmpInfo = XmpParser.getXmpInfo(inputStream);
        if (xmpInfo == null || xmpInfo.getMotionPhoto() == 0) {
            Log.d(TAG, "is not motion photo");
            return null;
        }

        int videoLength = xmpInfo.getMotionPhotoVideoLength();
        VideoData videoData = MediaUtils.retrieveVideoMetadata(inputStream,
                available - videoLength, videoLength);
        // The timestamp is defaulted before the frame index is computed, so a missing timestamp
        // maps to the middle of the video.
        adjustXmpPresentationTimestampUs(xmpInfo, videoData);
        int frameIndex = MediaUtils.calculateFrameIndex(xmpInfo.getMotionPhotoPresentationTimestampUs() / 1000,
                videoData.getDuration(), videoData.getFrameCount());
        LivePhoto livePhoto = new LivePhoto();
        livePhoto.setStart(xmpInfo.getVideoStartUs() / 1000);
        livePhoto.setDuration((xmpInfo.getVideoEndUs() - xmpInfo.getVideoStartUs()) / 1000);
        livePhoto.setFrameIndex(frameIndex);
        livePhoto.setVideoOffset(available - videoLength);
        livePhoto.setVideoLength(videoLength);
        return livePhoto;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast has no effect at run time, so the original checked exception is
        // thrown as is. T is inferred as RuntimeException at call sites, so callers need not
        // declare it. The RuntimeException return type lets callers write "throw sneakyThrow(ex)"
        // to end a branch.
        throw (T) thrown;
    }
}
