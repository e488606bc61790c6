package com.hihonor.mcs.media.datacenter.livephoto;

import android.util.Pair;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a JPEG into its marker segments, its image data (from the first SOS marker to EOI) and
 * what follows EOI, such as a motion photo's video. The stream is read to its end but not closed.
 */
class JpegLiveReader {
    private static final int SOI = 0xD8;
    private static final int EOI = 0xD9;
    private static final int SOS = 0xDA;

    private final List<JpegSection> sections = new ArrayList<>();
    private byte[] imageData = new byte[0];
    private byte[] trailingData = new byte[0];
    private Pair<XMPMeta, XmpInfo> xmp;

    /**
     * @param metadataOnly true to stop at the image data, reading only the marker segments
     */
    JpegLiveReader(InputStream in, boolean metadataOnly) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readUnsignedByte() != 0xFF || data.readUnsignedByte() != SOI) {
            throw new IOException("not a jpeg");
        }
        while (true) {
            int marker = readMarker(data);
            if (marker == SOS || marker == EOI) {
                if (!metadataOnly) {
                    ByteArrayOutputStream rest = new ByteArrayOutputStream();
                    rest.write(0xFF);
                    rest.write(marker);
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = data.read(buffer)) != -1) {
                        rest.write(buffer, 0, read);
                    }
                    splitImageData(rest.toByteArray());
                }
                return;
            }
            byte[] payload = new byte[data.readUnsignedShort() - 2];
            data.readFully(payload);
            sections.add(new JpegSection(marker, payload));
        }
    }

    private static int readMarker(DataInputStream data) throws IOException {
        if (data.readUnsignedByte() != 0xFF) {
            throw new IOException("jpeg marker expected");
        }
        int marker = data.readUnsignedByte();
        while (marker == 0xFF) {
            marker = data.readUnsignedByte();
        }
        return marker;
    }

    /**
     * Splits what follows the segments at EOI. Before EOI the scans are walked: in entropy-coded
     * data 0xFF is followed by 0x00, a restart marker or fill bytes; any other marker (DHT or SOS of
     * a progressive image) is skipped by its length.
     */
    private void splitImageData(byte[] bytes) {
        int end = bytes[1] == (byte) EOI ? 2 : bytes.length;
        if (end > 2) {
            for (int i = 2 + segmentLength(bytes, 2); i + 1 < bytes.length; i++) {
                int next = bytes[i + 1] & 0xFF;
                if (bytes[i] != (byte) 0xFF || next == 0x00 || next == 0xFF || (next >= 0xD0 && next <= 0xD7)) {
                    continue;
                }
                if (next == EOI) {
                    end = i + 2;
                    break;
                }
                i += 1 + segmentLength(bytes, i + 2);
            }
        }
        imageData = Arrays.copyOfRange(bytes, 0, end);
        trailingData = Arrays.copyOfRange(bytes, end, bytes.length);
    }

    private static int segmentLength(byte[] bytes, int at) {
        return at + 1 < bytes.length ? ((bytes[at] & 0xFF) << 8 | (bytes[at + 1] & 0xFF)) : 0;
    }

    /** The motion photo fields of the first XMP segment, or null when there is none. */
    XmpInfo getXmpInfo() {
        return getXmp() == null ? null : xmp.second;
    }

    Pair<XMPMeta, XmpInfo> getXmp() {
        if (xmp == null) {
            for (JpegSection section : sections) {
                if (section.getMarker() == JpegSection.APP1) {
                    xmp = XmpParser.parseFromSection(section);
                    if (xmp != null) {
                        break;
                    }
                }
            }
        }
        return xmp;
    }

    List<JpegSection> getSections() {
        return sections;
    }

    byte[] getImageData() {
        return imageData;
    }

    byte[] getTrailingData() {
        return trailingData;
    }

    void setTrailingData(byte[] trailingData) {
        this.trailingData = trailingData;
    }

    /**
     * Serializes the XMP into the first XMP segment, or into a new one placed after the leading
     * APP0 and APP1 segments.
     */
    void putXmp(XMPMeta xmpMeta) throws XMPException, IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(XmpParser.XMP_MARKER.getBytes(StandardCharsets.UTF_8));
        payload.write(XMPMetaFactory.serializeToBuffer(xmpMeta,
            new SerializeOptions().setOmitPacketWrapper(true)));
        int xmpIndex = xmpSectionIndex();
        if (xmpIndex >= 0) {
            sections.get(xmpIndex).setData(payload.toByteArray());
            return;
        }
        int index = 0;
        while (index < sections.size() && (sections.get(index).getMarker() == 0xE0
            || sections.get(index).getMarker() == JpegSection.APP1)) {
            index++;
        }
        sections.add(index, new JpegSection(JpegSection.APP1, payload.toByteArray()));
    }

    /** The index of the first XMP segment, or -1 when there is none. */
    int xmpSectionIndex() {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getMarker() == JpegSection.APP1
                && XmpParser.isXmpSection(sections.get(i).getData())) {
                return i;
            }
        }
        return -1;
    }

    /** Writes SOI, the segments, the image data and what follows it. */
    void writeTo(OutputStream out) throws IOException {
        out.write(new byte[] {(byte) 0xFF, (byte) SOI});
        for (JpegSection section : sections) {
            section.writeTo(out);
        }
        out.write(imageData);
        out.write(trailingData);
    }
}
