/*
 * A one-method check that a content URI still resolves to at least one row.
 */
package galtetia.batterychargealertmanagement.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Media URI checks.
 */
public class MediaUriUtils {

    /**
     * Returns true when the content URI resolves to a row. Never throws.
     */
    public static boolean exists(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A null cursor and an empty result both count as missing, because moveToFirst is
            // false when there are no rows.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            // Any query error, such as an unknown provider, also reads as missing instead of
            // failing.
            return false;
        } finally {
            // The finally block closes the cursor on every path, including after a return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
