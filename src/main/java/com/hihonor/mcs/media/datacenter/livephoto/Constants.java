package com.hihonor.mcs.media.datacenter.livephoto;

import android.net.Uri;

class Constants {
    /**
     * The media data center's content provider, which takes the usage reports.
     */
    static final Uri BASE_URI = Uri.parse("content://com.hihonor.mcs.media.datacenter");

    private Constants() {
    }
}
