/*
 * Stand-in for the carrier provider, another app (authority
 * com.google.android.carrier.vendorprovider): stores the blobvalue given for each URI and
 * returns it.
 */
package standins;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps inserted blobvalues in memory by URI string; a query returns that URI's one row, or none.
 */
public class CarrierProvider extends StandInProvider {
    public static final String AUTHORITY = "com.google.android.carrier.vendorprovider";
    public static final String BLOB_VALUE = "blobvalue";

    private final Map<String, byte[]> mBlobs = new HashMap<>();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mBlobs.put(uri.toString(), values.getAsByteArray(BLOB_VALUE));
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { BLOB_VALUE });
        if (mBlobs.containsKey(uri.toString())) {
            cursor.addRow(new Object[] { mBlobs.get(uri.toString()) });
        }
        return cursor;
    }
}
