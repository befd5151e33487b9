/*
 * Stand-in for the Gservices provider, another app (authority com.google.android.gsf.gservices):
 * stores the key/value strings it is given and answers rows of (key, value) for the keys that a
 * query names in its selection arguments.
 */
package standins;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GservicesProvider extends StandInProvider {
    public static final String AUTHORITY = "com.google.android.gsf.gservices";

    private final Map<String, String> mValues = new HashMap<>();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mValues.put(values.getAsString("key"), values.getAsString("value"));
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
        for (String key : selectionArgs) {
            if (mValues.containsKey(key)) {
                cursor.addRow(new Object[] { key, mValues.get(key) });
            }
        }
        return cursor;
    }
}
