package com.cytetia.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.cytetia.android.provider.ApiContract;

import org.apache.commons.lang.StringUtils;

 public class MiscUtils {
	 /**
	  * Needs an _ID column; otherwise getColumnIndexOrThrow throws IllegalArgumentException. The
	  * cursor is moved and left past the last row, and each cell is logged with its row's _ID as
	  * PK.
	  */
	 public static void dumpCursorToLog(Cursor c, String tag) {
		 if (tag == null) {
			 tag = "";
		 }
		/* This is a debugging utility function for dumping a cursor's contents
		 * to the log. It can be temporarily dropped in almost anywhere for
		 * debugging purposes.
		 */
		final int cols = c.getColumnCount();
		final String[] names = c.getColumnNames();
		final int idcol = c.getColumnIndexOrThrow(BaseColumns._ID);
		Log.d("DUMP", String.format("%s columns: %s", tag, StringUtils.join(names, "; ")));
		if (c.moveToFirst()) {
			do {
				final int pk = c.getInt(idcol);
				for (int i = 0; i < cols; ++i) {
					Log.d("DUMP", String.format("%s PK %d column %s value %s", tag, pk, names[i], c.getString(i)));
				}
			} while (c.moveToNext());
	    }
	 }
	 
	 public static void deleteUploadVideo(Context context, final String fileTag) {
		 // deletes the rows of the current user's videoupload table whose phone tag matches fileTag
		 final ContentResolver cr = context.getContentResolver();
		 String urlkey = Prefs.getUserUrlkey(context);

		 String selection = "videoupload_phone_tag=?";
		 // fileTag is bound as a selection argument, not spliced into the SQL text.
		 String [] selectionArgs =  new String[] { fileTag };
		 int rowsDeleted = cr.delete(ApiContract.VideoUpload.buildUserUploadUri(urlkey), selection, selectionArgs);
		 // Logs how many rows the delete removed; zero means no row matched the tag.
		 Log.d("UNRV", String.format("deleteUploadVideo just deleted %d rows", rowsDeleted));
	 }
	 
}
