/*
 * Loads a cursor for the given query and, once a cursor has been delivered, answers content
 * changes by requerying that same cursor and delivering it again instead of starting a fresh load.
 * Loads are throttled to at most one per UPDATE_THROTTLE milliseconds.
 */
package com.cytetia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public class RequeryCursorLoader extends CursorLoader {
	public static final long UPDATE_THROTTLE = 1000L;
	private Cursor mCursor;
	public RequeryCursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.setUpdateThrottle(UPDATE_THROTTLE);
	}

	@Override
	public void deliverResult(Cursor cursor) {
		super.deliverResult(cursor);
		// Kept after the normal delivery so onContentChanged can requery it later.
		mCursor = cursor;
	}

	// Requery the delivered cursor in place instead of reloading.
	@Override
	public void onContentChanged() {
		// Before the first delivery there is no cursor to requery, so the normal reload path runs.
		if (mCursor == null) {
			super.onContentChanged();
		} else {
			mCursor.requery();
			super.deliverResult(mCursor);
		}
	}
}
