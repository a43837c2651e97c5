package com.cytetia.android.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.widget.AbsListView;

/**
 * Keeps the list scroll position across recreation. The state is restored only when a subclass
 * calls restoreScroll, which it should do after setting its adapter and starting its loaders.
 */
public class ScrollPreservingListFragment extends ListFragment implements AbsListView.OnScrollListener, Handler.Callback {

	private static final int MSG_RESTORE_STATE = 5300;
	protected static final String EXTRA_STATE_LISTVIEW = "state_listview";

	private Handler mHandler;
	private boolean mListMoved = false;
	private Parcelable mListState;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnScrollListener(this);

		if (savedInstanceState != null) {
			mListState = savedInstanceState.getParcelable(EXTRA_STATE_LISTVIEW);
		}

		// The Handler exists only after this method runs, so restoreScroll must not be called
		// earlier.
		mHandler = new Handler(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Same rule as the list state handling in PeopleFragment: until rows have appeared, the
		// earlier saved state is saved again. So it is while the view is gone (the fragment on the
		// back stack), as there is no list to read.
		if (mListMoved && getView() != null) {
			mListState = getListView().onSaveInstanceState();
		}
		outState.putParcelable(EXTRA_STATE_LISTVIEW, mListState);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only note if the list view has been touched yet, to avoid
		// overriding our restored instance state.  
		if (totalItemCount != 0) {
			mListMoved = true;
		}
	}

	public void onScrollStateChanged(AbsListView gridView, int scrollState) {
	}

	protected void restoreScroll() {
		// Posting defers the restore until the current main-thread work, such as the subclass's
		// setup, has finished.
		mHandler.sendEmptyMessage(MSG_RESTORE_STATE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_RESTORE_STATE:
			if (mListState != null) {
				getListView().onRestoreInstanceState(mListState);
				// Cleared so that a later restoreScroll does not jump back to the old position.
				mListState = null;
			}

			return true;
		}
		return false;
	}

}
