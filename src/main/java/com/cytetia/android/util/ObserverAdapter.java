package com.cytetia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Message-driven CursorAdapter.
 * This CursorAdapter waits for its cursor to go dirty, dispatches a message to the
 * given Looper, requeries the cursor there, and then informs the registered CursorObserver.
 */
public class ObserverAdapter extends CursorAdapter implements Handler.Callback {
	/**
	 * An interface instance objects can implement to listen into events from an ObserverAdapter.
	 * In essence, this is a callback.
	 */
	public interface CursorObserver {
		/**
		 * This is what any external "CursorObserver" needs to implement to receive the regenerated cursor.
		 * @param token The token passed into the ObserverAdapter constructor
		 * @param cookie The cookie passed into the ObserverAdapter constructor
		 * @param dataCursor The current cursor of the ObserverAdapter
		 */
		void onChanged(int token, Object cookie, Cursor dataCursor);
	}

	private static final int MSG_CONTENT_CHANGED = 200;

	private final Handler mHandler;
	private final DataSetObserver mInternalObserver;

	/**
	 * Public constructor
	 */
	public ObserverAdapter(Context context, CursorObserver observer, Looper looper) {
		this(context, observer, looper, -1, null);
	}

	/**
	 * Public constructor
	 */
	public ObserverAdapter(Context context, CursorObserver observer, Looper looper, int token) {
		this(context, observer, looper, token, null);
	}

	/**
	 * Public constructor.
	 * @param context A non-null context.
	 * @param observer Refer to CursorObserver.
	 * @param looper The Looper object onto which the requery is dispatched.  If this non-null
	 * parameter is a Looper tied to the main thread, then the final onChanged() callback will run in the main thread.
	 * @param token An arbitrary integer that will be passed on to CursorObserver.
	 * @param cookie An arbitrary object that will be passed on to CursorObserver.
	 */
	public ObserverAdapter(Context context, CursorObserver observer, Looper looper, int token, Object cookie) {
		// Starts without a cursor, so getCursor() may be null until one is swapped in, and
		// CursorObserver can then receive null.
		super(context, null);
		// Only the observer is required. Token and cookie are passed through as given, so the
		// shorter constructors deliver -1 and null.
		if (observer == null) {
			throw new IllegalArgumentException();
		}
		mInternalObserver = buildObserver(this, observer, token, cookie);
		// Every requery is posted to this looper's thread, not run on the thread that noticed the
		// change.
		mHandler = new Handler(looper, this);
	}

	/**
	 * Begin listening on this CursorAdapter for updates.
	 */
	public void registerObserver() {
		// CursorAdapter notifies its data set observers after a successful requery, so the
		// CursorObserver only fires once this is registered.
		this.registerDataSetObserver(mInternalObserver);
	}

	/**
	 * Stop listening on this CursorAdapter for updates.
	 */
	public void unregisterObserver() {
		this.unregisterDataSetObserver(mInternalObserver);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// No row views are built. The adapter serves only to watch its cursor and forward changes.
		return null;
	}
	
	/**
	 * The handler function.  Should not be invoked publicly.
	 * Happens when the cursor is dirty.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_CONTENT_CHANGED:
				Cursor cursor = getCursor();
				// An absent or closed cursor is skipped, so no CursorObserver callback follows.
				if (cursor != null && !cursor.isClosed()) {
					cursor.requery();
				}
				return true;
		}
		
		// Only MSG_CONTENT_CHANGED is ever sent by this class, so any other code is a misuse.
		throw new IllegalArgumentException(String.format("bad message (%d)", msg.what));
	}
	
	@Override
	public void onContentChanged() {
		// Replaces CursorAdapter's inline requery with a posted message. Each change posts its own
		// message, so several changes before the looper runs cause several requeries.
		mHandler.sendEmptyMessage(MSG_CONTENT_CHANGED);
	}
	

	/**
	 * Builds an instance of the inner DataSetObserver class.
	 * @param adapter The adapter whose cursor is passed on to CursorObserver
	 * @param observer The CursorObserver to notify
	 * @param token Passed on to CursorObserver
	 * @param cookie Passed on to CursorObserver
	 * @return A DataSetObserver that forwards onChanged() to the CursorObserver.
	 */
	public static DataSetObserver buildObserver(final CursorAdapter adapter, final CursorObserver observer, final int token, final Object cookie) {
		return new DataSetObserver() {
			@Override
			public void onChanged() {
				// The cursor is read when the notification arrives, so the observer always gets
				// the adapter's current cursor.
				observer.onChanged(token, cookie, adapter.getCursor());
			}
		};
	}
	
}
