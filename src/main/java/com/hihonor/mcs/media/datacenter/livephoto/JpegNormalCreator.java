package com.hihonor.mcs.media.datacenter.livephoto;

import android.util.Log;
import android.util.Pair;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a motion photo's cover as a plain JPEG: MotionPhoto 0 in its XMP, no video item, no video.
 */
class JpegNormalCreator {
    private static final String TAG = "MDC_JpegNormalCreator";
    private static final int MP_ENTRY_TAG = 0xB002;
    private static final int MP_ENTRY_SIZE = 16;

    private final JpegLiveReader reader;
    private final File out;
    private int xmpSectionIndex = -1;
    private int xmpSizeChange;

    JpegNormalCreator(JpegLiveReader reader, File out) {
        this.reader = reader;
        this.out = out;
    }

    /** Clears the Motion Photo fields and drops the video items from the Container directory. */
    void updateXmpSection() {
        Pair<XMPMeta, XmpInfo> xmp = reader.getXmp();
        if (xmp == null) {
            return;
        }
        XmpInfo info = xmp.second;
        if (info.getItemList() != null) {
            List<XmpInfo.ContainerItem> kept = new ArrayList<>();
            for (XmpInfo.ContainerItem item : info.getItemList()) {
                if (!item.getMimeType().startsWith("video")) {
                    kept.add(item);
                }
            }
            info.setItemList(kept);
        }
        int sizeBefore = totalSectionSize();
        try {
            reader.putXmp(XmpGenerator.removeMotionPhotoXmpMeta(xmp.first, info));
        } catch (XMPException | IOException e) {
            Log.e(TAG, "updateXmpSection fail: " + e.getMessage());
            return;
        }
        xmpSizeChange = totalSectionSize() - sizeBefore;
        xmpSectionIndex = reader.xmpSectionIndex();
    }

    /**
     * Keeps the Multi-Picture index true after the XMP change: the first entry's size becomes the
     * cover's new length, and the other images, which follow the cover, move by how much the
     * segments after the index grew.
     */
    void updateMpfSection() {
        List<JpegSection> sections = reader.getSections();
        for (int i = 0; i < sections.size(); i++) {
            byte[] data = sections.get(i).getData();
            if (sections.get(i).getMarker() != JpegSection.APP2 || data.length < 16
                || !new String(data, 0, 4).equals("MPF\0")) {
                continue;
            }
            int shift = xmpSectionIndex > i ? xmpSizeChange : 0;
            ByteBuffer tiff = ByteBuffer.wrap(data, 4, data.length - 4).slice();
            tiff.order(tiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            int ifd = tiff.getInt(4);
            int count = tiff.getShort(ifd) & 0xFFFF;
            for (int e = 0; e < count; e++) {
                int entry = ifd + 2 + e * 12;
                if ((tiff.getShort(entry) & 0xFFFF) != MP_ENTRY_TAG) {
                    continue;
                }
                int images = tiff.getInt(entry + 4) / MP_ENTRY_SIZE;
                int first = tiff.getInt(entry + 8);
                tiff.putInt(first + 4, coverLength());
                for (int image = 1; image < images; image++) {
                    int offset = first + image * MP_ENTRY_SIZE + 8;
                    if (tiff.getInt(offset) != 0) {
                        tiff.putInt(offset, tiff.getInt(offset) + shift);
                    }
                }
            }
            return;
        }
    }

    /** Drops the last videoLength bytes that follow the cover's image data. */
    void removeVideoData(int videoLength) {
        byte[] trailing = reader.getTrailingData();
        reader.setTrailingData(Arrays.copyOf(trailing, Math.max(0, trailing.length - videoLength)));
    }

    boolean writeJpegData() {
        try (FileOutputStream fileOut = new FileOutputStream(out)) {
            reader.writeTo(fileOut);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeJpegData fail: " + e.getMessage());
            return false;
        }
    }

    private int totalSectionSize() {
        int size = 0;
        for (JpegSection section : reader.getSections()) {
            size += section.size();
        }
        return size;
    }

    private int coverLength() {
        return 2 + totalSectionSize() + reader.getImageData().length;
    }
}
