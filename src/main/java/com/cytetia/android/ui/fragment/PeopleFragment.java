/*
 * Shows a list of people loaded by one loader and keeps the list's scroll position when the
 * fragment is recreated. The loader reads the URI and projection held in public fields, which must
 * be assigned before the fragment's activity is created. When mFindFriends is set, it hides the
 * main layout and wires the find-friends buttons to UIUtils navigation. In that mode it also shows
 * a badge with the row count, refreshed both by the loader and by an observer on the adapter.
 */
package com.cytetia.android.ui.fragment;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.R;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;

/**
 * onActivityCreated reads mAdapter, mEmptyText and mFindFriends, and onCreateLoader reads mUri and
 * mProjection, so all of them must be set before the fragment reaches onActivityCreated.
 */
public class PeopleFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
		// Header buttons:
		View.OnClickListener {

	private static final String EXTRA_STATE_LISTVIEW = "state_listview";
	/**
	 * Loader id passed to initLoader; onCreateLoader ignores the id and always builds the same
	 * loader.
	 */
	private static final int LOADER = 700;

	public Uri mUri;
	public String[] mProjection;
	public CursorAdapter mAdapter;
	public CharSequence mEmptyText;
	public boolean mFindFriends;

	private Parcelable mListState;
	/**
	 * Becomes true once onScroll sees rows and is never reset; it decides whether
	 * onSaveInstanceState reads the live list or reuses the restored state.
	 */
	private boolean mListMoved = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is set before initLoader, which can hand an already loaded cursor straight
		// to onLoadFinished when the loader survived a recreation.
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(LOADER, null, this);

		getListView().setOnScrollListener(this);

		if (savedInstanceState != null) {
			mListState = savedInstanceState.getParcelable(EXTRA_STATE_LISTVIEW);
			if (mListState != null) {
				getListView().onRestoreInstanceState(mListState);
			}
		}

		View view = getView();
		TextView emptyTextView = (TextView) view.findViewById(android.R.id.empty);
		emptyTextView.setText(mEmptyText);
		
		if (mFindFriends) {
			view.findViewById(R.id.findfriends).setVisibility(View.VISIBLE);
			view.findViewById(R.id.facebook).setOnClickListener(this);
			view.findViewById(R.id.twitter).setOnClickListener(this);
			view.findViewById(R.id.address_book).setOnClickListener(this);
			view.findViewById(R.id.send_invites).setOnClickListener(this);
			view.findViewById(R.id.search_cytetia).setOnClickListener(this);
			view.findViewById(R.id.suggested).setOnClickListener(this);
			
			view.findViewById(R.id.main_layout).setVisibility(View.GONE);	

			// Later changes requery the loader's cursor in place, and the LoaderManager does not
			// pass the same cursor to onLoadFinished again, so the badge follows the adapter too.
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// Passing the adapter's own cursor back through onLoadFinished recounts the
					// badge; the changeCursor call there then gets the cursor the adapter already
					// holds and does nothing, so this does not loop.
					onLoadFinished(null, mAdapter.getCursor());
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list's own state is read only after onScroll has seen rows. Otherwise the state
		// restored earlier is saved again, so a second recreation before the data arrives keeps
		// the old position. So it is while the view is gone (the fragment on the back stack), as
		// there is no list to read.
		if (mListMoved && getView() != null) {
			mListState = getListView().onSaveInstanceState();
		}
		// A null state is stored when nothing was restored and no rows appeared; onActivityCreated
		// then skips restoring.
		outState.putParcelable(EXTRA_STATE_LISTVIEW, mListState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_people, container, false);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The null selection, selection arguments and sort order load every row under mUri in the
		// provider's default order.
		return new RequeryCursorLoader(getActivity(), mUri, mProjection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mFindFriends) {
			int count = cursor.getCount();
			TextView badgeCountView = (TextView) getView().findViewById(R.id.badge_count);
			Log.d("FF", "mFindFriends = " + Boolean.valueOf(mFindFriends).toString() + "; count = " + count + "; badgeCountView = " + badgeCountView.toString());

			// The badge shows the count only above zero, e.g. 3 rows show "3"; zero rows make it
			// INVISIBLE, which keeps its layout space.
			if (badgeCountView != null && (count > 0)) {
				badgeCountView.setText(Integer.valueOf(count).toString());
				badgeCountView.setVisibility(View.VISIBLE);
			} else {
				badgeCountView.setVisibility(View.INVISIBLE);
			}
		}

		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader's data is about to become unavailable, so the adapter lets go of its cursor.
		mAdapter.changeCursor(null);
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

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Both tags are read from the clicked row view; only a row tagged as a real user opens
		// that user's profile.
		final String urlkey = (String) v.getTag(R.id.viewtag_user_urlkey);
		final boolean isRealUser = (Boolean) v.getTag(R.id.viewtag_user_is_real);

		if (isRealUser) {
			UIUtils.goProfile(getActivity(), urlkey);
		}
	}

	@Override
	public void onClick(View view) {
		// Each button registered in onActivityCreated maps to one UIUtils screen or action; any
		// other id falls through without effect.
		switch (view.getId()) {
		case R.id.facebook:
			UIUtils.goFindFriendsFacebook(getActivity());
			break;
		case R.id.twitter:
			UIUtils.goFindFriendsSource(getActivity(), CytetiaIntent.SERVICE_TWITTER);
			break;
		case R.id.address_book:
			UIUtils.goFindFriendsAddressBook(getActivity());
			break;
		case R.id.send_invites:
			UIUtils.doSendInvites(getActivity(), getString(R.string.send_invites_chooser_title));
			break;
		case R.id.search_cytetia:
			UIUtils.goFindFriendsSearch(getActivity());
			break;
		case R.id.suggested:
			UIUtils.goFindFriendsSuggested(getActivity());
			break;
		}
	}

}
