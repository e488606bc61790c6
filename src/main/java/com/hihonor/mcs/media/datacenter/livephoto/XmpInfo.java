package com.hihonor.mcs.media.datacenter.livephoto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The motion photo fields of a cover's XMP, in the GCamera and Container namespaces.
 */
@Getter
@Setter
class XmpInfo {
    private int motionPhoto;
    private int motionPhotoVersion;
    private long motionPhotoPresentationTimestampUs;
    private long videoStartUs;
    private long videoEndUs;
    private int motionPhotoVideoLength;
    private List<ContainerItem> itemList;

    /**
     * The primary image's padding: the bytes between the end of the cover and the video.
     */
    public int getMotionPhotoPadding() {
        if (itemList != null) {
            for (ContainerItem item : itemList) {
                if ("Primary".equals(item.getSemantic())) {
                    return item.getPadding();
                }
            }
        }
        return 0;
    }

    /**
     * One media item of the Container:Directory.
     */
    @Getter
    @Setter
    static class ContainerItem {
        private String mimeType;
        private String semantic;
        private int length;
        private int padding;
    }
}
