package com.cytetia.android.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * AsyncQueryHandler that hands every completed operation to an AsyncQueryListener, on the thread
 * that created the handler. The short forms use token 0, a null cookie, no selection and no sort
 * order.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
	/**
	 * Receives the results of the operations started through a NotifyingAsyncQueryHandler. A
	 * query cursor given to the listener belongs to it and must be closed by it.
	 */
	public interface AsyncQueryListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);
		void onInsertComplete(int token, Object cookie, Uri uri);
		void onUpdateComplete(int token, Object cookie, int result);
		void onDeleteComplete(int token, Object cookie, int result);
	}

	/**
	 * Listener that outlives an activity instance (for example kept through
	 * getLastNonConfigurationInstance). Callbacks go to the listener set last; while it is null
	 * they are dropped, and a dropped query cursor is closed.
	 */
	public static class PersistentAsyncQueryListener implements AsyncQueryListener {
		private AsyncQueryListener mListener;

		public PersistentAsyncQueryListener() {
		}

		public void setListener(AsyncQueryListener listener) {
			mListener = listener;
		}

		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final AsyncQueryListener listener = mListener;
			if (listener != null) {
				listener.onQueryComplete(token, cookie, cursor);
			} else if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		public void onInsertComplete(int token, Object cookie, Uri uri) {
			final AsyncQueryListener listener = mListener;
			if (listener != null) {
				listener.onInsertComplete(token, cookie, uri);
			}
		}

		@Override
		public void onUpdateComplete(int token, Object cookie, int result) {
			final AsyncQueryListener listener = mListener;
			if (listener != null) {
				listener.onUpdateComplete(token, cookie, result);
			}
		}

		@Override
		public void onDeleteComplete(int token, Object cookie, int result) {
			final AsyncQueryListener listener = mListener;
			if (listener != null) {
				listener.onDeleteComplete(token, cookie, result);
			}
		}
	}

	private final AsyncQueryListener mListener;

	/**
	 * @param listener Receives the results; may be null when the caller does not need them.
	 */
	public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
		super(resolver);
		mListener = listener;
	}

	public void startQuery(Uri uri, String[] projection) {
		startQuery(0, null, uri, projection, null, null, null);
	}

	public void startQuery(int token, Uri uri, String[] projection) {
		startQuery(token, null, uri, projection, null, null, null);
	}

	public void startInsert(Uri uri, ContentValues initialValues) {
		startInsert(0, null, uri, initialValues);
	}

	public void startUpdate(Uri uri, ContentValues values) {
		startUpdate(0, null, uri, values, null, null);
	}

	public void startDelete(Uri uri) {
		startDelete(0, null, uri, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (mListener != null) {
			mListener.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			// Nobody takes ownership of the cursor.
			cursor.close();
		}
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		if (mListener != null) {
			mListener.onInsertComplete(token, cookie, uri);
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		if (mListener != null) {
			mListener.onUpdateComplete(token, cookie, result);
		}
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		if (mListener != null) {
			mListener.onDeleteComplete(token, cookie, result);
		}
	}
}
