/*
 * Writes motion-photo fields into an existing XMPMeta tree and returns that same object. The
 * static block registers prefixes for the camera, container and container-item namespaces, so that
 * prefixed paths such as "Container:Directory" resolve. updateXmpMeta copies the camera properties
 * from an XmpInfo and then rebuilds the container directory from its item list.
 * removeMotionPhotoXmpMeta clears the motion flag, deletes the version and timestamp, and rebuilds
 * the directory the same way. Both return null only for a null xmpMeta, and on an XMPException
 * they log it and return the object with whatever changes were already made.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.util.Log;

import java.util.List;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;

class XmpGenerator {
    private static final String TAG = "MDC_XmpGenerator";

    private static XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();

    static {
        // A failure here is only logged, so later calls that use these prefixes can then fail with
        // XMPException inside the methods below.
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
     * update google motion photo xmp metadata.
     *
     * @param xmpMeta xmp metadata
     * @param info XmpInfo
     * @return xmp metadata
     */
    public static XMPMeta updateXmpMeta(XMPMeta xmpMeta, XmpInfo info) {
        // A null xmpMeta returns null. A null info throws, since only XMPException is caught.
        if (xmpMeta == null) {
            return null;
        }
        try {
            // Each setter overwrites any existing value of the same property in the camera
            // namespace.
            xmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MotionPhoto", info.getMotionPhoto());
            xmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MotionPhotoVersion", info.getMotionPhotoVersion());
            xmpMeta
                .setPropertyLong("http://ns.google.com/photos/1.0/camera/", "MotionPhotoPresentationTimestampUs",
                    info.getMotionPhotoPresentationTimestampUs());
            xmpMeta.setPropertyLong("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoVideoTrimStartUs", info.getVideoStartUs());
            xmpMeta
                .setPropertyLong("http://ns.google.com/photos/1.0/camera/", "MotionPhotoVideoTrimEndUs", info.getVideoEndUs());
            // The directory is rebuilt last. If a camera property throws first, the old directory
            // entries are left untouched.
            return updateXmpMeta(xmpMeta, info.getItemList());
        } catch (XMPException e) {
            Log.e(TAG, "updateXmpMeta exception   --->   " + e.getMessage());
        }
        // Reached only after an XMPException, when the object may already hold some of the new
        // values.
        return xmpMeta;
    }

    /**
     * update Container:Item xmp metadata.
     *
     * @param xmpMeta xmp metadata
     * @param itemList ContainerItem list
     * @return xmp metadata
     * @throws XMPException if updating the metadata fails
     */
    private static XMPMeta updateXmpMeta(XMPMeta xmpMeta, List<XmpInfo.ContainerItem> itemList)
        throws XMPException {
        // A null list leaves the existing directory as it is. An empty list deletes every old
        // entry and adds none.
        if (itemList != null) {
            // remove the old container items first
            for (int i = xmpMeta.countArrayItems("http://ns.google.com/photos/1.0/container/", "Container:Directory"); i > 0; i--) {
                xmpMeta.deleteArrayItem("http://ns.google.com/photos/1.0/container/", "Container:Directory", i);
            }
            for (int i = 0; i < itemList.size(); i++) {
                final XmpInfo.ContainerItem item = itemList.get(i);
                final PropertyOptions arrayOptions = new PropertyOptions();
                arrayOptions.setOption(PropertyOptions.ARRAY_ORDERED, true);
                // Appends an empty struct entry to the ordered Directory array, creating the array
                // first if it does not yet exist.
                xmpMeta.appendArrayItem("http://ns.google.com/photos/1.0/container/", "Container:Directory", arrayOptions, null,
                    new PropertyOptions().setStruct(true));
                final PropertyOptions itemOptions = new PropertyOptions();
                itemOptions.setOption(PropertyOptions.STRUCT, true);
                // i + 1 converts to XMP's 1-based index, so list item 0 fills
                // "Container:Directory[1]". Because the old entries were removed first, that index
                // is always the entry just appended.
                xmpMeta.setStructField("http://ns.google.com/photos/1.0/container/", "Container:Directory[" + (i + 1) + "]",
                    "http://ns.google.com/photos/1.0/container/", "Container:Item", null, itemOptions);
                final String arrayItem =
                    "Container:Directory["
                        + (i + 1) + "]"
                        + "/Container:Item";
                // Mime and Semantic are written as given. Length and Padding are written as
                // decimal text, so a length of 4096 is stored as "4096".
                xmpMeta.setStructField("http://ns.google.com/photos/1.0/container/", arrayItem, "http://ns.google.com/photos/1.0/container/item/", "Item:Mime",
                    item.getMimeType());
                xmpMeta.setStructField("http://ns.google.com/photos/1.0/container/", arrayItem, "http://ns.google.com/photos/1.0/container/item/", "Item:Semantic",
                    item.getSemantic());
                xmpMeta.setStructField("http://ns.google.com/photos/1.0/container/", arrayItem, "http://ns.google.com/photos/1.0/container/item/", "Item:Length",
                    String.valueOf(item.getLength()));
                xmpMeta.setStructField("http://ns.google.com/photos/1.0/container/", arrayItem, "http://ns.google.com/photos/1.0/container/item/", "Item:Padding",
                    String.valueOf(item.getPadding()));
            }
        }
        return xmpMeta;
    }

    /**
     * delete google motion photo xmp metadata.
     *
     * @param xmpMeta xmp metadata
     * @param info XmpInfo
     * @return xmp metadata
     */
    public static XMPMeta removeMotionPhotoXmpMeta(XMPMeta xmpMeta, XmpInfo info) {
        if (xmpMeta == null) {
            return null;
        }
        try {
            // MotionPhoto is set to 0 rather than deleted. The two trim values set by
            // updateXmpMeta are left in place.
            xmpMeta.setPropertyInteger("http://ns.google.com/photos/1.0/camera/", "MotionPhoto", 0);
            xmpMeta.deleteProperty("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoVersion");
            xmpMeta
                .deleteProperty("http://ns.google.com/photos/1.0/camera/",
                    "MotionPhotoPresentationTimestampUs");
            // info is dereferenced here and a NullPointerException is not caught, so callers must
            // pass a non-null info. Its item list decides which directory entries remain.
            return updateXmpMeta(xmpMeta, info.getItemList());
        } catch (XMPException e) {
            Log.e(TAG, "removeMotionPhotoXmpMeta exception   --->   " + e.getMessage());
        }
        return xmpMeta;
    }
}
