/*
 * Maps a picked URI to a file path, or to null when it cannot. File URIs give their own path, and
 * external-storage document ids on the primary volume are joined to the external storage
 * directory. Other content URIs are queried for a _data column.
 */
package syrabex.autoset;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

// ----------------------------------------------------------------------------
//  Turns the URI that ACTION_GET_CONTENT returns into a file path
// ----------------------------------------------------------------------------

public class AutoListPreference$DocumentUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // external storage documents carry ids such as "primary:Download/a.sh"
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split;
            try {
                // The limit of 2 keeps any later colon inside the relative path. getDocumentId
                // throws IllegalArgumentException when the URI is not a document URI.
                split = DocumentsContract.getDocumentId(uri).split(":", 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                // Example: "primary:Download/a.sh" gives the external storage directory plus
                // "/Download/a.sh"; ids on other volumes give null.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        // other providers may answer the file path in their _data column
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] { "_data" }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_data");
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // Any failure of the query yields null. The finally block still closes the cursor,
                // even after a return from inside the try.
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
