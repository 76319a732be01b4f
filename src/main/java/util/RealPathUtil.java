/*
 * Turns a content Uri into a file path by reading the MediaStore DATA column. All three public
 * methods end in query(), which returns the first row's value. It returns null when the resolver
 * gives no cursor or no rows, and always closes the cursor.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document id such as "image:42" is split on the colon, and "42" is looked up as an
            // _ID in the external images table. An id without a colon throws an index error.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{id});
        }
        // Uris that are not documents are queried directly.
        return query(context, uri, null, null);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        return query(context, uri, null, null);
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return query(context, uri, null, null);
    }

    private static String query(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
