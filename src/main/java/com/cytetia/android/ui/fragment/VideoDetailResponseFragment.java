package com.cytetia.android.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.ResponseAdapter;
import com.cytetia.android.ui.adapter.VideoItemAdapter;
import com.cytetia.android.util.RequeryCursorLoader;

import java.util.Set;

/**
 * Shows a video header, its responses and the current user's like state. A footer switches from
 * loading to no-comments.
 */
public class VideoDetailResponseFragment extends ScrollPreservingListFragment implements
		// Loaders:
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String EXTRA_USER_URLKEY = "user_urlkey";
	private static final String EXTRA_VIDEO_URLKEY = "video_urlkey";
	public static final int LOADER_RESPONSE = 1000;
	public static final int LOADER_RESPONSE_REFRESH = 1001;
	private static final int LOADER_VIDEO = 200;

	// Set by arguments:
	private String mUserUrlkey;
	private String mVideoUrlkey;
	private Uri mUri;
	public Set<String> mProgressUrlkeys;

	// People adapter:
	private CursorAdapter mResponseAdapter;
	private CursorAdapter mVideoAdapter;

	// Views:
	private View mVideoDetailView;
	private View mNoCommentsView;
	private View mLoadingCommentsView;
	private View mLikeButton;
	private View mYouLikeView;

	/**
	 * The video owner key is accepted but not stored, so both detail fragments can be built with
	 * the same arguments.
	 */
	public static VideoDetailResponseFragment newInstance(String userUrlkey, String VideoOwnerUrlkey, String videoUrlkey) {
		VideoDetailResponseFragment f = new VideoDetailResponseFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_USER_URLKEY, userUrlkey);
		args.putString(EXTRA_VIDEO_URLKEY, videoUrlkey);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Configure fragment args:
		mUserUrlkey = getArguments().getString(EXTRA_USER_URLKEY);
		mVideoUrlkey = getArguments().getString(EXTRA_VIDEO_URLKEY);

		mUri = ApiContract.Responses.buildVideoUri(mVideoUrlkey);

		// Adapters:
		mVideoAdapter = new VideoItemAdapter(getActivity());
		mResponseAdapter = new ResponseAdapter(getActivity());
		setListAdapter(mResponseAdapter);

		// Loaders:
		getLoaderManager().initLoader(LOADER_RESPONSE_REFRESH, null, this);
		getLoaderManager().initLoader(LOADER_VIDEO, null, this);
		getLoaderManager().initLoader(LOADER_RESPONSE, null, this);

		// Restore scroll state:
		super.restoreScroll();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_details_responses, container, false);

		ListView list = (ListView) view.findViewById(android.R.id.list);

		// Header: Video Detail
		View v = inflater.inflate(R.layout.include_video_detail, list, false);
		list.addHeaderView(v, null, false);
		mVideoDetailView = v.findViewById(R.id.video_detail);

		// Header: Like / you like
		v = inflater.inflate(R.layout.include_response_header, list, false);
		list.addHeaderView(v, null, false);
		mLikeButton = v.findViewById(R.id.like);
		mYouLikeView = v.findViewById(R.id.liked);		
		
		// Footer: No responses
		v = inflater.inflate(R.layout.include_videodetail_no_comments, list, false);
		list.addFooterView(v, null, false);
		mNoCommentsView = v.findViewById(R.id.no_comments);
		mLoadingCommentsView = v.findViewById(R.id.loading);

		// Only show the loading view initially
		mNoCommentsView.setVisibility(View.GONE);
		mLoadingCommentsView.setVisibility(View.VISIBLE);
		
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {

			// A plain CursorLoader hands over a new Cursor on a change, so the header follows the row.
			case LOADER_VIDEO: {
				return new CursorLoader(getActivity(), ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey),
						VideoItemAdapter.Query.PROJECTION, null, null, null);
			}

			case LOADER_RESPONSE: {
				return new RequeryCursorLoader(getActivity(), mUri, ResponseAdapter.Query.PROJECTION, null, null, null);
			}

			// A null projection asks for all columns. Only getCount is read.
			case LOADER_RESPONSE_REFRESH: {
				return new RequeryCursorLoader(getActivity(), ApiContract.Responses.buildVideoUriRefresh(mVideoUrlkey),null, null, null, null);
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
						mVideoAdapter.bindView(mVideoDetailView, getActivity(), cursor);
					}
					cursor.moveToPosition(-1);
				}
				break;

			}

			case LOADER_RESPONSE: {
				updateYouLike(cursor);
				break;
			}

			case LOADER_RESPONSE_REFRESH: {
				updateFirstCommentBubble(cursor);
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_RESPONSE: {
			 mResponseAdapter.changeCursor(null);
			break;
		}
		}
	}

	/**
	 * Works on the re-fetched responses data and determines
	 * if there are no comments.
	 */
	public void updateFirstCommentBubble(Cursor cursor) {
		// Hide this timely loading view
		mLoadingCommentsView.setVisibility(View.GONE);

		// If there are no comments, show the no comment bubble
		boolean noResponses = (cursor.getCount() == 0);
		// An empty refresh result shows the no-comments footer. Any rows hide it.
		mNoCommentsView.setVisibility(noResponses ? View.VISIBLE : View.GONE);
		Log.d("LIKE", String.format("updateFirstCommentBubble() called; noResponses = %d", noResponses ? 1 : 0));
	}
	
	/**
	 * Works on the full responses dataset: updates the responses adapter and
	 * shows whether the current user likes the video.
	 */
	public void updateYouLike(Cursor cursor) {
		// Update the responses adapter:
		mResponseAdapter.changeCursor(cursor);
		boolean youLike = false;
		
		// Find if the current user like is in the list -- if it is, then update the "you like" field at 
		// the top of the screen, and hide the "soft like" button at the top too
		if (cursor.moveToFirst()) {
			do {
				// The indexes follow ResponseAdapter.Query.PROJECTION, so reordering it changes
				// what is read. mUserUrlkey is dereferenced for each row and must be non-null
				// whenever responses exist.
				String userUrlkey = cursor.getString(ResponseAdapter.Query.RESPONSE_USER_URLKEY);
				// A null in column 2 marks the row as a like.
				boolean isLike = cursor.getString(ResponseAdapter.Query.RESPONSE_MESSAGE) == null;

				if (mUserUrlkey.equals(userUrlkey) && isLike) {
					youLike = true;
					break;
				}
			} while (cursor.moveToNext());
			// Any response rows hide the no-comments footer, whatever the refresh loader reported.
			// The loop leaves the cursor on a row, so it is moved back before the first row for
			// the adapter.
			mNoCommentsView.setVisibility(View.GONE);
		} 
		Log.d("LIKE", String.format("updateYouLike called; youLike = %d", youLike ? 1 : 0));
	
		// Reset the cursor position for the adapter
		cursor.moveToPosition(-1);
		
		// Update the buttons
		mLikeButton.setVisibility(youLike ? View.GONE : View.VISIBLE);
		// Exactly one of the like button and the you-like view is visible.
		mYouLikeView.setVisibility(youLike ? View.VISIBLE : View.GONE);
	}
	
}
