/*
 * Media helpers for live photos: angle math between EXIF image orientation and video rotation,
 * conversion between timestamps and frame indices, and reads of EXIF orientation and
 * MediaMetadataRetriever metadata. They also convert a HEIF stream to JPEG bytes through temporary
 * files and detect live photos from XMP. Each rotateVideo method reads VideoData from the video,
 * computes an angle with calculateActualRotation or calculateExportDegrees, and writes it with
 * MediaFileEx, succeeding only when that call returns 0. The byte-range variants read metadata
 * from the part of a file between two offsets. Checked exceptions from those chains are rethrown
 * undeclared through sneakyThrow.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.android.media.HeifUtilsEx;
import com.hihonor.android.media.MediaFileEx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

class MediaUtils {
    private static final String TAG = "MDC_MediaUtils";

    /**
     * 计算差值和获取最终角度
     */
    public static int calculateActualRotation(int orientation, int rotation) {
        // EXIF orientations with no plain rotation (flips, transposes, undefined) count as 0
        // degrees.
        int finalRotation;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                finalRotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                finalRotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                finalRotation = 270;
                break;
            default:
                finalRotation = 0;
                break;
        }

        // Image angle plus video angle, wrapped. For example, ROTATE_270 with rotation 180 gives
        // 450 % 360 = 90. With rotation in 0..359 the result is also 0..359.
        finalRotation += rotation;
        finalRotation %= 360;
        return finalRotation;
    }

    /**
     * 计算导出视频的正确角度
     */
    public static int calculateExportDegrees(int orientation, int rotation) {
        int finalRotation;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                finalRotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                finalRotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                finalRotation = 270;
                break;
            default:
                finalRotation = 0;
                break;
        }
        // Subtracts the image angle, then adds 360 so the remainder is not negative for inputs in
        // 0..359. For example, rotation 90 with ROTATE_270 gives 90 - 270 = -180, then 180. This
        // undoes calculateActualRotation, which maps ROTATE_270 with 180 to 90.
        finalRotation = rotation - finalRotation;
        finalRotation += 360;
        finalRotation %= 360;
        return finalRotation;
    }

    /**
     * 计算帧索引
     *
     * @param timeStamp  毫秒
     * @param duration   总毫秒
     * @param totalCount 总帧数
     * @return 帧索引，从0开始
     */
    public static int calculateFrameIndex(long timeStamp, long duration, int totalCount) {
        // Guards the division below. A zero duration or frame count maps every timestamp to frame
        // 0.
        if (duration == 0 || totalCount == 0) {
            return 0;
        }
        // Timestamps at or past the end return totalCount, one beyond the last 0-based index.
        if (timeStamp >= duration) {
            return totalCount;
        }
        // Rounds to the nearest frame. For example, 500 ms of 3000 ms with 90 frames gives 500 /
        // 3000 * 90 = 15.
        return (int) (Math.round((double) timeStamp / duration * totalCount));
    }

    /**
     * 计算时间戳
     *
     * @param frameIndex 帧索引
     * @param duration   总毫秒
     * @param totalCount 总帧数
     * @return 时间戳，精确度为毫秒
     */
    public static long calculateTimeStamp(long frameIndex, long duration, int totalCount) {
        // Indexes at or below 0 map to time 0, which also covers a zero frame count and avoids
        // dividing by it.
        if (frameIndex <= 0 || totalCount == 0) {
            return 0;
        }
        if (frameIndex >= totalCount) {
            return duration;
        }
        // The inverse of calculateFrameIndex. For example, index 15 with 3000 ms and 90 frames
        // gives 3000 / 90 * 15 = 500 ms.
        return Math.round((double) duration / totalCount * frameIndex);
    }

    /**
     * HeifUtilsEx converts by path, so the stream is first written to a temporary file. The JPEG
     * goes next to it with a ".jpg" suffix and is read fully into memory. Both files are deleted
     * in finally whatever the outcome. Any failure, or an API level below 26, returns null.
     */
    public static ByteArrayInputStream convertHeifToJpg(InputStream inputStream) {
        File saveHeifFile = null;
        String convertJpgPath = null;
        try {
            // 保存文件到本地存储
            saveHeifFile = Utils.createTmpFile();
            if (saveHeifFile == null) {
                return null;
            }
            long len = Utils.saveInputStreamToFile(inputStream, saveHeifFile, false);
            // A write of zero bytes or fewer counts as failure, so an empty input stream never
            // reaches the converter.
            if (len <= 0) {
                Log.w(TAG, "write heif to file error");
                return null;
            }

            // 转换图片
            convertJpgPath = saveHeifFile.getCanonicalPath() + ".jpg";
            int ret = HeifUtilsEx.convertHeifToJpg(saveHeifFile.getCanonicalPath(), convertJpgPath);
            // Any non-zero code from the converter is treated as failure.
            if (ret != 0) {
                Log.w(TAG, "convert heif to jpg error");
                return null;
            }

            // Files and Paths exist only from API 26. Below that, no branch returns and the method
            // falls through to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return new ByteArrayInputStream(Files.readAllBytes(Paths.get(convertJpgPath)));
            }
        } catch (Throwable th) {
            Log.w(TAG, "convert heif to jpg exception: " + th.getMessage());
        } finally {
            Utils.deleteFile(saveHeifFile);
            Utils.deleteFile(convertJpgPath);
        }
        return null;
    }

    /**
     * 读取图片文件Exif中的方向值
     */
    public static int getImageRotation(@NonNull String filePath) throws IOException {
        if (TextUtils.isEmpty(filePath)) {
            throw new NullPointerException("path is empty");
        }
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return getImageRotation(inputStream);
        }
    }

    /**
     * 从图片流中获取图片的MimeType，只解码边界信息，无法识别时返回null
     */
    @Nullable
    public static String getImgMimeType(@NonNull InputStream inputStream, @Nullable Rect outPadding) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is decoded and no bitmap is allocated. outMimeType stays null if the
        // format is not recognised. The stream is still read, so its position moves.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, outPadding, opts);
        return opts.outMimeType;
    }

    /**
     * 检测输入流是否为实况图
     *
     * @param inputStream 待检测的输入流
     * @return true-实况图 false-非实况图或解析发生错误
     */
    public static boolean isLivePhoto(@Nullable InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        XmpInfo xmpInfo = XmpParser.getXmpInfo(inputStream);
        // Counts as a live photo only when XMP was found and its MotionPhoto value is exactly 1.
        return (xmpInfo != null && xmpInfo.getMotionPhoto() == 1);
    }

    /**
     * 获取视频数据
     */
    public static VideoData retrieveVideoMetadata(String videoPath) throws IOException {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            return retrieveVideoMetadata(retriever);
        }
    }

    /**
     * 修改视频旋转角度
     */
    public static boolean rotateVideoWithImgRotationForDecode(File tmpFile, int orientation) {
        try {
            String videoPath = tmpFile.getCanonicalPath();
            VideoData videoData = retrieveVideoMetadata(videoPath);
            int finalRotation = calculateActualRotation(orientation, videoData.getRotation());
            return MediaFileEx.setVideoRotation(videoPath, finalRotation) == 0;
        } catch (Throwable e) {
            // 不改变方法签名的前提下向上抛出受检异常
            throw sneakyThrow(e);
        }
    }

    /**
     * 修改视频旋转角度
     *
     * @param tmpFile     临时视频文件
     * @param orientation 图片旋转角度
     * @param start       起始帧文件偏移
     * @param end         结束帧文件偏移
     */
    public static boolean rotateVideoWithImgRotationForEncode(File tmpFile, int orientation, int start, int end) {
        try (FileInputStream inputStream = new FileInputStream(tmpFile)) {
            // Metadata comes only from the bytes from start up to end, the embedded video. Equal
            // offsets give a zero length, which throws IOException below.
            VideoData videoData = retrieveVideoMetadata(inputStream, start, end - start);
            int exportDegrees = calculateExportDegrees(orientation, videoData.getRotation());
            return MediaFileEx.setVideoRotation(tmpFile.getCanonicalPath(), exportDegrees, start, end) == 0;
        } catch (Throwable e) {
            // 不改变方法签名的前提下向上抛出受检异常
            throw sneakyThrow(e);
        }
    }

    /**
     * Skips exactly count bytes or fewer. If the stream reports fewer than count bytes available,
     * nothing is skipped and 0 is returned. skip may advance less than asked, so the loop repeats;
     * for example, count 100 with skips of 60 and 40 returns 100. A zero skip ends the loop early.
     */
    public static long skipStream(InputStream inputStream, int count) throws IOException {
        if (inputStream == null || count <= 0 || inputStream.available() < count) {
            return 0;
        }
        long n = 0;
        while (n < count) {
            long skip = inputStream.skip(count - n);
            if (skip == 0) {
                break;
            }
            n += skip;
        }
        return n;
    }

    public static int getImageRotation(@NonNull Uri imgUri, Context context) throws IOException {
        if (context == null) {
            // -1 is not an EXIF orientation value, so callers can tell invalid input apart from a
            // real orientation.
            return -1; // 非法数据,使用-1作为标识
        }
        try (InputStream inputStream = context.getContentResolver().openInputStream(imgUri)) {
            return getImageRotation(inputStream);
        }
    }

    public static VideoData retrieveVideoMetadata(FileInputStream inputStream, long offset, long length) throws IOException {
        if (length == 0) {
            throw new IOException("file length invalid");
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Reads through the file descriptor with an offset and length, so the embedded video
            // is parsed in place without copying it out.
            retriever.setDataSource(inputStream.getFD(), offset, length);
            return retrieveVideoMetadata(retriever);
        }
    }

    public static boolean rotateVideoWithImgRotationForEncode(File tmpFile, int orientation) {
        try {
            VideoData videoData = retrieveVideoMetadata(tmpFile.getCanonicalPath());
            int exportDegrees = calculateExportDegrees(orientation, videoData.getRotation());
            // Whole-file variant of the export rotation, for a video stored on its own rather than
            // inside an image.
            return MediaFileEx.setVideoRotation(tmpFile.getCanonicalPath(), exportDegrees) == 0;
        } catch (Throwable e) {
            // 不改变方法签名的前提下向上抛出受检异常
            throw sneakyThrow(e);
        }
    }

    public static int getImageRotation(@Nullable InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return -1; // 非法数据,使用-1作为标识
        }
        ExifInterface exif = new ExifInterface(inputStream);
        // A missing orientation tag reads as ORIENTATION_NORMAL, which the rotation math maps to 0
        // degrees.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * The duration is parsed with no empty check, so a missing value makes parseLong throw.
     * Rotation and frame count fall back to 0 when absent.
     */
    public static VideoData retrieveVideoMetadata(MediaMetadataRetriever retriever) {
        // 解析视频时长
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        // 解析视频旋转角度
        int rotation = 0;
        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (!TextUtils.isEmpty(rotationStr)) {
            rotation = Integer.parseInt(rotationStr);
        }
        // 解析视频帧数
        int frameCount = 0;
        String frameCountStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        if (!TextUtils.isEmpty(frameCountStr)) {
            frameCount = Integer.parseInt(frameCountStr);
        }
        // The MIME type is passed through as returned and may be null.
        String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        return new VideoData(duration, rotation, frameCount, mimeType);
    }

    /**
     * Same trick as in LivePhotoUtils: T is inferred as RuntimeException, so checked exceptions
     * from the rotation chains pass through undeclared and unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
