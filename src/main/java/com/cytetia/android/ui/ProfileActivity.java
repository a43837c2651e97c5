/*
 * Profile screen for the user whose urlkey is in the intent URI, with two tabs ("their videos" and
 * "tagged in"), each a VideoListFragment inside a ViewAnimator. runQueries starts refresh loaders
 * for both lists and for notifications, plus a refresh query of the user row through mHandler.
 * Each of those three loaders is destroyed after its first result. A lasting user-info loader
 * feeds mUserInfoAdapter, whose onChanged callback fills in the name, the follow button and the
 * tab header counts. mVideoListQueryCount counts list loads still running and drives the spinners
 * through setLoading. The tab shown comes from saved state or from the kind of URI.
 */
package com.cytetia.android.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.fragment.VideoListFragment;
import com.cytetia.android.util.AnimatedTabState;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.ObserverAdapter;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ProfileActivity extends CytetiaActivity
    implements NotifyingAsyncQueryHandler.AsyncQueryListener,
        View.OnClickListener, AdapterView.OnItemClickListener,
        ObserverAdapter.CursorObserver,
        LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * LOADER_USER_INFO lives as long as the activity; the other three are destroyed in
     * onLoadFinished once they deliver.
     */
    private static final int LOADER_USER_INFO = 500;
    private static final int LOADER_THEIR_VIDEO = 501;
    private static final int LOADER_TAGGED_IN = 502;
    private static final int LOADER_NOTIFICATIONS = 503;

    private static final String EXTRA_TAB_INDEX = "tab_index";

    /**
     * Tokens for mHandler callbacks. QUERY_TOKEN_USER_INFO is also the token given to
     * mUserInfoAdapter, which is the token onChanged matches on.
     */
    private static final int QUERY_TOKEN_VIDEO_LIST = 400;
    private static final int QUERY_TOKEN_USER_INFO = 402;

    private static final int UPDATE_TOKEN_FOLLOW = 600;

    /**
     * These values are both AnimatedTabState.index and the ViewAnimator child position, so the
     * child order in the layout must follow them.
     */
    private static final int TAB_INDEX_THEIR_VIDEOS = 0;
    private static final int TAB_INDEX_TAGGED_IN = 1;

    // query cursor
    private ObserverAdapter mUserInfoAdapter;

    // the tabs per se
    private VideoListFragment mFragmentTheirVideos;
    private VideoListFragment mFragmentTaggedIn;

    private NotifyingAsyncQueryHandler mHandler;

    // user info
    private boolean mFollowedByYou = false;
    private Button mFollowButton;
    private View mFollowSpinner;
    private TextView mNameView;
    private TextView mTheirVideosTabHeaderView;
    private TextView mTaggedInTabHeaderView;

    private View mActionProgressView;
    /**
     * List loaders created and not yet finished. runQueries raises it to 2, each finished list
     * loader lowers it by one, and the spinners hide at 0.
     */
    private int mVideoListQueryCount = 0;
    private String mUrlkey;

    private Resources mRes;

    // tabs
    private Collection<AnimatedTabState> mTabs = new ArrayList<AnimatedTabState>();
    /**
     * Starts at -1 so the first setTab call never takes the early return.
     */
    private int mCurrentTabIndex = -1;

    /**
     * Binds a tab index to its header view. Header clicks reach onClick, which calls setTab.
     */
    private void addTab(int contentId, int index, int tabId) {
        final Resources res = getResources();
        final AnimatedTabState.Colors colors = new AnimatedTabState.Colors(res.getColor(R.color.text_tab_video_list_active),
                res.getColor(R.color.text_tab_video_list_inactive),
                R.drawable.bg_tab_video_list_active,
                R.drawable.bg_tab_video_list_inactive);

        TextView tabTitleView = (TextView) findViewById(tabId);
        tabTitleView.setOnClickListener(this);

        AnimatedTabState info = new AnimatedTabState(colors, index, tabTitleView);
        mTabs.add(info);
    }

    private void setTab(int newTabIndex) {
        // Re-selecting the current tab redraws nothing and logs no page view.
        if (newTabIndex == mCurrentTabIndex) {
            return;
        }
        for (AnimatedTabState info : mTabs) {
            if (info.index == newTabIndex) {
                info.onSelect();
            } else {
                info.onDeselect();
            }
        }

        ViewAnimator rootTabs = (ViewAnimator) findViewById(android.R.id.tabcontent);
        // The tab index is used directly as the child position to show.
        rootTabs.setDisplayedChild(newTabIndex);

        mCurrentTabIndex = newTabIndex;


        // One analytics page view is logged per actual tab change.
        switch (newTabIndex) {
            case TAB_INDEX_THEIR_VIDEOS:
                GoogleAnalyticsTracker.getInstance().trackPageView("/profile/their_videos");
                Log.d("GA", "page: /profile/their_videos");
                break;
            case TAB_INDEX_TAGGED_IN:
                GoogleAnalyticsTracker.getInstance().trackPageView("/profile/tagged_in");
                Log.d("GA", "page: /profile/tagged_in");
                break;
            default:
                GoogleAnalyticsTracker.getInstance().trackPageView("/profile/unknown");
                Log.d("GA", "page: /profile/unknown");
        }

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_profile);

        mRes = getResources();

        // add tabs - AFTER [super.onCreate()]
        addTab(R.id.tab_content_their_videos, TAB_INDEX_THEIR_VIDEOS, R.id.their_videos_tab);
        addTab(R.id.tab_content_tagged_in, TAB_INDEX_TAGGED_IN, R.id.tagged_in_tab);

        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        // Every URI on this screen, for loaders, fragments and the follow update, is built from
        // this urlkey.
        mUrlkey = ApiContract.PublicVideos.getUserUrlkey(uri);

        final int requestedTabIndex;
        {
            // Runs even on recreation and throws IllegalArgumentException if the URI is neither a
            // user-video nor a tagged-video URI. A saved index overrides it and falls back to
            // TAB_INDEX_THEIR_VIDEOS.
            int index = getTabIndexFromIntentUri(uri);
            if (icicle != null) {
                index = icicle.getInt(EXTRA_TAB_INDEX, TAB_INDEX_THEIR_VIDEOS);
            }
            requestedTabIndex = index;
        }

        // On first creation the fragments are added. On recreation the FragmentManager has already
        // restored them, so they are looked up by container id; adding them again would duplicate
        // them.
        if (icicle == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // The fragments read the plain list URIs, while the loaders in onCreateLoader use the
            // refresh variants.
            mFragmentTheirVideos = VideoListFragment.newInstance(
                    ApiContract.PublicVideos.buildUserVideoUri(mUrlkey), false);

            mFragmentTaggedIn = VideoListFragment.newInstance(
                    ApiContract.PublicVideos.buildTaggedVideoUri(mUrlkey), false);

            ft.add(R.id.tab_content_their_videos, mFragmentTheirVideos);
            ft.add(R.id.tab_content_tagged_in, mFragmentTaggedIn);
            ft.commit();
        } else {
            mFragmentTheirVideos = (VideoListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tab_content_their_videos);
            mFragmentTaggedIn = (VideoListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tab_content_tagged_in);
        }

        // Starts the user-info loader on every creation, recreation included, so the header is
        // filled again after a rotation.
        setupUserInfoAdapter();

        mFollowButton = (Button)findViewById(R.id.follow);
        mFollowSpinner = findViewById(R.id.progress);
        mNameView = (TextView)findViewById(R.id.name);
        mTheirVideosTabHeaderView = (TextView)findViewById(R.id.their_videos_tab);
        mTaggedInTabHeaderView = (TextView)findViewById(R.id.tagged_in_tab);

        mActionProgressView = findViewById(R.id.title_loading);
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        // Refreshing runs only on first creation; after recreation the lists come from the
        // restored fragments and a refresh needs the menu.
        if (icicle == null) {
            runQueries();
        }
        // Must follow addTab, because setTab walks mTabs to select and deselect headers.
        setTab(requestedTabIndex);

    }

    /**
     * The observer registered here is unregistered in onDestroy. Its notifications arrive through
     * onChanged on this thread's looper with QUERY_TOKEN_USER_INFO.
     */
    private void setupUserInfoAdapter() {
        mUserInfoAdapter = new ObserverAdapter(this, this, Looper.myLooper(),
                QUERY_TOKEN_USER_INFO);
        mUserInfoAdapter.registerObserver();

        this.getSupportLoaderManager().initLoader(LOADER_USER_INFO, null, this);
    }

    /**
     * Also run by the refresh menu item. Finished loaders were destroyed, so initLoader creates
     * new ones through onCreateLoader. A loader still running is reused, not restarted.
     */
    private void runQueries() {
        this.getSupportLoaderManager().initLoader(LOADER_THEIR_VIDEO, null, this);
        this.getSupportLoaderManager().initLoader(LOADER_TAGGED_IN, null, this);
        this.getSupportLoaderManager().initLoader(LOADER_NOTIFICATIONS, null, this);

        // onQueryComplete does not handle this token; the header updates through onChanged
        // instead.
        mHandler.startQuery(QUERY_TOKEN_USER_INFO, ApiContract.PublicUsers.buildUserUriRefresh(mUrlkey),
                QueryUserInfo.PROJECTION);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        final ViewAnimator va = (ViewAnimator) findViewById(android.R.id.tabcontent);
        // Saves the child actually shown, which equals mCurrentTabIndex after setTab.
        icicle.putInt(EXTRA_TAB_INDEX, va.getDisplayedChild());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Balances registerObserver in setupUserInfoAdapter.
        mUserInfoAdapter.unregisterObserver();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick((ListView) parent, view, position, id);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        Toast.makeText(this, "list item", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            // The urlkeys come from tags on the clicked view; a missing tag gives null.
            case R.id.play: {
                String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.playVideo(this, videoUrlkey, userUrlkey);
                break;
            }
            case R.id.tagged_count_container: {
                String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.viewTaggedVideo(this, videoUrlkey, userUrlkey);
                break;
            }
            case R.id.follow: {
                ContentValues values = new ContentValues();
                // Sends the opposite of the current flag: 1 to follow, 0 to unfollow. The button
                // text is not changed here; it flips when onChanged reads the new flag.
                values.put("user_followed_by_you", mFollowedByYou ? 0 : 1);
                mHandler.startUpdate(UPDATE_TOKEN_FOLLOW, mUrlkey,
                        ApiContract.PublicUsers.buildUserUri(mUrlkey), values, null, null);

                // The spinner stays visible until onUpdateComplete gets UPDATE_TOKEN_FOLLOW.
                mFollowSpinner.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.their_videos_tab:
                setTab(TAB_INDEX_THEIR_VIDEOS);
                break;
            case R.id.tagged_in_tab:
                setTab(TAB_INDEX_TAGGED_IN);
                break;
            case R.id.likecomment_count_container: {
                String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.commentVideo(this, videoUrlkey, userUrlkey);
                break;
            }
            case R.id.share_container: {
                String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.shareVideo(this, videoUrlkey, userUrlkey);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.menu_refresh:
            {
                runQueries();
                return true;
            }
        }
        // Any other item is not handled here.
        return false;

    }
    private void setLoading() {
        // Any list load still running, whatever its count, shows both the title spinner and the
        // fragments' spinners.
        final boolean loading = (mVideoListQueryCount != 0);
        mActionProgressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        mFragmentTheirVideos.forceLoadingSpinner(loading);
        mFragmentTaggedIn.forceLoadingSpinner(loading);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id returns null.
        RequeryCursorLoader loader = null;

        switch (id) {
            case LOADER_THEIR_VIDEO:
                Uri theirVideosUri = ApiContract.PublicVideos.buildUserVideoUriRefresh(mUrlkey);
                loader = createVideoListLoader(theirVideosUri);
                break;
            case LOADER_TAGGED_IN:
                Uri taggedInUri = ApiContract.PublicVideos.buildTaggedVideoUriRefresh(mUrlkey);
                loader = createVideoListLoader(taggedInUri);
                break;
            case LOADER_USER_INFO:
                loader = new RequeryCursorLoader(this,
                        ApiContract.PublicUsers.buildUserUri(mUrlkey),
                        QueryUserInfo.PROJECTION, null, null, null);
                break;
            case LOADER_NOTIFICATIONS:
                loader = new RequeryCursorLoader(this,
                        ApiContract.Notifications.buildUserNotificationsUri(),
                        null, null, null, null);
                break;

        }
        return loader;
    }

    private RequeryCursorLoader createVideoListLoader(Uri uri) {
        // Raised only when a loader is really created; onLoadFinished lowers it, so each list
        // loader adds and removes exactly one.
        mVideoListQueryCount++;
        setLoading();

        // The request is capped at VideoListFragment.VIDEO_COUNT_INITIAL items.
        return new RequeryCursorLoader(this, ApiContract.PublicVideos.setLimit(uri, VideoListFragment.VIDEO_COUNT_INITIAL),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_THEIR_VIDEO:
            case LOADER_TAGGED_IN:
                mVideoListQueryCount--;
                setLoading();
                // Destroying the loader lets the next runQueries create it again. Without this,
                // initLoader would return the old loader, no new refresh would run and the count
                // would not rise.
                this.getSupportLoaderManager().destroyLoader(loader.getId());
                break;
            case LOADER_NOTIFICATIONS:
                this.getSupportLoaderManager().destroyLoader(loader.getId());
                break;
            case LOADER_USER_INFO:
                // The cursor goes to mUserInfoAdapter; the screen fields are filled in onChanged,
                // not here.
                mUserInfoAdapter.changeCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_USER_INFO:
                // Detaches the cursor from the adapter when the loader resets.
                mUserInfoAdapter.changeCursor(null);
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        switch (token) {
        case QUERY_TOKEN_VIDEO_LIST:
            mVideoListQueryCount--;
            setLoading();
            break;
        }
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {

    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        switch (token) {
            case UPDATE_TOKEN_FOLLOW:
                // The spinner hides whatever number of rows the update reports.
                mFollowSpinner.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {

    }

    @Override
    public void onChanged(int token, Object cookie, Cursor cursor) {
        // A null cursor is ignored, and an empty one fails moveToFirst, so the views keep their
        // last values.
        if (cursor != null)
        switch (token) {
        case QUERY_TOKEN_USER_INFO:
            if (cursor.moveToFirst()) {
                final String username = cursor.getString(QueryUserInfo.USER_NAME);
                // Only the value 1 counts as followed; any other value shows the follow state.
                mFollowedByYou = 1 == cursor.getInt(QueryUserInfo.USER_FOLLOWED_BY_YOU);

                mNameView.setText(username);
                mNameView.setVisibility(View.VISIBLE);
                if (mFollowedByYou) {
                    mFollowButton.setText(R.string.profile_unfollow);
                    mFollowButton.setBackgroundResource(R.drawable.btn_toggle_dull);
                    mFollowButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_dull));
                } else {
                    mFollowButton.setText(R.string.profile_follow);
                    mFollowButton.setBackgroundResource(R.drawable.btn_toggle_bright);
                    mFollowButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_bright));
                }

                // On the signed-in user's own profile the follow button is hidden.
                // TextUtils.equals also treats two nulls as equal.
                if (TextUtils.equals(mUrlkey, Prefs.getUserUrlkey(this))) {
                    mFollowButton.setVisibility(View.GONE);
                } else {
                    mFollowButton.setVisibility(View.VISIBLE);
                }

                {
                    int count = countVideos(ApiContract.PublicVideos.buildUserVideoUri(mUrlkey));
                    // The count picks the plural form and is also the format argument; for
                    // example, 1 selects the singular text with "1" filled in.
                    String text = getResources().getQuantityString(R.plurals.profile_movie_count,
                            count, Integer.valueOf(count));
                    mTheirVideosTabHeaderView.setText(text);
                }

                {
                    int count = countVideos(ApiContract.PublicVideos.buildTaggedVideoUri(mUrlkey));
                    String text = getResources().getQuantityString(R.plurals.profile_tagged_count,
                            count, Integer.valueOf(count));
                    mTaggedInTabHeaderView.setText(text);
                }

            }
            break;
        }
    }

    /**
     * The server sends no totals, so a tab counts the videos its list holds so far. The user row
     * is reported again whenever the cache changes, the lists included.
     */
    private int countVideos(Uri uri) {
        // Only _ID is projected, since only the row count matters; the cursor is closed before
        // returning.
        final Cursor c = getContentResolver().query(uri, new String[] { BaseColumns._ID }, null, null, null);
        final int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Index constants must match the position of each column in PROJECTION.
     */
    private interface QueryUserInfo {
        static String[] PROJECTION = { BaseColumns._ID, "user_name",
                "user_followed_by_you" };
        int _ID = 0;
        int USER_NAME = 1;
        int USER_FOLLOWED_BY_YOU = 2;
    }

    private int getTabIndexFromIntentUri(Uri uri) {
        if (ApiContract.PublicVideos.isUserVideoUri(uri)) {
            return TAB_INDEX_THEIR_VIDEOS;
        } else if (ApiContract.PublicVideos.isTaggedVideoUri(uri)) {
            return TAB_INDEX_TAGGED_IN;
        } else {
            // The message includes the URI; onCreate calls this without catching, so a bad URI
            // ends the activity's creation.
            throw new IllegalArgumentException("Bad uri: " + uri);
        }
    }

}
