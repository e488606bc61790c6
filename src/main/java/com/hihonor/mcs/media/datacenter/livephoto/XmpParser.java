/*
 * Reads motion-photo metadata from XMP and writes an XMP string back to a file. parseFromSection
 * checks that a JPEG section begins with the XMP marker and cuts the packet from after the marker
 * up to the last '>' that does not end a processing instruction. It then parses that packet and
 * maps the camera properties and the container directory into an XmpInfo. getXmpInfo reaches the
 * same mapping through the XMP attribute that ExifInterface exposes, and setXmpStr writes that
 * attribute to a file. Missing properties take defaults, while parse errors or non-numeric values
 * give null.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.properties.XMPProperty;

class XmpParser {
    private static final String TAG = "MDC_XmpParser";

    static final String XMP_MARKER = "http://ns.adobe.com/xap/1.0/\0";

    /**
     * Equals the length of XMP_MARKER including its trailing NUL, so isXmpSection compares the
     * whole marker.
     */
    private static final int XMP_MARKER_SIZE = 29;

    /**
     * Data longer than this is rejected by isXmpSection even when it starts with the marker.
     */
    private static final int MAX_SEGMENT_LENGTH = 65502;

    /**
     * Attribute name passed to ExifInterface when reading in getXmpInfo and when writing in
     * setXmpStr.
     */
    private static final String TAG_ADOBE_XMP = "Xmp";

    private static XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();

    static {
        try {
            registry.registerNamespace("http://ns.google.com/photos/1.0/camera/",
                "GCamera");
            registry.registerNamespace("http://ns.google.com/photos/1.0/container/",
                "Container");
            registry.registerNamespace("http://ns.google.com/photos/1.0/container/item/",
                "Item");
        } catch (XMPException e) {
            Log.e(TAG, "exception   --->   " + e.getMessage());
        }
    }

    /**
     * Parser metadata.
     *
     * @param section JpegSection
     * @return the xmp metadata and its XmpInfo
     */
    public static Pair<XMPMeta, XmpInfo> parseFromSection(JpegSection section) {
        // The section must be non-null, because getXmpMeta reads its data without checking.
        final XMPMeta xmpMeta = getXmpMeta(section);
        if (xmpMeta == null) {
            return null;
        }
        return parseMotionPhotoXmpData(xmpMeta);
    }

    private static XMPMeta getXmpMeta(JpegSection section) {
        if (!isXmpSection(section.getData())) {
            return null;
        }
        try {
            final int xmpContentEnd = getXMPContentEnd(section.getData());
            // The packet starts right after the 29-byte marker. For example, 1000 bytes of data
            // whose last qualifying '>' sits at index 900 gives an end of 901 and an 872-byte
            // packet.
            byte[] xmpContentBytes = new byte[xmpContentEnd - XMP_MARKER.length()];
            System.arraycopy(section.getData(), XMP_MARKER.length(), xmpContentBytes, 0,
                xmpContentBytes.length);

            // Bytes after the last qualifying '>' are excluded before parsing, and a parse failure
            // returns null.
            return XMPMetaFactory.parseFromBuffer(xmpContentBytes);
        } catch (XMPException e) {
            Log.w(TAG, "getXmpMeta exception:" + e.getMessage());
            return null;
        }
    }

    private static Pair<XMPMeta, XmpInfo> parseMotionPhotoXmpData(XMPMeta xmpMeta) {
        try {
            XmpInfo info = new XmpInfo();
            XMPProperty property = xmpMeta.getProperty("http://ns.google.com/photos/1.0/camera/",
                "MotionPhoto");
            String value = property != null ? property.getValue() : null;
            // Defaults for absent properties are: MotionPhoto and version 0, presentation
            // timestamp -1, trim start 0, and trim end 1000000.
            final int motionPhoto = value != null ? Integer.parseInt(value) : 0;
            property = xmpMeta.getProperty("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoVersion");
            value = property != null ? property.getValue() : null;
            final int motionPhotoVersion =
                value != null ? Integer.parseInt(value) : 0;
            property = xmpMeta.getProperty("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoPresentationTimestampUs");
            value = property != null ? property.getValue() : null;
            final long presentationTimestampUs =
                value != null ? Long.parseLong(value) : -1;
            property = xmpMeta.getProperty("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoVideoTrimStartUs");
            value = property != null ? property.getValue() : null;
            final long videoStartUs =
                value != null ? Long.parseLong(value) : 0;
            property = xmpMeta.getProperty("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoVideoTrimEndUs");
            value = property != null ? property.getValue() : null;
            final long videoEndUs =
                value != null ? Long.parseLong(value) : 1000000;
            info.setMotionPhoto(motionPhoto);
            info.setMotionPhotoVersion(motionPhotoVersion);
            info.setMotionPhotoPresentationTimestampUs(presentationTimestampUs);
            info.setVideoStartUs(videoStartUs);
            info.setVideoEndUs(videoEndUs);

            // When the directory array is absent the count is 0, and the item list in XmpInfo is
            // never set.
            final int containerItemCount = xmpMeta.countArrayItems("http://ns.google.com/photos/1.0/container/", "Container:Directory");
            if (containerItemCount > 0) {
                List<XmpInfo.ContainerItem> itemList = new ArrayList<>();
                // Items are read by 0-based index, which parseContainerItem turns into the
                // 1-based directory path.
                for (int i = 0; i < containerItemCount; i++) {
                    final XmpInfo.ContainerItem containerItem = parseContainerItem(xmpMeta, i);
                    // An item whose MIME type starts with "video" sets the video length, and when
                    // several do, the last one wins. A missing MIME type becomes "", which never
                    // matches.
                    if (containerItem.getMimeType().startsWith("video")) {
                        info.setMotionPhotoVideoLength(containerItem.getLength());
                    }
                    itemList.add(containerItem);
                }
                info.setItemList(itemList);
            }
            return new Pair<>(xmpMeta, info);
        } catch (XMPException e) {
            Log.e(TAG, "parseMotionPhotoXmpData exception: " + e.getMessage());
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseMotionPhotoXmpData exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Missing properties become "" or 0. Only XMPException is caught, so a NumberFormatException from
     * length or padding reaches parseMotionPhotoXmpData and voids the whole parse.
     */
    private static XmpInfo.ContainerItem parseContainerItem(XMPMeta xmpMeta, int index) {
        // The item is created before the try, so after an XMPException it is still returned with
        // the fields that were set before the failure.
        final XmpInfo.ContainerItem item = new XmpInfo.ContainerItem();
        try {
            final String struct =
                "Container:Directory[" + (index + 1) + "]"
                    + "/Container:Item";

            XMPProperty property = xmpMeta.getStructField("http://ns.google.com/photos/1.0/container/", struct, "http://ns.google.com/photos/1.0/container/item/", "Item:Mime");
            String value = property != null ? property.getValue() : null;
            item.setMimeType(value != null ? value : "");

            property = xmpMeta.getStructField("http://ns.google.com/photos/1.0/container/", struct, "http://ns.google.com/photos/1.0/container/item/", "Item:Semantic");
            value = property != null ? property.getValue() : null;
            item.setSemantic(value != null ? value : "");
            property = xmpMeta.getStructField("http://ns.google.com/photos/1.0/container/", struct, "http://ns.google.com/photos/1.0/container/item/", "Item:Length");
            value = property != null ? property.getValue() : null;
            item.setLength(value != null ? Integer.parseInt(value) : 0);
            property = xmpMeta.getStructField("http://ns.google.com/photos/1.0/container/", struct, "http://ns.google.com/photos/1.0/container/item/", "Item:Padding");
            value = property != null ? property.getValue() : null;
            item.setPadding(value != null ? Integer.parseInt(value) : 0);
        } catch (XMPException e) {
            Log.w(TAG, "parseContainerItem fail: " + e.getMessage());
        }
        return item;
    }

    /**
     * get google motion photo xmpInfo.
     *
     * @param inputStream inputStream.
     * @return XmpInfo, or null if none can be read
     */
    public static XmpInfo getXmpInfo(InputStream inputStream) {
        try {
            if (inputStream != null) {
                // The stream is not closed here, so the caller keeps ownership of it.
                ExifInterface exifInterface = new ExifInterface(inputStream);
                final String xmpStr = exifInterface.getAttribute(TAG_ADOBE_XMP);
                // A missing or empty XMP attribute returns null without parsing.
                if (!TextUtils.isEmpty(xmpStr)) {
                    final Pair<XMPMeta, XmpInfo> xmpInfoPair = parseMotionPhotoXmpData(
                        XMPMetaFactory.parseFromBuffer(xmpStr.getBytes(StandardCharsets.UTF_8)));
                    if (xmpInfoPair != null) {
                        return xmpInfoPair.second;
                    }
                }
            }
        } catch (IOException | XMPException e) {
            Log.e(TAG, "getXmpInfo error:" + e.getMessage());
        }
        return null;
    }

    /**
     * set google motion photo xmp string.
     *
     * @param file file.
     * @param xmpStr xmpStr.
     */
    public static void setXmpStr(File file, String xmpStr) {
        try {
            if (file != null) {
                // saveAttributes rewrites the file in place. An IOException from opening or saving
                // is only logged, so the caller cannot tell whether the write happened.
                ExifInterface exifInterface = new ExifInterface(file);
                exifInterface.setAttribute(TAG_ADOBE_XMP, xmpStr);
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            Log.w(TAG, "setXmpStr error:" + e.getMessage());
        }
    }

    /**
     * check this Data is Xmp
     *
     * @param jpegData byte Array
     * @return true: if jpegData is Xmp Data
     */
    public static final boolean isXmpSection(byte[] jpegData) {
        boolean isXMPSegment = false;
        // Only lengths from 29 to 65502 bytes inclusive are examined. Anything shorter or longer
        // counts as non-XMP.
        if ((jpegData.length >= XMP_MARKER_SIZE) && jpegData.length <= MAX_SEGMENT_LENGTH) {
            byte[] xmpMarker = new byte[XMP_MARKER_SIZE];
            System.arraycopy(jpegData, 0, xmpMarker, 0, XMP_MARKER_SIZE);
            // The marker bytes are decoded as UTF-8 and compared ignoring case, so letter case may
            // differ, but the terminating NUL must be present.
            isXMPSegment = XMP_MARKER.equalsIgnoreCase(new String(xmpMarker, StandardCharsets.UTF_8));
        }
        return isXMPSegment;
    }

    /**
     * Data of the XMP Section
     *
     * @param jpegData byte array
     * @return the end position in the data bytes
     */
    private static int getXMPContentEnd(byte[] jpegData) {
        final int length = jpegData.length;
        // Scans backwards and stops at index 1, so i - 1 stays in range and index 0 is never
        // tested.
        for (int i = length - 1; 0 < i; i--) {
            // A '>' right after '?' ends a processing instruction such as a packet trailer, so it
            // is skipped and the search moves to an earlier '>'.
            if ((jpegData[i] == '>') && (jpegData[i - 1] != '?')) {
                return i + 1;
            }
        }
        // When no qualifying '>' is found, the whole data length is used, and the caller still
        // drops the marker from the front.
        return length;
    }
}
