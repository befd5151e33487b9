package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads settings from the Gservices provider, which answers a query whose selection arguments
 * are the keys with rows of (key, value).
 */
public final class Gservices {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Returns the value stored under key as an int, or defValue when the provider, the key or a
     * number is missing.
     */
    public static int getInt(ContentResolver cr, String key, int defValue) {
        Cursor cursor = cr.query(CONTENT_URI, null, null, new String[] { key }, null);
        if (cursor == null) {
            return defValue;
        }
        try {
            String value = cursor.moveToFirst() ? cursor.getString(1) : null;
            return (value == null) ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        } finally {
            cursor.close();
        }
    }
}
