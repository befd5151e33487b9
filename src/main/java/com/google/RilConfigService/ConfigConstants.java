/*
 * Holds the content URI that addresses the RIL section of the vendor carrier configuration
 * provider.
 */
package com.google.RilConfigService;

import android.net.Uri;

/**
 * Constants related to carrier configuration.
 */
public final class ConfigConstants {
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.google.android.carrier.vendorprovider/config/ril");
}
