package com.hihonor.mcs.media.datacenter.livephoto;

import android.util.Log;
import android.util.Pair;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a motion photo: the cover with Motion Photo XMP naming the video, then the video appended.
 */
class JpegLiveCreator {
    private static final String TAG = "MDC_JpegLiveCreator";

    private final InputStream jpegStream;
    private final InputStream videoStream;
    private final File out;
    private final JpegLiveReader reader;

    JpegLiveCreator(InputStream jpegStream, InputStream videoStream, File out) throws IOException {
        this.jpegStream = jpegStream;
        this.videoStream = videoStream;
        this.out = out;
        this.reader = new JpegLiveReader(jpegStream, false);
    }

    /**
     * Writes the cover to the output file with the Motion Photo XMP: trim start and end, the
     * presentation time (given in milliseconds, stored in microseconds) and the Container
     * directory of the primary image and the video, whose length is what the video stream holds.
     */
    boolean writeJpegData(int startMs, int durationMs, int presentationMs, String mimeType)
            throws IOException {
        Pair<XMPMeta, XmpInfo> existing = reader.getXmp();
        XMPMeta xmpMeta = existing != null ? existing.first : XMPMetaFactory.create();
        XmpInfo info = new XmpInfo();
        info.setMotionPhoto(1);
        info.setMotionPhotoVersion(1);
        info.setMotionPhotoPresentationTimestampUs(presentationMs * 1000L);
        info.setVideoStartUs(startMs * 1000L);
        info.setVideoEndUs((startMs + (long) durationMs) * 1000L);
        List<XmpInfo.ContainerItem> items = new ArrayList<>();
        items.add(containerItem("image/jpeg", "Primary", 0));
        items.add(containerItem(mimeType, "MotionPhoto", videoStream.available()));
        info.setItemList(items);
        try (FileOutputStream fileOut = new FileOutputStream(out)) {
            reader.putXmp(XmpGenerator.updateXmpMeta(xmpMeta, info));
            reader.writeTo(fileOut);
            return true;
        } catch (XMPException e) {
            Log.e(TAG, "writeJpegData fail: " + e.getMessage());
            return false;
        }
    }

    private static XmpInfo.ContainerItem containerItem(String mimeType, String semantic, int length) {
        XmpInfo.ContainerItem item = new XmpInfo.ContainerItem();
        item.setMimeType(mimeType);
        item.setSemantic(semantic);
        item.setLength(length);
        return item;
    }

    /** Appends the video to the output file. */
    boolean writeVideoData() throws IOException {
        return Utils.saveInputStreamToFile(videoStream, out, true) > 0;
    }

    void release() {
        Utils.closeSilently(jpegStream);
        Utils.closeSilently(videoStream);
    }
}
