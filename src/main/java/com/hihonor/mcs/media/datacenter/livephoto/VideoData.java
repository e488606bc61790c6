package com.hihonor.mcs.media.datacenter.livephoto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the media retriever reports of a video: duration in milliseconds, rotation in degrees.
 */
@Getter
@AllArgsConstructor
class VideoData {
    private final long duration;
    private final int rotation;
    private final int frameCount;
    private final String mimeType;
}
