/*
 * Maps file: URIs straight to their path, and content: URIs to the MediaStore DATA column of the
 * first row. Other schemes, a null or empty cursor, or a failed query all give null.
 * try-with-resources accepts the null cursor and skips closing it.
 */
package com.weltetor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class UriUtils {

	// 返回Uri对应的文件路径，无法得知时返回null
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
}
