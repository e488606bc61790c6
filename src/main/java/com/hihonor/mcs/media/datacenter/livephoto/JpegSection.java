package com.hihonor.mcs.media.datacenter.livephoto;

import java.io.IOException;
import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * One JPEG marker segment before the image data; data is its payload, without the marker and the
 * two length bytes.
 */
@Getter
@Setter
class JpegSection {
    static final int APP1 = 0xE1;
    static final int APP2 = 0xE2;

    private final int marker;
    private byte[] data;

    JpegSection(int marker, byte[] data) {
        this.marker = marker;
        this.data = data;
    }

    /** The bytes the segment takes in a file: marker, length and payload. */
    int size() {
        return data.length + 4;
    }

    void writeTo(OutputStream out) throws IOException {
        int length = data.length + 2;
        out.write(new byte[] {(byte) 0xFF, (byte) marker, (byte) (length >> 8), (byte) length});
        out.write(data);
    }
}
