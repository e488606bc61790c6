package com.hihonor.mcs.media.datacenter.livephoto;

import android.util.Log;

import java.util.List;

import u3.c_2;
import u3.d_2;
import u3.e_2;
import u3.g_2;

import v3.l;

/**
 * Writes motion photo fields from an XmpInfo into XMP metadata. Property names and
 * Container:Directory paths mirror the ones XmpParser reads.
 */
class XmpGenerator {
    private static final String TAG = "MDC_XmpGenerator";

    private static g_2 registry = e_2.a;

    static {
        // The Container and Item prefixes must stay as given here, because the paths built below
        // use them. XmpParser passes the same three pairs. A failure is only logged and the class
        // still loads.
        try {
            ((l) registry).e("http://ns.google.com/photos/1.0/camera/",
                "GCamera");
            ((l) registry).e("http://ns.google.com/photos/1.0/container/",
                "Container");
            ((l) registry).e("http://ns.google.com/photos/1.0/container/item/",
                "Item");
        } catch (c_2 e) {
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
    public static d_2 updateXmpMeta(d_2 xmpMeta, XmpInfo info) {
        // A null xmpMeta returns null. A null info throws, since only c_2 is caught.
        if (xmpMeta == null) {
            return null;
        }
        // If a later write fails, fields already written stay, and the partly updated xmpMeta is
        // returned.
        try {
            xmpMeta.u(info.getMotionPhoto(), "MotionPhoto");
            xmpMeta.u(info.getMotionPhotoVersion(), "MotionPhotoVersion");
            xmpMeta
                .u(info.getMotionPhotoPresentationTimestampUs(),
                    "MotionPhotoPresentationTimestampUs");
            xmpMeta.u(info.getVideoStartUs(),
                "MotionPhotoVideoTrimStartUs");
            xmpMeta
                .u(info.getVideoEndUs(), "MotionPhotoVideoTrimEndUs");
            return updateXmpMeta(xmpMeta, info.getItemList());
        } catch (c_2 e) {
            Log.e(TAG, "updateXmpMeta exception   --->   " + e.getMessage());
        }
        return xmpMeta;
    }

    /**
     * update Container:Item xmp metadata.
     *
     * @param xmpMeta xmp metadata
     * @param itemList ContainerItem list
     * @return xmp metadata
     * @throws c_2 if updating the metadata fails
     */
    private static d_2 updateXmpMeta(d_2 xmpMeta, List<XmpInfo.ContainerItem> itemList)
        throws c_2 {
        // A null itemList leaves the existing container items as they are.
        if (itemList != null) {
            // remove the old container items first
            for (int i = xmpMeta.x(); i > 0; i--) {
                xmpMeta.E(i);
            }
            // Directory entries are numbered from 1, so list item i goes to Container:Directory[i
            // + 1].
            for (int i = 0; i < itemList.size(); i++) {
                final XmpInfo.ContainerItem item = itemList.get(i);
                final x3.e_2 arrayOptions = new x3.e_2();
                arrayOptions.e(1024, true);
                xmpMeta.Q(arrayOptions);
                final x3.e_2 itemOptions = new x3.e_2();
                itemOptions.e(256, true);
                xmpMeta.V(i + 1, itemOptions);
                final String arrayItem =
                    "Container:Directory["
                        + (i + 1) + "]"
                        + "/Container:Item";
                xmpMeta.U(arrayItem, "Item:Mime",
                    item.getMimeType());
                xmpMeta.U(arrayItem, "Item:Semantic",
                    item.getSemantic());
                // Length and padding are stored as decimal strings, which XmpParser reads back
                // with Integer.parseInt.
                xmpMeta.U(arrayItem, "Item:Length",
                    String.valueOf(item.getLength()));
                xmpMeta.U(arrayItem, "Item:Padding",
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
    public static d_2 removeMotionPhotoXmpMeta(d_2 xmpMeta, XmpInfo info) {
        if (xmpMeta == null) {
            return null;
        }
        try {
            // MotionPhoto is set to 0 rather than removed, and the trim start and end stay.
            // XmpParser reads the removed version as 0 and the removed timestamp as -1.
            xmpMeta.u(0, "MotionPhoto");
            xmpMeta.H("http://ns.google.com/photos/1.0/camera/",
                "MotionPhotoVersion");
            xmpMeta
                .H("http://ns.google.com/photos/1.0/camera/",
                    "MotionPhotoPresentationTimestampUs");
            // Container items are still rewritten from info, so info must be non-null.
            return updateXmpMeta(xmpMeta, info.getItemList());
        } catch (c_2 e) {
            Log.e(TAG, "removeMotionPhotoXmpMeta exception   --->   " + e.getMessage());
        }
        return xmpMeta;
    }
}
