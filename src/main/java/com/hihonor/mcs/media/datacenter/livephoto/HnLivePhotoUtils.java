/*
 * Reads and writes a single-file live photo laid out as JPEG bytes, then video bytes, then a
 * 60-byte ASCII trailer. The trailer holds three space-padded 20-byte blocks: a version/frame tag,
 * "start:duration" play info, and a "LIVE_" length flag. Each public reader first runs
 * getMediaInfo on one stream to parse the trailer into {image length, video length, version}. It
 * then opens a fresh stream on the same source and skips or copies by those lengths, because the
 * first stream is left near the end and closed. encode writes the same layout in the same order.
 * Two static flags, set once by reflection at class load, decide whether the video is rotated to
 * match the cover image's EXIF orientation.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.content.ContentResolver;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.hihonor.android.media.MediaFileEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HnLivePhotoUtils {
    /**
     * Size of the pair parsed from a version tag (version, frame index) and from a play-info block
     * (start, duration).
     */
    private static final int ARRAY_LENGTH = 2;

    private static final String COLON = ":";

    /**
     * Fallback play duration used when the stored play info is unparsable or inconsistent, e.g.
     * "x:y" becomes {0, 500}.
     */
    private static final int DEFAULT_AUTOPLAY_TIME = 500;

    /**
     * Chunk size for the copy loops in createInputStream and saveToFile.
     */
    private static final int FILE_READ_BUFFER_SIZE = 32768;

    /**
     * Marks a version that could not be parsed from the trailer; getMediaInfo then switches to the
     * shorter legacy layout arithmetic.
     */
    private static final int INVALID = -1;
    /**
     * Size of the array getMediaInfo returns: {image length (video offset), video length,
     * version}.
     */
    private static final int MEDIA_ARRAY_LENGTH = 3;
    /**
     * Full trailer size, three 20-byte blocks; also the minimum stream length accepted by
     * getMediaInfo and isLivePhoto.
     */
    private static final int TAG_LIMIT_SIZE = 60;
    private static final int TAG_LIVE_FLAG_LEN = 20;
    private static final int TAG_LIVE_VERSION_LEN = 20;
    private static final int TAG_PLAY_INFO_LEN = 20;
    /**
     * Prefix of the version block; getVersionPositionTag appends the two-digit frame index, so
     * frame 5 becomes "v2_f05".
     */
    private static final String TAG_LIVE_PHOTO_VERSION = "v2_f";
    private static final String TAG_LIVE_PHOTO_VIDEO_INFO = "LIVE_";
    private static final String TAG = "MDC_HnLivePhotoUtils";
    private static final String UTF_8 = "UTF-8";
    /**
     * Files whose trailer version is at most this value, including INVALID (-1), get their
     * extracted video rotated when rotation is supported; version 3 or higher is returned as
     * stored.
     */
    private static final int VERSION_NEED_ROTATE = 2;
    /**
     * True when the two-argument MediaFileEx.setVideoRotation exists; gates rotation in encode and
     * in every video extraction path.
     */
    private static boolean supportRotation = false;

    /**
     * True when the four-argument overload exists; encodeVideoRotated then rotates the video in
     * place inside the output file instead of going through a temp file.
     */
    private static boolean supportRotationByOffset = false;

    static {
        // Any Throwable is caught, so a missing class or method leaves the flag false instead of
        // failing class initialisation.
        try {
            supportRotation =
                    MediaFileEx.class.getMethod("setVideoRotation",
                            new Class[] {String.class, int.class}) != null;
        } catch (Throwable error) {
            Log.w(TAG, "MediaFileEx no method " + error.getMessage());
            supportRotation = false;
        }

        try {
            supportRotationByOffset =
                    MediaFileEx.class.getMethod("setVideoRotation",
                            new Class[] {
                                    String.class,
                                    int.class,
                                    int.class,
                                    int.class
                            }) != null;
        } catch (Throwable error) {
            Log.w(TAG, "MediaFileEx no method " + error.getMessage());
            supportRotationByOffset = false;
        }

        Log.i(TAG, "supportRotation:" + supportRotation
                + ", supportRotationByStart:" + supportRotationByOffset);
    }

    public HnLivePhotoUtils() {
    }

    /**
     * Valid only with exactly three entries and positive image and video lengths; a negative
     * offset from getMediaInfo (video length larger than the file) is rejected here.
     */
    private static boolean checkMediaInfo(long[] mediaInfo) {
        if (mediaInfo != null && mediaInfo.length == MEDIA_ARRAY_LENGTH) {
            if (mediaInfo[0] > 0 && mediaInfo[1] > 0) {
                return true;
            }
            Log.w(TAG, "invalid media length");
        }
        return false;
    }

    private static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable throwable) {
                Log.w(TAG, "close fail.");
            }
        }
    }

    /**
     * Copies at most fileLength bytes into memory and returns them as a new stream, closing the
     * source. Example with fileLength 40000: the first read asks for 32768; if it gets them, 7232
     * remain, so the next request shrinks to 7232 and the loop stops when nothing remains.
     */
    private static InputStream createInputStream(InputStream inputStream,
                                                 long fileLength) throws IOException {
        ByteArrayOutputStream result = null;
        int remainLength;
        byte[] buffer = new byte[FILE_READ_BUFFER_SIZE];
        // Never request more than the bytes still wanted, so the copy does not read past the
        // section end into the next one.
        if (fileLength < FILE_READ_BUFFER_SIZE) {
            remainLength = (int) fileLength;
        } else {
            remainLength = FILE_READ_BUFFER_SIZE;
        }
        try {
            result = new ByteArrayOutputStream();
            // Exits on end of stream or once the requested count is reached; with fileLength 0 the
            // zero-length read returns 0 and the fileLength <= 0 check ends the loop with an empty
            // result.
            while (true) {
                int temp = inputStream.read(buffer, 0, remainLength);
                if (temp == -1) {
                    break;
                }
                result.write(buffer, 0, temp);
                fileLength -= temp;
                // Only a remainder smaller than the buffer shrinks the next request; larger
                // remainders keep reading full chunks.
                if (!(fileLength > 0 && fileLength < buffer.length)) {
                    if (fileLength <= 0) {
                        break;
                    }
                } else {
                    remainLength = (int) fileLength;
                }
            }
            // The data is fully in memory, so the source can be closed and any temp file behind it
            // deleted once this returns.
            return new ByteArrayInputStream(result.toByteArray());
        } finally {
            closeSilently(result);
            closeSilently(inputStream);
        }
    }

    public static LivePhoto decode(String filePath) throws FileNotFoundException, UnsupportedEncodingException {
        // The file is opened twice: getMediaInfo leaves its stream near the end and closes it, and
        // decode needs a stream positioned at the start.
        long[] mediaInfo = getMediaInfo(new FileInputStream(filePath));
        return decode(new FileInputStream(filePath), mediaInfo);
    }

    public static LivePhoto decode(Context context, Uri uri) throws UnsupportedEncodingException, FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            return null;
        }

        // A second stream is opened because getMediaInfo consumes and closes this one; a null
        // second stream is handled inside the private decode.
        long[] mediaInfo = getMediaInfo(inputStream);
        return decode(contentResolver.openInputStream(uri), mediaInfo);
    }

    /**
     * Positions the stream at the trailer and reads the frame index and play info from it; the
     * video offset equals the image length because the video directly follows the JPEG bytes.
     */
    private static LivePhoto decode(InputStream inputStream, long[] mediaInfo) {
        int frameIndex;
        long[] playInfosTemp;
        if (inputStream == null) {
            return null;
        }
        LivePhoto livePhoto = null;
        try {
            if (!checkMediaInfo(mediaInfo)) {
                return null;
            }
            long jpegLength = mediaInfo[0];
            long videoLength = mediaInfo[1];
            // Skipping image plus video leaves the stream at the first trailer block; a short skip
            // means the stream is shorter than the trailer claims.
            if (inputStream.skip(jpegLength + videoLength) != (jpegLength + videoLength)) {
                return null;
            }
            // With an INVALID version no version block is read, so the following play-info read
            // starts right after the video, matching the shorter legacy trailer.
            frameIndex = getMetadataFrameIndex(inputStream, (int) mediaInfo[2]);
            if (frameIndex < 0) {
                Log.e(TAG, "get metadata frame index fail");
                return null;
            }
            playInfosTemp = getMetadataPlayInfos(inputStream);
            if (playInfosTemp == null) {
                Log.e(TAG, "get metadata play info fail");
                return null;
            }
            livePhoto = new LivePhoto();
            livePhoto.setVideoOffset(jpegLength);
            livePhoto.setVideoLength(videoLength);
            livePhoto.setFrameIndex(frameIndex);
            livePhoto.setStart(playInfosTemp[0]);
            livePhoto.setDuration(playInfosTemp[1]);
            Log.d(TAG, "decode live photo success");
        } catch (IOException error) {
            Log.e(TAG, "decode live photo fail");
            // The checked IOException is rethrown unchecked with only its message kept, since this
            // method declares no IOException.
            throw sneakyThrow(new IOException(error.getMessage()));
        } finally {
            closeSilently(inputStream);
        }
        return livePhoto;
    }

    /**
     * Builds the file in the layout the readers expect: image bytes, then video (possibly
     * rotated), then the 60-byte trailer carrying the video length actually written. Returns true
     * only when all three lengths are positive.
     */
    public static boolean encode(File file, LivePhoto livePhoto) throws FileNotFoundException {
        InputStream photo = livePhoto.getPhoto();
        InputStream video = livePhoto.getVideo();
        long jpegLength = Utils.saveInputStreamToFile(photo, file, false);
        long videoLength;
        // With rotation support a zero video length is treated as failure and stops before any
        // trailer is written.
        if (supportRotation) {
            videoLength = encodeVideoRotated(file, video);
            if (videoLength == 0) {
                Log.e(TAG, "encodeVideoRotated fail");
                return false;
            }
        } else {
            videoLength = Utils.saveInputStreamToFile(video, file, true);
        }
        // The trailer records the video length returned by the write step, so it matches the bytes
        // in the file even after rotation.
        long metadataLength = saveMetaDataToFile(livePhoto, file, videoLength);
        Log.i(TAG, "encode jpegLength: " + jpegLength + ", videoLength: " + videoLength
                + ", metadataLength: " + metadataLength);
        if (jpegLength > 0 && videoLength > 0 && metadataLength > 0) {
            Log.i(TAG, "encode live photo success");
            return true;
        }
        Log.e(TAG, "encode live photo failed");
        return false;
    }

    /**
     * Appends the video to a file that already holds the cover JPEG, rotated to the cover's EXIF
     * orientation, and returns the number of video bytes appended or 0 on failure. The orientation
     * is read from the file itself, so the image must be written before this call.
     */
    private static long encodeVideoRotated(File file,
                                           InputStream videoStream) throws FileNotFoundException {
        long videoLength = 0;
        File tempVideoFile = null;
        try (FileOutputStream fileOutputStream =
                     new FileOutputStream(file, true)) {
            int coverOrientation =
                    MediaUtils.getImageRotation(file.getCanonicalPath());
            Log.d(TAG, "coverOrientation: " + coverOrientation);
            // Normal and undefined orientations are appended unchanged, with no rotation step.
            if (coverOrientation == ExifInterface.ORIENTATION_NORMAL
                    || coverOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                videoLength =
                        Utils.saveInputStreamToFile(videoStream,
                                fileOutputStream);
                return videoLength;
            }
            // In-place path: the file length before appending is the video's start offset, and
            // start plus written length is its end, so only that byte range is rotated.
            if (supportRotationByOffset) {
                // Must be read before the append; after writing, file.length() would point past
                // the video.
                long mediaStart = file.length();
                videoLength =
                        Utils.saveInputStreamToFile(videoStream,
                                fileOutputStream);
                long mediaEnd = mediaStart + videoLength;
                MediaUtils.rotateVideoWithImgRotationForEncode(
                        file, coverOrientation,
                        (int) mediaStart, (int) mediaEnd);
                return videoLength;
            }
            // Fallback path without the offset overload: the video is written to a temp file,
            // rotated there, then appended.
            tempVideoFile = Utils.createTmpFile();
            if (tempVideoFile == null) {
                Log.e(TAG, "create tmp video failed");
                // videoLength is still 0 here, which encode treats as failure.
                return videoLength;
            }
            // Used to check the temp copy; a length mismatch returns 0 so encode fails without
            // writing the trailer.
            int videoAvailableLength = videoStream.available();
            videoLength =
                    Utils.saveInputStreamToFile(videoStream,
                            tempVideoFile, false);
            if (videoLength != videoAvailableLength) {
                Log.e(TAG, "save tmp video failed");
                return 0;
            }
            MediaUtils.rotateVideoWithImgRotationForEncode(
                    tempVideoFile, coverOrientation);
            videoLength =
                    Utils.saveInputStreamToFile(
                            new FileInputStream(tempVideoFile),
                            fileOutputStream);
            return videoLength;
        } catch (IOException error) {
            throw sneakyThrow(error);
        } finally {
            // Runs on every path, including early returns; the temp file is removed and the
            // caller's video stream is closed here.
            Utils.deleteFile(tempVideoFile);
            Utils.closeSilently(videoStream);
        }
    }


    /**
     * FileNotFoundException and I/O errors escape unchecked through sneakyThrow since this method
     * declares no exceptions.
     */
    public static boolean extractImage(String filePath, File file) {
        try {
            long[] mediaInfo = getMediaInfo(new FileInputStream(filePath));
            return extractImage(new FileInputStream(filePath), mediaInfo, file);
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    public static boolean extractImage(Context context, Uri uri, File file)
            throws FileNotFoundException, UnsupportedEncodingException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            return false;
        }

        long[] mediaInfo = getMediaInfo(inputStream);
        return extractImage(contentResolver.openInputStream(uri), mediaInfo, file);
    }

    /**
     * Copies the first mediaInfo[0] bytes (the JPEG) to outputFile; the input stream is closed on
     * every path, including validation failures.
     */
    private static boolean extractImage(InputStream inputStream, long[] mediaInfo,
                                        File outputFile) throws FileNotFoundException {
        try {
            if (inputStream == null || outputFile == null) {
                return false;
            }

            if (!checkMediaInfo(mediaInfo)) {
                return false;
            }

            return saveToFile(inputStream, mediaInfo[0], outputFile);
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Opens the uri three times: once for the trailer, once to copy the video section, and once
     * more to read the cover orientation if rotation is needed.
     */
    public static boolean extractVideo(Context context, Uri uri, File file)
            throws FileNotFoundException, UnsupportedEncodingException {
        int version;

        boolean extractVideo;
        ContentResolver contentResolver = context.getContentResolver();
        long[] mediaInfo = getMediaInfo(contentResolver.openInputStream(uri));
        if (!checkMediaInfo(mediaInfo)) {
            return false;
        }

        extractVideo =
                extractVideo(contentResolver.openInputStream(uri),
                        mediaInfo, file);
        version = (int) mediaInfo[2];
        // Rotation happens only after a successful copy; its result replaces the copy result, so a
        // failed rotation returns false even though the file was written.
        if (supportRotation && extractVideo && version <= VERSION_NEED_ROTATE) {
            return rotateVideo(contentResolver.openInputStream(uri), file);
        }

        return extractVideo;
    }

    public static boolean extractVideo(String filePath, File file)
            throws FileNotFoundException, UnsupportedEncodingException {
        int version;
        boolean extractVideo;
        long[] mediaInfo = getMediaInfo(new FileInputStream(filePath));
        if (!checkMediaInfo(mediaInfo)) {
            return false;
        }

        extractVideo = extractVideo(new FileInputStream(filePath), mediaInfo, file);
        version = (int) mediaInfo[2];
        if (supportRotation && extractVideo && version <= VERSION_NEED_ROTATE) {
            return rotateVideo(new FileInputStream(filePath), file);
        }
        return extractVideo;
    }

    /**
     * Skips the JPEG bytes and copies the next mediaInfo[1] bytes into file; no validation of
     * mediaInfo here, so callers check it first.
     */
    private static boolean extractVideo(InputStream inputStream, long[] mediaInfo, File file)
            throws FileNotFoundException {
        try {
            if (inputStream == null || file == null) {
                return false;
            }

            long jpegLength = mediaInfo[0];
            long videoLength = mediaInfo[1];
            if (inputStream.skip(jpegLength) != jpegLength) {
                return false;
            }
            return saveToFile(inputStream, videoLength, file);
        } catch (IOException error) {
            throw sneakyThrow(error);
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Parses tags like "v2_f05" into {2, 5}, ignoring case of the letters and any trailing text. A
     * non-matching tag gives an empty array, and a number beyond int range becomes INVALID.
     */
    private static int[] getInfoFromTag(String metadataTag) {
        Pattern p = Pattern.compile("^[vV](\\d+)_[fF](\\d+).*");
        Matcher m = p.matcher(metadataTag.trim());
        if (m.matches()) {
            int[] version = new int[ARRAY_LENGTH];
            String v1 = m.group(1);
            String v2 = m.group(2);
            version[0] = parseIntSafely(v1, INVALID);
            version[1] = parseIntSafely(v2, INVALID);
            return version;
        }
        return new int[0];
    }

    private static InputStream getJpegData(InputStream jpegFileInputStream,
                                           long jpegLength) throws IOException {
        return createInputStream(jpegFileInputStream, jpegLength);
    }

    /**
     * Parses the trailer at the end of the stream into {image length, video length, version}, or
     * null if the stream is too short, lacks the "LIVE_" flag or holds an unparsable length.
     * available() is taken as the total length, so the stream must report all of its bytes.
     */
    private static long[] getMediaInfo(InputStream inputStream) throws UnsupportedEncodingException {
        long fileLength;
        long videoLength;
        int version;
        long videoOffset = 0;
        try {
            if (inputStream == null) {
                Log.e(TAG, "inputStream is null.");
                return null;
            }
            fileLength = inputStream.available();
            if (fileLength < TAG_LIMIT_SIZE) {
                Log.e(TAG, "getMediaLength fileLength is invalid");
                return null;
            }
            // Jumps to the start of the 60-byte trailer, where the first 20 bytes are the version
            // block.
            long skip = inputStream.skip(fileLength - TAG_LIMIT_SIZE);
            byte[] buffer = new byte[TAG_LIVE_VERSION_LEN];
            if (inputStream.read(buffer) != TAG_LIVE_VERSION_LEN) {
                Log.w(TAG, "fail read version, file length:" + fileLength + "skip:" + skip);
                return null;
            }
            String fullMetadataTag = new String(buffer, StandardCharsets.UTF_8).trim();
            int[] versionInfo = getInfoFromTag(fullMetadataTag);
            if (versionInfo.length == ARRAY_LENGTH) {
                version = versionInfo[0];
            } else {
                version = INVALID;
            }
            // Skips the 20-byte play-info block, so the next read gets the last 20 bytes, the
            // "LIVE_" flag.
            long skipInfo = inputStream.skip(TAG_LIVE_FLAG_LEN);
            buffer = new byte[TAG_LIVE_FLAG_LEN];
            if (inputStream.read(buffer) != TAG_LIVE_FLAG_LEN) {
                Log.w(TAG, "fail to acquire live flag, file length:" + fileLength + "skip:" + skipInfo);
                return null;
            }
            String liveFlag = new String(buffer, UTF_8).trim();
            if (!liveFlag.startsWith(TAG_LIVE_PHOTO_VIDEO_INFO)) {
                Log.w(TAG, "not live photo");
                return null;
            }
            // "LIVE_400020" splits into ["LIVE", "400020"]; fewer than two parts means no length
            // follows the prefix.
            String[] splits = liveFlag.split("_");
            if (splits.length <= 1) {
                Log.w(TAG, "fail to acquire live flag, splits length:" + splits.length);
                return null;
            }
            if (version != INVALID) {
                // Versioned files store video length plus 20. Example: 1,000,000-byte file with
                // "LIVE_400020" gives video 400,000 and image length 1,000,000 - 400,000 - 60 =
                // 599,940.
                videoLength = Long.parseLong(splits[1]) - TAG_LIVE_FLAG_LEN;
                videoOffset = (fileLength - videoLength) - TAG_LIMIT_SIZE;
            } else {
                // Legacy files store the raw video length and end with 40 trailer bytes, so the
                // image length subtracts only two blocks.
                videoLength = Long.parseLong(splits[1]);
                videoOffset = (fileLength - videoLength)
                        - TAG_LIVE_VERSION_LEN - TAG_LIVE_FLAG_LEN;
            }
            // The first element is both the image length and the video's start offset.
            return new long[]{videoOffset, videoLength, version};
        } catch (NumberFormatException error) {
            Log.w(TAG, error.getMessage());
            return null;
        } catch (IOException error) {
            throw sneakyThrow(error);
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * The three blocks must stay in this order, each 20 characters, to match the offsets
     * getMediaInfo and decode read from.
     */
    private static String getMetadata(LivePhoto livePhoto, long videoLength) {
        StringBuilder metadata = new StringBuilder(TAG_LIMIT_SIZE);
        metadata.append(getVersionPositionTag(livePhoto.getFrameIndex()));
        metadata.append(getPlayInfoTag(livePhoto));
        metadata.append(getVideoInfoTag(videoLength));
        return metadata.toString();
    }

    /**
     * The version is the one getMediaInfo found. The value returned is the number after "f" in the
     * tag.
     */
    private static int getMetadataFrameIndex(InputStream inputStream, int version)
            throws IOException {
        // Legacy trailers have no version block, so nothing is read and the stream stays at the
        // play-info block.
        if (version == INVALID) {
            return 0;
        }
        byte[] versionTagBytes = new byte[TAG_LIVE_VERSION_LEN];
        int readCount = inputStream.read(versionTagBytes);
        if (readCount != TAG_LIVE_VERSION_LEN) {
            Log.w(TAG, "fail to acquire live version");
            return INVALID;
        }
        String versionTag = new String(versionTagBytes, StandardCharsets.UTF_8);
        int[] versionInfo = getInfoFromTag(versionTag.trim());
        if (versionInfo.length == ARRAY_LENGTH) {
            return versionInfo[1];
        }
        return INVALID;
    }

    /**
     * Parses the 20-byte "start:duration" block. Unparsable or inconsistent values fall back to
     * {0, DEFAULT_AUTOPLAY_TIME}: "200:x" leaves {200, 0}, and since 0 is not greater than 200 it
     * becomes {0, 500}.
     */
    private static long[] getMetadataPlayInfos(InputStream inputStream) throws IOException {
        byte[] playInfoBytes = new byte[TAG_PLAY_INFO_LEN];
        int readCount = inputStream.read(playInfoBytes);
        if (readCount != TAG_PLAY_INFO_LEN) {
            Log.w(TAG, "fail to acquire play info");
            return null;
        }
        String playInfoTag = new String(playInfoBytes, UTF_8);
        String[] playInfos = playInfoTag.trim().split(COLON);
        // A block without a colon splits into one part and is rejected as null, which makes decode
        // fail.
        if (playInfos.length < ARRAY_LENGTH) {
            Log.w(TAG, "fail to acquire play info, infos length exp");
            return null;
        }
        long[] result = new long[ARRAY_LENGTH];
        result[0] = 0;
        result[1] = 0;
        try {
            // Integer.parseInt means values beyond int range fail here and end up at the defaults.
            result[0] = Integer.parseInt(playInfos[0]);
            result[1] = Integer.parseInt(playInfos[1]);
        } catch (NumberFormatException exception) {
            Log.e(TAG, exception.getMessage());
        }
        // A negative start or a duration not greater than the start is treated as invalid, e.g.
        // "0:1500" is kept but "900:300" becomes {0, 500}.
        if (result[0] < 0 || result[1] <= result[0]) {
            result[0] = 0;
            result[1] = DEFAULT_AUTOPLAY_TIME;
        }
        return result;
    }

    /**
     * Writes "start:duration" space-padded to 20 characters, e.g. "0:1500" plus 14 spaces; the
     * reader trims before splitting.
     */
    private static String getPlayInfoTag(LivePhoto livePhoto) {
        StringBuilder sb = new StringBuilder(TAG_PLAY_INFO_LEN);
        sb.append(livePhoto.getStart());
        sb.append(COLON);
        sb.append(livePhoto.getDuration());
        int length = TAG_PLAY_INFO_LEN - sb.length();
        for (int index = 0; index < length; index++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String getVersionPositionTag(long frameIndex) {
        StringBuilder versionBuilder = new StringBuilder(TAG_LIVE_VERSION_LEN);
        versionBuilder.append(TAG_LIVE_PHOTO_VERSION);
        // Single-digit indices get a leading zero so the tag is at least "v2_fNN", e.g. frame 7
        // becomes "v2_f07".
        if (frameIndex < 10) {
            versionBuilder.append("0" + frameIndex);
        } else {
            versionBuilder.append(frameIndex + "");
        }
        int length = TAG_LIVE_VERSION_LEN - versionBuilder.length();
        for (int index = 0; index < length; index++) {
            versionBuilder.append(' ');
        }
        return versionBuilder.toString();
    }

    private static InputStream getVideoData(InputStream videoFileInputStream,
                                            long videoLength) throws IOException {
        return createInputStream(videoFileInputStream, videoLength);
    }

    private static String getVideoInfoTag(long videoLength) {
        // Stores video length plus the flag block size, so a 400,000-byte video is written as
        // "LIVE_400020"; getMediaInfo subtracts the 20 again for versioned files.
        String videoInfo = TAG_LIVE_PHOTO_VIDEO_INFO + (videoLength + TAG_LIVE_FLAG_LEN);

        StringBuffer sb = new StringBuffer(TAG_LIVE_FLAG_LEN);
        sb.append(videoInfo);
        int length = TAG_LIVE_FLAG_LEN - sb.length();
        for (int index = 0; index < length; index++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * The stream is closed by the private isLivePhoto; a missing file escapes unchecked through
     * sneakyThrow.
     */
    public static boolean isLivePhoto(String filePath) {
        FileInputStream inputStream;
        try {
            File file = new File(filePath);
            inputStream = new FileInputStream(file);
            return isLivePhoto(inputStream);
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    public static boolean isLivePhoto(Context context, Uri uri) throws FileNotFoundException, UnsupportedEncodingException {
        ContentResolver contentResolver = context.getContentResolver();
        return isLivePhoto(contentResolver.openInputStream(uri));
    }

    /**
     * Checks only the last 20 bytes for the "LIVE_" prefix, without parsing lengths or the
     * version; streams shorter than the full 60-byte trailer are rejected.
     */
    private static boolean isLivePhoto(InputStream inputStream) throws UnsupportedEncodingException {
        try {
            if (inputStream == null) {
                return false;
            }
            long fileLength = inputStream.available();
            if (fileLength < TAG_LIMIT_SIZE) {
                Log.w(TAG, "isLivePhoto, fileLength is invalid");
                return false;
            }
            // Skips straight to the final 20-byte flag block.
            long skip = inputStream.skip(fileLength - TAG_LIVE_FLAG_LEN);
            byte[] buffer = new byte[TAG_LIVE_FLAG_LEN];
            if (inputStream.read(buffer) != TAG_LIVE_FLAG_LEN) {
                Log.w(TAG, "isLivePhoto, fail to acquire live flag, file length:" + fileLength + ", skip:" + skip);
                return false;
            }
            String liveFlag = new String(buffer, UTF_8).trim();
            return liveFlag.startsWith(TAG_LIVE_PHOTO_VIDEO_INFO);
        } catch (IOException error) {
            throw sneakyThrow(error);
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Buffers the first mediaInfo[0] bytes (the JPEG) in memory; null when mediaInfo is invalid.
     */
    private static InputStream extractImageStream(InputStream inputStream, long[] mediaInfo)
            throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            if (!checkMediaInfo(mediaInfo)) {
                return null;
            }
            return getJpegData(inputStream, mediaInfo[0]);
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Skips the JPEG bytes and buffers the next mediaInfo[1] bytes in memory; callers must have
     * validated mediaInfo already.
     */
    private static InputStream extractVideoStream(InputStream inputStream,
                                                  long[] mediaInfo) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try {
            long jpegLength = mediaInfo[0];
            long videoLength = mediaInfo[1];
            if (inputStream.skip(jpegLength) != jpegLength) {
                return null;
            }
            return getVideoData(inputStream, videoLength);
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Unlike the other readers this overload does not check the trailer result itself; an invalid
     * result makes the private method return null.
     */
    public static InputStream extractImageStream(String filePath) throws IOException {
        long[] mediaInfo = getMediaInfo(new FileInputStream(filePath));
        return extractImageStream(new FileInputStream(filePath), mediaInfo);
    }

    public static InputStream extractImageStream(Context context, Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            return null;
        }

        long[] mediaInfo = getMediaInfo(inputStream);
        return extractImageStream(contentResolver.openInputStream(uri), mediaInfo);
    }

    /**
     * Returns the video section in memory, rotated to the cover's orientation for files of version
     * 2 or lower when rotation is supported.
     */
    public static InputStream extractVideoStream(String filePath) throws IOException {
        long[] mediaInfo = getMediaInfo(new FileInputStream(filePath));
        if (!checkMediaInfo(mediaInfo)) {
            return null;
        }
        int version = (int) mediaInfo[2];
        if (supportRotation && version <= VERSION_NEED_ROTATE) {
            // The orientation comes from the JPEG at the start of the same file.
            int coverOrientation = MediaUtils.getImageRotation(filePath);
            if (coverOrientation == ExifInterface.ORIENTATION_NORMAL
                    || coverOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return extractVideoStream(new FileInputStream(filePath), mediaInfo);
            }
            File tempVideoFile = null;
            try {
                tempVideoFile = Utils.createTmpFile();
                if (tempVideoFile == null) {
                    Log.w(TAG, "createTmpFile fail");
                    return null;
                }
                boolean extractVideoRst =
                        extractVideo(new FileInputStream(filePath), mediaInfo, tempVideoFile);
                if (!extractVideoRst) {
                    Log.w(TAG, "extractVideo un-rotated false");
                    return null;
                }
                boolean rotateResult = MediaUtils.rotateVideoWithImgRotationForDecode(tempVideoFile,
                        coverOrientation);
                if (!rotateResult) {
                    Log.w(TAG, "rotateVideoWithImgRotationForDecode false");
                    return null;
                }
                // The rotated temp file is read fully into memory before the finally block deletes
                // it, so the returned stream stays usable.
                return createInputStream(new FileInputStream(tempVideoFile), tempVideoFile.length());
            } finally {
                Utils.deleteFile(tempVideoFile);
            }
        }
        return extractVideoStream(new FileInputStream(filePath), mediaInfo);
    }

    public static InputStream extractVideoStream(Context context, Uri uri) throws IOException {
        long[] mediaInfo;
        int version;
        ContentResolver contentResolver = context.getContentResolver();
        // getMediaInfo closes this stream; each later step opens the uri again to start from byte
        // 0.
        mediaInfo = getMediaInfo(contentResolver.openInputStream(uri));
        if (!checkMediaInfo(mediaInfo)) {
            return null;
        }

        version = (int) mediaInfo[2];
        // Same rotation rule as the path-based overload, with the orientation read from the uri
        // through the context.
        if (supportRotation && version <= VERSION_NEED_ROTATE) {
            int coverOrientation = MediaUtils.getImageRotation(uri, context);
            if (coverOrientation == ExifInterface.ORIENTATION_NORMAL
                    || coverOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return extractVideoStream(contentResolver.openInputStream(uri), mediaInfo);
            } else {
                File tempVideoFile = null;
                try {
                    tempVideoFile = Utils.createTmpFile();
                    if (tempVideoFile == null) {
                        Log.w(TAG, "createTmpFile fail");
                        return null;
                    }

                    boolean extractVideoRst =
                            extractVideo(contentResolver.openInputStream(uri), mediaInfo, tempVideoFile);
                    if (!extractVideoRst) {
                        Log.w(TAG, "extractVideo un-rotated false");
                        return null;
                    }

                    boolean rotateResult = MediaUtils.rotateVideoWithImgRotationForDecode(tempVideoFile,
                            coverOrientation);
                    if (!rotateResult) {
                        Log.w(TAG, "rotateVideoWithImgRotationForDecode false");
                        return null;
                    }
                    // Buffered in memory so the temp file can be deleted in the finally block.
                    return createInputStream(new FileInputStream(tempVideoFile), tempVideoFile.length());
                } finally {
                    Utils.deleteFile(tempVideoFile);
                }
            }
        }
        return extractVideoStream(contentResolver.openInputStream(uri), mediaInfo);
    }

    /**
     * Rotates an already extracted video file in place to match the cover orientation read from
     * inputStream. A normal or undefined orientation needs no change and returns true; any
     * exception is logged and returns false.
     */
    private static boolean rotateVideo(InputStream inputStream, File file) {
        try {
            if (inputStream == null) {
                Log.e(TAG, "rotateVideo inputStream is null");
                return false;
            }
            int coverOrientation = MediaUtils.getImageRotation(inputStream);
            if (coverOrientation != ExifInterface.ORIENTATION_NORMAL
                    && coverOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                return MediaUtils.rotateVideoWithImgRotationForDecode(file, coverOrientation);
            }
            return true;
        } catch (Exception exp) {
            Log.w(TAG, "extractRotatedVideo fail:" + exp.getMessage());
            return false;
        } finally {
            closeSilently(inputStream);
        }
    }

    /**
     * Appends the 60-character trailer and returns its character count, which equals the bytes
     * written because the built text is ASCII.
     */
    private static int saveMetaDataToFile(LivePhoto livePhoto, File file, long videoLength) throws FileNotFoundException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)) {
            String metadata = getMetadata(livePhoto, videoLength);
            fileOutputStream.write(metadata.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();
            return metadata.length();
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Copies up to fileLength bytes into outputFile, creating it if needed. Returns true once the
     * loop ends, whether by reaching the length or the end of the stream; both streams are closed
     * on every path.
     */
    private static boolean saveToFile(InputStream inputStream, long fileLength, File outputFile)
            throws FileNotFoundException {
        FileOutputStream out = null;
        int remainLength;
        byte[] buffer;
        try {
            if (!outputFile.exists() && !outputFile.createNewFile()) {
                Log.w(TAG, "createNewFile fail");
                return false;
            }
            buffer = new byte[FILE_READ_BUFFER_SIZE];
            if (fileLength < FILE_READ_BUFFER_SIZE) {
                remainLength = (int) fileLength;
            } else {
                remainLength = FILE_READ_BUFFER_SIZE;
            }
            // Opened without append, so any earlier content of outputFile is replaced.
            out = new FileOutputStream(outputFile);
            while (true) {
                int temp = inputStream.read(buffer, 0, remainLength);
                if (temp == -1) {
                    break;
                }
                out.write(buffer, 0, temp);
                fileLength -= temp;
                // Same shrinking-request rule as createInputStream, so the copy stops exactly at
                // the section end.
                if (fileLength > 0 && fileLength < buffer.length) {
                    remainLength = (int) fileLength;
                } else if (fileLength <= 0) {
                    break;
                }
            }
            return true;
        } catch (IOException error) {
            throw sneakyThrow(error);
        } finally {
            closeSilently(inputStream);
            closeSilently(out);
        }
    }

    /**
     * Returns defaultValue for null or unparsable input, e.g. a digit string beyond int range.
     */
    private static int parseIntSafely(String str, int defaultValue) {
        try {
            return str != null ? Integer.parseInt(str) : defaultValue;
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    // Rethrows a checked exception without declaring it in the caller's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write "throw sneakyThrow(...)" so the
        // compiler treats the branch as ending.
        throw (T) throwable;
    }

}
