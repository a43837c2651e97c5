/*
 * Shows one video's details in a fixed list header and the people tagged in it as list rows, each
 * fed by its own loader keyed on the video urlkey from the arguments. When the viewing user owns
 * the video, a selectable tag-more header stays, its text chosen by the tagged count. A row's tag
 * button starts an asynchronous delete of that tag, and the actor's urlkey sits in a set shared
 * with the people adapter until the delete completes. The start and, while attached, the end of a
 * delete both notify the video's actors URI. Scroll position is restored through the superclass's
 * handler after setup.
 */
package com.cytetia.android.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.TaggedPeopleAdapter;
import com.cytetia.android.ui.adapter.VideoItemAdapter;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;

import java.util.HashSet;
import java.util.Set;

public class VideoDetailActorFragment extends ScrollPreservingListFragment implements
		// Loaders:
		LoaderManager.LoaderCallbacks<Cursor>,

		// Each button:
		View.OnClickListener,

		// Tag button:
		NotifyingAsyncQueryHandler.AsyncQueryListener {

	/**
	 * Argument keys written by newInstance and read back in onActivityCreated; the arguments
	 * bundle survives fragment recreation.
	 */
	private static final String EXTRA_USER_URLKEY = "user_urlkey";
	private static final String EXTRA_VIDEO_OWNER_URLKEY = "video_owner_urlkey";
	private static final String EXTRA_VIDEO_URLKEY = "video_urlkey";

	private static final int LOADER_ACTOR = 900;
	private static final int LOADER_VIDEO = 200;

	/**
	 * Token given to startDelete and matched in onDeleteComplete to tell the tag delete apart.
	 */
	private static final int DELETE_TOKEN_TAG = 100;

	// Set by arguments:
	private String mUserUrlkey, mVideoOwnerUrlkey, mVideoUrlkey;
	private Uri mUri;
	/**
	 * The same set instance is handed to TaggedPeopleAdapter, so adding or removing a urlkey here
	 * changes what the adapter sees; being a set, repeated clicks on one actor add it only once.
	 */
	private Set<String> mProgressUrlkeys;

	// The query handler:
	private NotifyingAsyncQueryHandler mQueryHandler;

	// People adapter:
	private CursorAdapter mVideoAdapter;
	private CursorAdapter mActorAdapter;

	// Views:
	private View mVideoDetailView;
	private TextView mTagMoreTextView;
	private View mTagMoreContainer;
	
	public static VideoDetailActorFragment newInstance(String userUrlkey, String VideoOwnerUrlkey, String videoUrlkey) {
		VideoDetailActorFragment f = new VideoDetailActorFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_USER_URLKEY, userUrlkey);
		args.putString(EXTRA_VIDEO_OWNER_URLKEY,VideoOwnerUrlkey);
		args.putString(EXTRA_VIDEO_URLKEY, videoUrlkey);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Configure fragment args:
		mUserUrlkey = getArguments().getString(EXTRA_USER_URLKEY);
		mVideoOwnerUrlkey = getArguments().getString(EXTRA_VIDEO_OWNER_URLKEY);
		mVideoUrlkey = getArguments().getString(EXTRA_VIDEO_URLKEY);
		mUri = ApiContract.PublicUsers.buildVideoActorsUri(mVideoUrlkey);

		mProgressUrlkeys = new HashSet<String>();

		// Adapters:
		mVideoAdapter = new VideoItemAdapter(getActivity());
		mActorAdapter = new TaggedPeopleAdapter(getActivity(),this,mVideoOwnerUrlkey,mUserUrlkey,mProgressUrlkeys);
		// mVideoAdapter is never attached to the list; it only binds the video row into the header
		// view.
		setListAdapter(mActorAdapter);

		// Query handler:
		mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);

		// Loaders:
		getLoaderManager().initLoader(LOADER_VIDEO, null, this);
		getLoaderManager().initLoader(LOADER_ACTOR, null, this);
		
		// The tag-more header stays only when the viewer owns the video; e.g. user "a" viewing
		// owner "b"'s video, or a null user urlkey, removes it.
		if (mUserUrlkey==null || !mUserUrlkey.equals(mVideoOwnerUrlkey)) {
			getListView().removeHeaderView(mTagMoreContainer);
		}

		// Restore scroll state:
		super.restoreScroll();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_details_people, container, false);

		ListView list = (ListView) view.findViewById(android.R.id.list);

		// Topmost header: Video
		View v = inflater.inflate(R.layout.include_video_detail, list, false);
		// Headers added with isSelectable false cannot be clicked; the tag-more header below is
		// added selectable, so its clicks reach onListItemClick.
		list.addHeaderView(v, null, false);
		// The inner view, not the inflated root, is what VideoItemAdapter binds the video row
		// into.
		mVideoDetailView = v.findViewById(R.id.video_detail);

		// Next header: Icon + title
		v = inflater.inflate(R.layout.include_videodetail_people_header, list, false);
		list.addHeaderView(v, null, false);

		// Next header: Tag more people button
		v = inflater.inflate(R.layout.include_videodetail_tag_more, list, false);		
		list.addHeaderView(v, null, true);
		mTagMoreTextView = (TextView)v.findViewById(R.id.tag_more);
		mTagMoreContainer = v;		
		
		return view;
	}

	/** {@inheritDoc} */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tag:

			final String actorUrlkey = (String)view.getTag(R.id.viewtag_user_urlkey);
			// The tag button carries the actor's urlkey, and the delete URI names that actor under
			// this video.
			final Uri tagUri = ApiContract.PublicUsers.buildVideoActorUri(mVideoUrlkey,actorUrlkey);

			// Remove the tag of this actor from the video
			mQueryHandler.startDelete(DELETE_TOKEN_TAG, actorUrlkey, tagUri, null, null);

			// Update the UI:
			mProgressUrlkeys.add(actorUrlkey);			
			// Adding the urlkey before notifying means observers of the actors URI refresh while
			// the actor is already marked in progress.
			getActivity().getContentResolver().notifyChange(ApiContract.PublicUsers.buildVideoActorsUri(mVideoUrlkey), null);
			break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final String urlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
		// The tag-more header row carries no user tags, and is no real user.
		final boolean isRealUser = Boolean.TRUE.equals(v.getTag(R.id.viewtag_user_is_real));

		if (isRealUser) {
			UIUtils.goProfile(getActivity(),urlkey);
		}
	}

	/** {@inheritDoc} */
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
	}

	/** {@inheritDoc} */
	public void onUpdateComplete(int token, Object cookie, int result) {
	}

	/** {@inheritDoc} */
	public void onInsertComplete(int token, Object cookie, Uri uri) {
	}

	/** {@inheritDoc} */
	public void onDeleteComplete(int token, Object cookie, int result) {
		switch (token) {
		case DELETE_TOKEN_TAG: {
			final String actorUrlkey = (String)cookie;
			// The urlkey leaves the set whatever the delete result, including zero rows deleted.
			mProgressUrlkeys.remove(actorUrlkey);
			// A fragment detached while the delete ran has no rows left to redraw.
			if (getActivity() != null) {
				getActivity().getContentResolver().notifyChange(ApiContract.PublicUsers.buildVideoActorsUri(mVideoUrlkey), null);
			}
			break;
		}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {

			case LOADER_VIDEO: {
				return new RequeryCursorLoader(getActivity(), ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey),
						VideoItemAdapter.Query.PROJECTION, null, null, null);
			}

			case LOADER_ACTOR: {
				return new RequeryCursorLoader(getActivity(), mUri, TaggedPeopleAdapter.Query.PROJECTION, null, null, null);
			}

		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_VIDEO: {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only the first row is bound; an empty cursor leaves the header as it was.
					mVideoAdapter.bindView(mVideoDetailView, getActivity(), cursor);
				}
				// Resetting to before the first row puts the cursor where a fresh cursor starts,
				// for any later reader.
				cursor.moveToPosition(-1);
			}
			break;
		}
		case LOADER_ACTOR: {
			mActorAdapter.changeCursor(cursor);
			if (mTagMoreTextView!=null) {
				int taggedCount = cursor.getCount();
				// The count picks between only two texts, e.g. 0 tags show the zero text and 4
				// tags show the other text.
				if (taggedCount==0) {
					mTagMoreTextView.setText(R.string.video_detail_tag_people_zero);
				}
				else {
					mTagMoreTextView.setText(R.string.video_detail_tag_people_other);
				}
			}			
			break;
		}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_ACTOR: {
			// Only the actor adapter holds a loader cursor; the video cursor is only passed to
			// bindView and never set on an adapter.
			mActorAdapter.changeCursor(null);
			break;
		}
		}
	}

}
