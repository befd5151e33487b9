/*
 * Base of the stand-ins for other apps' providers: they only store what they are given and
 * answer queries, so the rest of ContentProvider does nothing.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

public abstract class StandInProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
