package com.hihonor.mcs.media.datacenter.livephoto;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * A live photo: the cover and video streams to encode, and what decoding reads back. Times are in
 * milliseconds; videoOffset and videoLength locate the video inside the file, in bytes.
 */
@Getter
@Setter
public class LivePhoto {
    private InputStream photo;
    private InputStream video;
    private long start;
    private long duration;
    private int frameIndex;
    private long videoOffset;
    private long videoLength;
}
