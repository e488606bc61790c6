/*
 * Routes live photo operations (detect, decode, encode, and extract the cover image or video to a
 * file or a stream) to one of two format handlers, for either a file path or a content Uri. For
 * detection, decoding and extraction, the source is first tested with HnLivePhotoUtils and handled
 * there when it matches. Otherwise it goes to MotionPhotoUtils, but only if the static flag read
 * from LivePhotoCore at class load is true. When neither handler applies, the result is null or
 * false. Encoding has no source to test, so it picks a handler by the flag alone. The Context
 * overloads check the context and send a ReportToBigDataUtils event. The path-based Context
 * overloads then delegate to the deprecated path methods, while the Uri overloads do their own
 * dispatch.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.motion.core.LivePhotoCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class LivePhotoUtils {

    /**
     * LivePhotoKIT 事件名称
     */
    public static final String EVENT_IS_LIVEPHOTO_KIT = "isLivePhotoKIT";
    private static final String TAG = "MDC_LivePhotoUtils";
    /**
     * Set once in the static block below and never written again, so every call in the process
     * takes the same branch. It stays false when LivePhotoCore cannot answer.
     */
    private static boolean useMotionPhoto = false;

    static {
        // Throwable is caught, not just Exception, so that a failure inside LivePhotoCore (an
        // Error included) only leaves the flag false. An exception escaping a static initializer
        // would instead make the whole class unusable.
        try {
            useMotionPhoto = LivePhotoCore.useMotionPhoto();
        } catch (Throwable e) {
            Log.w(TAG, "useMotionPhoto fail:" + e.getMessage());
        }
    }

    /**
     * 解析实况图
     *
     * @param path 实况图路径
     * @return 实况图数据类，无法解析时返回null
     * @deprecated 请使用 {@link #decode(Context, String)} 代替
     */
    @Deprecated
    @Nullable
    public static LivePhoto decode(@NonNull String path) {
        // The FileNotFoundException thrown below is checked, yet the method declares none. The
        // catch hands every throwable to sneakyThrow, which rethrows it unchanged, so callers can
        // receive it undeclared.
        try {
            Log.d(TAG, "enter decode by path");
            // An empty path is reported with NullPointerException, the same type as a null path,
            // so callers see one exception type for both.
            if (TextUtils.isEmpty(path)) {
                throw new NullPointerException("input param is invalid");
            }
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                throw new FileNotFoundException("Invalid file path or file does not exist");
            }
            // The Honor format is tested first, so a file accepted by both handlers is always
            // decoded by HnLivePhotoUtils.
            if (HnLivePhotoUtils.isLivePhoto(path)) {
                return HnLivePhotoUtils.decode(path);
            }
            if (useMotionPhoto) {
                return MotionPhotoUtils.decode(path);
            }
            return null;
        } catch (Throwable e) {
            // 不改变方法签名的前提下向上抛出受检异常
            throw sneakyThrow(e);
        }
    }

    /**
     * 将已有的封面图和视频编码到实况图中
     *
     * @param livePhoto 包含实况图数据的实体类对象
     * @param filePath  输出实况图的路径，路径和文件名一起格式如:/path/xxx.heic
     * @return 编码结果 true/false
     * @throws FileNotFoundException 文件路径不存在
     * @deprecated 请使用 {@link #encode(Context, File, LivePhoto)} 代替
     */
    @Deprecated
    public static boolean encode(@NonNull File filePath, @NonNull LivePhoto livePhoto)
            throws FileNotFoundException {
        Log.i(TAG, "enter encode");
        // Invalid output file or LivePhoto content gives false rather than an exception; the
        // checks themselves live in Utils.
        if (!Utils.validateFile(filePath) || !Utils.validateParameters(livePhoto)) {
            return false;
        }
        // With the flag on, every encode writes through MotionPhotoUtils; HnLivePhotoUtils is used
        // only when the flag is off.
        if (useMotionPhoto) {
            return MotionPhotoUtils.encode(filePath, livePhoto);
        }
        return HnLivePhotoUtils.encode(filePath, livePhoto);
    }

    /**
     * 提取图片
     *
     * @param sourcePath 实况图路径
     * @param outputPath 图片路径
     * @return 提取结果
     * @deprecated 请使用 {@link #extractImage(Context, String, File)} 代替
     */
    @SuppressLint("ResourceType")
    @Deprecated
    public static boolean extractImage(@NonNull String sourcePath, @NonNull File outputPath) {
        Log.d(TAG, "extractImage path");
        // Unlike decode and extractVideo, this method does not check that the source exists. A
        // missing file goes straight to HnLivePhotoUtils.isLivePhoto.
        if (TextUtils.isEmpty(sourcePath) || outputPath == null) {
            throw new NullPointerException("input param is invalid");
        }
        if (HnLivePhotoUtils.isLivePhoto(sourcePath)) {
            return HnLivePhotoUtils.extractImage(sourcePath, outputPath);
        }
        if (useMotionPhoto) {
            return MotionPhotoUtils.extractImage(sourcePath, outputPath);
        }
        return false;
    }

    /**
     * 提取图片流
     *
     * @param sourcePath 实况图路径
     * @return 提取结果
     * @deprecated 请使用 {@link #extractImageStream(Context, String)} 代替
     */
    @SuppressLint("ResourceType")
    @Nullable
    @Deprecated
    public static InputStream extractImageStream(@NonNull String sourcePath) throws IOException {
        Log.d(TAG, "extractImageStream path");
        // The stream comes straight from the chosen handler. Null means neither handler took the
        // file.
        if (TextUtils.isEmpty(sourcePath)) {
            throw new NullPointerException("path is invalid");
        }
        if (HnLivePhotoUtils.isLivePhoto(sourcePath)) {
            return HnLivePhotoUtils.extractImageStream(sourcePath);
        }
        if (useMotionPhoto) {
            return MotionPhotoUtils.extractImageStream(sourcePath);
        }
        return null;
    }

    /**
     * 提取视频
     *
     * @param sourcePath 输入的实况图路径
     * @param outputPath 视频路径
     * @return 提取结果
     * @deprecated 请使用 {@link #extractVideo(Context, String, File)} 代替
     */
    @SuppressLint("ResourceType")
    @Deprecated
    public static boolean extractVideo(@NonNull String sourcePath, @NonNull File outputPath) {
        try {
            Log.d(TAG, "extractVideo path");
            if (TextUtils.isEmpty(sourcePath) || outputPath == null) {
                throw new NullPointerException("input param is invalid");
            }
            // Existence is checked here, before the format test. A missing source fails with
            // FileNotFoundException, rethrown through sneakyThrow, instead of returning false.
            File file = new File(sourcePath);
            if (!file.exists() || !file.isFile()) {
                throw new FileNotFoundException("Invalid file path or file does not exist");
            }
            if (HnLivePhotoUtils.isLivePhoto(sourcePath)) {
                return HnLivePhotoUtils.extractVideo(sourcePath, outputPath);
            }
            if (useMotionPhoto) {
                return MotionPhotoUtils.extractVideo(sourcePath, outputPath);
            }
            return false;
        } catch (Throwable e) {
            // 不改变方法签名的前提下向上抛出受检异常
            throw sneakyThrow(e);
        }
    }

    /**
     * 提取视频流
     *
     * @param sourcePath 实况图路径
     * @return 提取结果
     * @deprecated 请使用 {@link #extractVideoStream(Context, String)} 代替
     */
    @SuppressLint("ResourceType")
    @Nullable
    @Deprecated
    public static InputStream extractVideoStream(@NonNull String sourcePath) throws IOException {
        Log.d(TAG, "extractVideoStream path");
        if (TextUtils.isEmpty(sourcePath)) {
            throw new NullPointerException("path is invalid");
        }
        if (HnLivePhotoUtils.isLivePhoto(sourcePath)) {
            return HnLivePhotoUtils.extractVideoStream(sourcePath);
        }
        if (useMotionPhoto) {
            return MotionPhotoUtils.extractVideoStream(sourcePath);
        }
        return null;
    }

    /**
     * 判断给定文件路径的文件是否为实况图，
     * 注意：请注意在IO线程中调用该方法，否则有阻塞主线程风险
     *
     * @param filePath 待校验的文件路径，需要传文件的全路径。例如：/xxx/1.png
     * @return 是实况图返回true
     * 不是实况图返回false
     * @throws IOException 文件不存在或读取文件失败抛出 IOException
     * @deprecated 请使用 {@link #isLivePhoto(Context, String)} 代替
     */
    @Deprecated
    public static boolean isLivePhoto(@NonNull String filePath) {
        try {
            Log.d(TAG, "enter isLivePhoto by path");
            if (TextUtils.isEmpty(filePath)) {
                throw new NullPointerException("input param is invalid");
            }
            // Only existence is checked, not isFile as in decode, so a directory path reaches the
            // format tests.
            File file = new File(filePath);
            if (!file.exists()) {
                throw new FileNotFoundException("file not exists");
            }
            boolean livePhoto = HnLivePhotoUtils.isLivePhoto(filePath);
            // The motion format is tried only when the Honor test said no and the flag is on. For
            // example, a non-Honor file with the flag off returns false without a second read.
            if (!livePhoto && useMotionPhoto) {
                livePhoto = MotionPhotoUtils.isLivePhoto(filePath);
            }
            return livePhoto;
        } catch (Throwable e) {
            // 不改变方法签名的前提下向上抛出受检异常
            throw sneakyThrow(e);
        }
    }

    /**
     * 手机是否支持实况图播放。
     * 注意：这里只通过Build.VERSION.SDK_INT与HONOR来判别机型是否支持。
     *
     * @return true表示手机支持播放实况图，false表示手机不支持播放实况图。
     */
    public static boolean isSupportLivePhotoPlay() {
        // TIRAMISU is API 33 and the test is <=, so playback needs API 34 or newer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        // Exact, case-sensitive match against Build.MANUFACTURER; any other spelling returns
        // false.
        if (!"HONOR".equals(Build.MANUFACTURER)) {
            return false;
        }
        return true;
    }

    // ---------------------------------- 以下方法的参数中都有context --------------------------------

    /**
     * 将已有的封面图和视频编码到实况图中
     *
     * @param context   context
     * @param livePhoto 包含实况图数据的实体类对象
     * @param filePath  输出实况图的路径，路径和文件名一起格式如:/path/xxx.heic
     * @return 编码结果 true/false
     * @throws FileNotFoundException 文件路径不存在
     */
    public static boolean encode(@NonNull Context context, @NonNull File filePath, @NonNull LivePhoto livePhoto)
            throws FileNotFoundException {
        // Here the context serves only the report. A null context throws before anything is
        // reported or encoded.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // The event is sent before encoding, so it is recorded even when validation fails or the
        // encode throws.
        ReportToBigDataUtils.reportMetaData(context, "exportLivePhoto", "encode", livePhoto);
        return encode(filePath, livePhoto);
    }

    /**
     * 提取图片
     *
     * @param context    context
     * @param sourcePath 实况图路径
     * @param outputPath 图片路径
     * @return 提取结果
     */
    public static boolean extractImage(@NonNull Context context, @NonNull String sourcePath, @NonNull File outputPath) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // The report carries no LivePhoto (null) and is sent before extraction, whatever its
        // outcome.
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractImage_path", null);
        return extractImage(sourcePath, outputPath);
    }

    /**
     * 提取图片流
     *
     * @param context    context
     * @param sourcePath 实况图路径
     * @return 提取结果
     */
    @Nullable
    @WorkerThread
    public static InputStream extractImageStream(@NonNull Context context, @NonNull String sourcePath) throws IOException {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Same pattern as the path-based extractImage: report first with a null payload, then the
        // deprecated path method.
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractImageStream_path", null);
        return extractImageStream(sourcePath);
    }

    /**
     * 提取视频流
     *
     * @param context    context
     * @param sourcePath 实况图路径
     * @return 提取结果
     */
    @Nullable
    @WorkerThread
    public static InputStream extractVideoStream(@NonNull Context context, @NonNull String sourcePath) throws IOException {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Reported before the stream is opened, so the event appears even when the source is not a
        // live photo.
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractVideoStream_path", null);
        return extractVideoStream(sourcePath);
    }

    /**
     * 校验实况图
     * 注意：请注意在IO线程中调用该方法，否则有阻塞风险
     *
     * @param context context
     *                如果为null直接返回false
     * @param path    实况图路径
     * @return true - 实况图 false - 非实况图
     */
    @WorkerThread
    public static boolean isLivePhoto(@Nullable Context context, @NonNull String path) {
        // Unlike the other Context overloads, a null context returns false instead of throwing,
        // and the path is never examined.
        if (context == null) {
            Log.w(TAG, "context is null");
            return false;
        }
        // Each call reports a count of 1 under EVENT_IS_LIVEPHOTO_KIT, before detection runs.
        ReportToBigDataUtils.reportIsLive(context, EVENT_IS_LIVEPHOTO_KIT, 1);
        return isLivePhoto(path);
    }

    /**
     * 解析实况图
     *
     * @param context context
     * @param path    实况图路径
     * @return 实况图数据类
     */
    @WorkerThread
    @Nullable
    public static LivePhoto decode(@NonNull Context context, @NonNull String path) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Decoding runs before the report so the report can carry the result, which may be null.
        // If decode throws, nothing is reported.
        LivePhoto livePhoto = decode(path);
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "decode_path", livePhoto);
        return livePhoto;
    }

    /**
     * 提取图片
     *
     * @param context  context
     * @param uri      实况图路径
     * @param destFile 图片文件
     * @return 提取结果
     */
    @SuppressLint("ResourceType")
    public static boolean extractImage(@NonNull Context context, @NonNull Uri uri, @NonNull File destFile)
            throws FileNotFoundException, UnsupportedEncodingException {
        boolean result;
        Log.d(TAG, "extractImage uri");
        // Uri overloads do their own dispatch instead of calling a path method, since a content
        // Uri cannot be opened as a File.
        if (context == null || uri == null || destFile == null) {
            throw new NullPointerException("input param is invalid");
        }
        // Detection and extraction each read through the Uri separately, so the content is opened
        // at least twice.
        if (HnLivePhotoUtils.isLivePhoto(context, uri)) {
            result = HnLivePhotoUtils.extractImage(context, uri, destFile);
        } else if (useMotionPhoto) {
            result = MotionPhotoUtils.extractImage(context, uri, destFile);
        } else {
            result = false;
        }
        // Reported only after extraction returns normally. An exception from a handler skips the
        // report.
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractImage_uri", null);
        return result;
    }

    /**
     * 提取图片流
     *
     * @param context context
     * @param uri     实况图路径
     * @return 提取结果
     */
    @SuppressLint("ResourceType")
    @Nullable
    @WorkerThread
    public static InputStream extractImageStream(@NonNull Context context, @NonNull Uri uri) throws IOException {
        Log.d(TAG, "extractImageStream uri");
        InputStream inputStream;
        if (context == null || uri == null) {
            throw new NullPointerException("input param is invalid");
        }
        // Same order as the Uri extractImage: Honor handler, then motion handler behind the flag,
        // else null, and a report only on normal return.
        if (HnLivePhotoUtils.isLivePhoto(context, uri)) {
            inputStream = HnLivePhotoUtils.extractImageStream(context, uri);
        } else if (useMotionPhoto) {
            inputStream = MotionPhotoUtils.extractImageStream(context, uri);
        } else {
            inputStream = null;
        }
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractImageStream_uri", null);
        return inputStream;
    }

    /**
     * 提取视频
     *
     * @param context  context
     * @param uri      输入的实况图路径
     * @param destFile 视频文件
     * @return 提取结果
     */
    public static boolean extractVideo(@NonNull Context context, @NonNull Uri uri, @NonNull File destFile)
            throws FileNotFoundException, UnsupportedEncodingException {
        boolean result;
        Log.d(TAG, "extractVideo uri");
        if (context == null || uri == null || destFile == null) {
            throw new NullPointerException("input param is invalid");
        }
        // Same dispatch as the Uri extractImage: format test first, then the flag-gated fallback,
        // and the report only after a normal return.
        if (HnLivePhotoUtils.isLivePhoto(context, uri)) {
            result = HnLivePhotoUtils.extractVideo(context, uri, destFile);
        } else if (useMotionPhoto) {
            result = MotionPhotoUtils.extractVideo(context, uri, destFile);
        } else {
            result = false;
        }
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractVideo_uri", null);
        return result;
    }

    /**
     * 提取视频
     *
     * @param context    context
     * @param sourcePath 输入的实况图路径
     * @param outputPath 视频路径
     * @return 提取结果
     */
    @SuppressLint("ResourceType")
    public static boolean extractVideo(@NonNull Context context, @NonNull String sourcePath, @NonNull File outputPath) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // The report is sent before the path method runs. If that method rethrows a missing-file
        // error, the event has already been recorded.
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractVideo_path", null);
        return extractVideo(sourcePath, outputPath);
    }

    /**
     * 提取视频流
     *
     * @param context context
     * @param uri     实况图路径
     * @return 提取结果
     */
    @SuppressLint("ResourceType")
    @Nullable
    @WorkerThread
    public static InputStream extractVideoStream(@NonNull Context context, @NonNull Uri uri) throws IOException {
        Log.d(TAG, "extractVideoStream uri");
        InputStream inputStream;
        if (context == null || uri == null) {
            throw new NullPointerException("input param is invalid");
        }
        // An unmatched Uri gives null here, not an exception, after the report below.
        if (HnLivePhotoUtils.isLivePhoto(context, uri)) {
            inputStream = HnLivePhotoUtils.extractVideoStream(context, uri);
        } else if (useMotionPhoto) {
            inputStream = MotionPhotoUtils.extractVideoStream(context, uri);
        } else {
            inputStream = null;
        }
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "extractVideoStream_uri", null);
        return inputStream;
    }

    /**
     * 判断给定文件Uri的文件是否为实况图，
     * 注意：请注意在IO线程中调用该方法，否则有阻塞主线程风险
     *
     * @param context context
     * @param uri     待校验的文件Uri
     * @return 是实况图返回true
     * 不是实况图返回false
     * @throws IOException 读取文件失败抛出 IOException
     */
    @WorkerThread
    public static boolean isLivePhoto(@NonNull Context context, @NonNull Uri uri) throws IOException {
        Log.d(TAG, "enter isLivePhoto by uri");
        if (context == null || uri == null) {
            throw new NullPointerException("input param is invalid");
        }
        // Same two-step test as the path version: the motion format is tried only when the Honor
        // test fails and the flag is on.
        boolean livePhoto = HnLivePhotoUtils.isLivePhoto(context, uri);
        if (!livePhoto && useMotionPhoto) {
            livePhoto = MotionPhotoUtils.isLivePhoto(context, uri);
        }
        // Unlike the path overload, which reports before checking, this one reports after
        // detection, so a read failure above sends no event.
        ReportToBigDataUtils.reportIsLive(context, EVENT_IS_LIVEPHOTO_KIT, 1);
        return livePhoto;
    }

    /**
     * 解析实况图
     * 注意：请注意在IO线程中调用该方法，否则有阻塞风险
     *
     * @param context context
     * @param uri     实况图路径
     * @return 实况图数据类
     */
    @WorkerThread
    @Nullable
    public static LivePhoto decode(@NonNull Context context, @NonNull Uri uri) throws IOException {
        Log.d(TAG, "enter decode by uri");
        LivePhoto livePhoto;
        if (context == null || uri == null) {
            throw new NullPointerException("input param is invalid");
        }
        // The dispatch matches the path-based decode, but a missing resource shows up as an
        // IOException from the handlers rather than an explicit existence check.
        if (HnLivePhotoUtils.isLivePhoto(context, uri)) {
            livePhoto = HnLivePhotoUtils.decode(context, uri);
        } else if (useMotionPhoto) {
            livePhoto = MotionPhotoUtils.decode(context, uri);
        } else {
            livePhoto = null;
        }
        ReportToBigDataUtils.reportMetaData(context, "getVideoMetaData", "decode_uri", livePhoto);
        return livePhoto;
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler accepts rethrowing a
     * checked exception undeclared. The cast is erased at runtime, so the original throwable
     * propagates as is. The RuntimeException return type lets callers write throw sneakyThrow(e),
     * which tells the compiler the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
