/*
 * Shows a list of videos with a footer that switches between list end, a loading spinner and a
 * load-more button. It can load in two ways. With a base URI in the arguments, a cursor loader
 * reads the provider, and each further page restarts that loader with a limit and the last sortkey
 * seen. Without one, fetch and loadPage call ListApi for the url path, add each page to mRows, and
 * rebuild a MatrixCursor from all rows. Both ways end in showVideos, which swaps the adapter's
 * cursor, records the last sortkey and decides whether scrolling may load more. An optional header
 * lists uploads still in progress, fed by a second loader and refreshed by progress broadcasts
 * while the fragment is resumed.
 */
package com.cytetia.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.cytetia.android.R;
import com.cytetia.android.api.ListApi;
import com.cytetia.android.api.response.object.PublicVideo;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.VideoListAdapter;
import com.cytetia.android.ui.adapter.VideoUploadAdapter;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.VideoCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A video list. Made with newInstance, it reads the provider at a base URI; made with the
 * constructor (the newer screens), it reads the API path set with setUrl, page by page.
 */

public class VideoListFragment extends ListFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /** Extras that can be passed at construction */
    private static final String EXTRA_BASE_URI = "base_uri";
    /**
     * Read in onCreateView; setOwnProfile can also set the flag when there are no arguments.
     */
    private static final String EXTRA_SHOW_UPLOADS = "show_uploads";

    /** Internal-only extras used to track internal state */
    private static final String EXTRA_LOAD_VIDEO_URI = "load_video_uri";

    /**
     * The footer child the list state asks for; a forced spinner can hide it without losing it.
     */
    private int mDesiredLoadingChild;
    private boolean mForcedLoadingSpinner = false;
    /**
     * True while a page is being fetched; this stops both the load-more click and the scroll
     * trigger from starting a second fetch.
     */
    private boolean mLoading;
    /**
     * Auto-loading on scroll stays allowed only after a successful load that was not at the end of
     * the list.
     */
    private boolean mAllowAutoLoad;
    private boolean mShowUploads;

    /** Base URI for videos list to load */
    private Uri mUri;
    private ViewAnimator mLoadingAnimator;
    private LinearLayout mUploadingContainer;

    private CursorAdapter mVideoAdapter;
    private VideoUploadAdapter mUploadAdapter;

    /** For ending the list after loading sequentially **/
    private static final String SORTKEY_MAX = "9999-12-31T23:59:59Z";
    /**
     * Starts at the maximum sortkey. It is reset to this value whenever a load returns no rows,
     * and otherwise holds the sortkey of the last row shown.
     */
    private String mLastSortkey = SORTKEY_MAX;
    /** For updating upload progress */
    private UploadProgressReceiver mUploadProgressReceiver;

    /** Switch ViewAnimator child views */
    private static final int SWITCHER_LIST_END = 0;
    private static final int SWITCHER_LOADING = 1;
    private static final int SWITCHER_LOAD_MORE = 2;

    /** Loader IDs */
    private static final int LOADER_VIDEOS = 700;
    private static final int LOADER_UPLOADS = 701;

    /** Constants for loading control */
    private static final int MINIMUM_REMAINING_ITEMS = 3;
    public  static final int VIDEO_COUNT_INITIAL = 10;
    private static final int VIDEO_COUNT_ADDITIONAL = 10;

    /** The API path's videos per page, and those loaded so far, as VideoListAdapter's rows. */
    private int mPageSize = VIDEO_COUNT_INITIAL;
    /**
     * Every row loaded from the API path so far, in the column order of
     * VideoListAdapter.Query.PROJECTION; each page's cursor is rebuilt from all of them.
     */
    private final ArrayList<Object[]> mRows = new ArrayList<Object[]>();

    /**
     * Create a video list for the given base URI, optionally showing uploads in progress.
     */
    public static VideoListFragment newInstance(Uri uri, boolean showUploads) {
        final VideoListFragment f = new VideoListFragment();

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_BASE_URI, uri);
        args.putBoolean(EXTRA_SHOW_UPLOADS, showUploads);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        if (getArguments() != null) {
            // With no base URI, nothing is loaded here and the provider branches are skipped.
            mUri = getArguments().getParcelable(EXTRA_BASE_URI);
        }

        // Clicks on the rows go to the hosting activity when it is a View.OnClickListener, else
        // to this fragment.
        final View.OnClickListener listener = getActivity() instanceof View.OnClickListener
                ? (View.OnClickListener) getActivity() : this;
        mVideoAdapter = new VideoListAdapter(getActivity(), listener);
        mAllowAutoLoad = true;
        // The header and footer were already added in onCreateView, before this adapter is set,
        // since older ListView versions accept headers only before setAdapter.
        setListAdapter(mVideoAdapter);

        if (mUri != null) {
            loadInitialVideos();
        }
        if (mShowUploads) {
            mUploadAdapter = new VideoUploadAdapter(getActivity(), listener);
            // This is the only place the uploads loader starts, and only when mShowUploads is set,
            // so mUploadingContainer exists whenever its results arrive.
            getLoaderManager().initLoader(LOADER_UPLOADS, null, this);
        }
    }

    // Listen for loading button clicks
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_more:
                // A click while a load is running is ignored, so only one page is fetched at a
                // time.
                if (!mLoading)
                    loadMoreVideos(VIDEO_COUNT_ADDITIONAL);
                break;
            case R.id.play:
                // The video and user urlkeys come from the tags on the clicked view.
                UIUtils.playVideo(getActivity(), (String) v.getTag(R.id.viewtag_video_urlkey),
                        (String) v.getTag(R.id.viewtag_user_urlkey));
                break;
            case R.id.share_container:
                UIUtils.shareVideo(getActivity(), (String) v.getTag(R.id.viewtag_video_urlkey),
                        (String) v.getTag(R.id.viewtag_user_urlkey));
                break;
            case R.id.likecomment_count_container:
                UIUtils.commentVideo(getActivity(), (String) v.getTag(R.id.viewtag_video_urlkey),
                        (String) v.getTag(R.id.viewtag_user_urlkey));
                break;
            case R.id.tagged_count_container:
                UIUtils.viewTaggedVideo(getActivity(), (String) v.getTag(R.id.viewtag_video_urlkey),
                        (String) v.getTag(R.id.viewtag_user_urlkey));
                break;
        }

    }

    /** {@inheritDoc} */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);

        final ListView list = (ListView) view.findViewById(android.R.id.list);

        if (getArguments() != null) {
            // Read here rather than in onActivityCreated, because the header must be inflated in
            // this method.
            mShowUploads = getArguments().getBoolean(EXTRA_SHOW_UPLOADS);
        }
        if (mShowUploads) {
            final View headerView = inflater.inflate(
                    R.layout.include_videolist_uploading_container, list, false);
            mUploadingContainer = (LinearLayout) headerView.findViewById(R.id.uploading_container);
            list.addHeaderView(headerView, null, false);
        }

        View footerView = inflater.inflate(R.layout.include_videolist_footer, list, false);
        list.addFooterView(footerView, null, false);

        // ViewAnimator that switches between list end, loading spinner and load-more button.
        mLoadingAnimator = (ViewAnimator) footerView.findViewById(R.id.switcher);

        footerView.findViewById(R.id.load_more).setOnClickListener(this);

        // Make sure loading ids line up.
        if (mLoadingAnimator.getChildAt(SWITCHER_LIST_END).getId() != R.id.list_end) {
            throw new IllegalStateException("bad setup in loading animator");
        }
        if (mLoadingAnimator.getChildAt(SWITCHER_LOADING).getId() != R.id.loading) {
            throw new IllegalStateException("bad setup in loading animator");
        }
        if (mLoadingAnimator.getChildAt(SWITCHER_LOAD_MORE).getId() != R.id.load_more) {
            throw new IllegalStateException("bad setup in loading animator");
        }
        // The footer starts in the list-end state until a load begins.
        setLoadingChild(SWITCHER_LIST_END, false);

        return view;
    }

    public void forceLoadingSpinner(boolean forceLoading) {
        mForcedLoadingSpinner = forceLoading;
        // Before the view is created there is no animator; the flag is still kept and takes effect
        // in the next setLoadingChild.
        if (mLoadingAnimator != null)
            mLoadingAnimator.setDisplayedChild(mForcedLoadingSpinner ? SWITCHER_LOADING : mDesiredLoadingChild);
    }

    private void setLoadingChild(int childNum, boolean loading) {
        mDesiredLoadingChild = childNum;
        mLoading = loading;
        // Needs mLoadingAnimator, so this is only called once onCreateView has run.
        mLoadingAnimator.setDisplayedChild(mForcedLoadingSpinner ? SWITCHER_LOADING : mDesiredLoadingChild);
    }

    private void loadInitialVideos() {
        final Uri videosUri = ApiContract.PublicVideos.setLimit(mUri, VIDEO_COUNT_INITIAL);
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOAD_VIDEO_URI, videosUri);
        // initLoader reuses an existing loader with this id, so a recreated fragment gets the
        // earlier result back instead of querying again.
        getLoaderManager().initLoader(LOADER_VIDEOS, args, this);
        setLoadingChild(SWITCHER_LOADING, true);
    }

    private void loadMoreVideos(int num) {
        // On the API path, num is not used; the page size is mPageSize, and the next page starts
        // after the last sortkey seen.
        if (mUri == null) {
            loadPage(mLastSortkey);
            return;
        }
        final Uri videosUri = ApiContract.PublicVideos.setSortkeyAfter(
          ApiContract.PublicVideos.setLimit(mUri, num),mLastSortkey);
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOAD_VIDEO_URI, videosUri);
        // restartLoader drops the previous loader, so the new limit and sortkey-after arguments
        // take effect.
        getLoaderManager().restartLoader(LOADER_VIDEOS, args, this);
        setLoadingChild(SWITCHER_LOADING, true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * Watch as view scrolls to determine when to load more videos.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // For example, with 20 items, the first visible at 12 and 5 visible, 20 - (12 + 5) = 3
        // remain; 3 is within MINIMUM_REMAINING_ITEMS, so another page loads if nothing else
        // blocks it.
        final int remainingItems = totalItemCount - (firstVisibleItem + visibleItemCount);
        // The zero check keeps an empty list from loading on its first scroll callback, and a null
        // last sortkey stops further loading.
        if ((totalItemCount != 0)
            && (remainingItems <= MINIMUM_REMAINING_ITEMS)
            && !mLoading
            && mAllowAutoLoad
            && (mLastSortkey != null))
            loadMoreVideos(VIDEO_COUNT_ADDITIONAL);
    }

    /** {@inheritDoc} */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_VIDEOS: {
                if (args == null) {
                    // The videos loader needs the URI stored under EXTRA_LOAD_VIDEO_URI in its
                    // arguments, so a missing bundle fails at once.
                    throw new NullPointerException("Loader requires arguments");
                }
                final Uri videosUri = args.getParcelable(EXTRA_LOAD_VIDEO_URI);
                loader = new RequeryCursorLoader(getActivity(), videosUri,
                        VideoListAdapter.Query.PROJECTION, null, null, null);
                break;
            }
            case LOADER_UPLOADS: {
                final Uri uploadsUri = ApiContract.VideoUpload
                        .buildUserUploadUri(Prefs.getUserUrlkey(getActivity()));
                // Only uploads whose videoupload_file_released column equals 1 are listed.
                loader = new CursorLoader(getActivity(), uploadsUri,
                        VideoUploadAdapter.Query.PROJECTION, "videoupload_file_released=?", new String[] { "1" }, null);
                break;
            }
        }
        return loader;
    }

    /** {@inheritDoc} */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_VIDEOS: {
                showVideos(data);
                break;
            }
            case LOADER_UPLOADS: {
                // The header is rebuilt from scratch for every result, one new view per upload
                // row.
                mUploadingContainer.removeAllViews();
                if (data.moveToFirst()) {
                    do {
                        final View view = mUploadAdapter.newView(getActivity(), data, mUploadingContainer);
                        mUploadAdapter.bindView(view, getActivity(), data);
                        mUploadingContainer.addView(view);
                    } while (data.moveToNext());
                }
                break;
            }
        }
    }

    private void showVideos(Cursor data) {
        // On failure the footer offers the load-more button for a manual retry and auto-load stays
        // off; on success it shows list end, and auto-load is allowed unless the cursor is at the
        // end of the list.
        boolean success = VideoCursor.loadedSuccessfully(data);
        boolean atEndOfList = VideoCursor.atEndOfList(data);
        mAllowAutoLoad = success && !atEndOfList;
        setLoadingChild(success ? SWITCHER_LIST_END : SWITCHER_LOAD_MORE, false);
        mVideoAdapter.changeCursor(data);
        // Column 11 holds the video sortkey
        if (data.moveToLast())
            mLastSortkey = data.getString(VideoListAdapter.Query.VIDEO_SORTKEY);
        else
            mLastSortkey = SORTKEY_MAX;
        // Called after the new cursor is set, so the saved scroll position applies to the updated
        // rows.
        super.restoreScroll();
    }

    public void setPageSize(int pageSize) {
        // Used on the API path as the number of videos asked for in each page.
        mPageSize = pageSize;
    }

    /**
     * The signed-in user's own videos show the uploads under way above them.
     */
    public void setOwnProfile(boolean ownProfile) {
        mShowUploads = ownProfile;
    }

    /** The first page of the API path's videos. */
    @Override
    protected void fetch() {
        // Clears the rows first, so a new fetch starts the list over instead of adding to the old
        // rows.
        mRows.clear();
        loadPage(null);
    }

    /**
     * Adds the page after the sortkey after (null for the first) to the rows shown.
     */
    private void loadPage(final String after) {
        // The path is captured so a response can be checked against the url that is current when
        // it arrives.
        final String path = url;
        if (path == null) {
            // With no path, an empty cursor marked successful with zero videos is shown, which
            // leaves the footer at list end.
            showVideos(new VideoCursor(new MatrixCursor(VideoListAdapter.Query.PROJECTION), true, 0));
            return;
        }
        setLoadingChild(SWITCHER_LOADING, true);
        ListApi.videos(path, mPageSize, after, new ListApi.Callback<PublicVideo>() {
            public void done(List<PublicVideo> videos) {
                // A response for an outdated path, or one arriving after the view is gone, is
                // dropped without changing the rows.
                if (!path.equals(url) || getView() == null) {
                    return;
                }
                if (videos != null) {
                    for (PublicVideo v : videos) {
                        // The first column is the row's index in mRows. The next values follow the
                        // projection's column order, ending with the sortkey and a 0.
                        mRows.add(new Object[] { mRows.size(), v.urlkey, v.title, v.length,
                                v.user.first_name + " " + v.user.last_name, v.started_at, v.user.picture_url,
                                v.actors.size(), v.comments_count, v.likes_count, v.user.urlkey, v.sortkey, 0 });
                    }
                }
                final MatrixCursor rows = new MatrixCursor(VideoListAdapter.Query.PROJECTION);
                for (Object[] row : mRows) {
                    rows.addRow(row);
                }
                // The cursor passes on whether the call returned a list at all and how many videos
                // this page added; a null list counts as a failed load with zero videos.
                showVideos(new VideoCursor(rows, videos != null, videos != null ? videos.size() : 0));
            }
        });
    }

    /** {@inheritDoc} */
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_VIDEOS: {
                // Takes the cursor out of the adapter when the provider loader is reset, so the
                // list stops using it.
                mVideoAdapter.changeCursor(null);
                break;
            }
        }
    }

    /**
     * {@link BroadcastReceiver} that listens for upload progress updates
     * and passes them to the upload adapter to display status.
     */
    private class UploadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String phone_tag = intent.getStringExtra("com.cytetia.android.intent.extra.PHONE_TAG");
            // The progress is -1 when the broadcast has no progress extra.
            int progress = intent.getIntExtra("com.cytetia.android.intent.extra.PROGRESS", -1);
            // Progress is passed on only when the uploads adapter exists, which is when uploads
            // are shown.
            if (mUploadAdapter != null) {
                mUploadAdapter.updateProgress(phone_tag, progress);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Watch for upload progress updates
        final IntentFilter filter = new IntentFilter("com.cytetia.android.intent.action.UPLOAD_PROGRESS");
        mUploadProgressReceiver = new UploadProgressReceiver();
        // Registered on every resume and unregistered in onPause, so updates arrive only while the
        // fragment is in the foreground.
        getActivity().registerReceiver(mUploadProgressReceiver, filter);
    }

    @Override
    public void onPause() {
        // Stop listening for upload progress updates
        if (mUploadProgressReceiver != null) {
            getActivity().unregisterReceiver(mUploadProgressReceiver);
            // Clearing the field lets a later pause skip unregistering a receiver that is no
            // longer registered.
            mUploadProgressReceiver = null;
        }

        super.onPause();
    }

}
