/*
 * Shows three tabs of video lists (all, the user's own, tagged in), each backed by a
 * VideoListFragment bound to a list Uri for the user urlkey from the intent. Alongside the
 * fragments, the activity runs refresh loaders for the three lists and for notifications, and
 * destroys each one once it delivers. A running count of unfinished video-list loaders drives a
 * title progress view and the fragments' spinners. The starting tab comes from the intent Uri, or
 * from saved state after recreation. setTab keeps the label colours, the displayed child and page
 * tracking in step.
 */
package com.cytetia.android.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.fragment.VideoListFragment;
import com.cytetia.android.util.AnimatedTabState;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;

public class VideoListActivity extends CytetiaActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key for the displayed tab across recreation.
     */
    private static final String EXTRA_TAB_INDEX = "tab_index";
    private static final int LOADER_ALL_VIDEO = 1200;
    private static final int LOADER_YOUR_VIDEO = 1201;
    private static final int LOADER_TAGGED_IN = 1202;
    private static final int LOADER_NOTIFICATIONS = 1203;
    private static final int TAB_INDEX_ALL_VIDEOS = 0;
    private static final int TAB_INDEX_YOUR_VIDEOS = 1;
    private static final int TAB_INDEX_TAGGED_IN = 2;

    private String mUrlkey;
    private View mActionProgressView;
    private VideoListFragment mFragmentYourVideos;
    private VideoListFragment mFragmentAllVideos;
    private VideoListFragment mFragmentTaggedIn;
    /**
     * Video-list loaders created or adopted but not yet finished; setLoading shows the spinners
     * while it is non-zero. The notifications loader is never counted.
     */
    private int mVideoListQueryCount = 0;

    private Collection<AnimatedTabState> mTabs = new ArrayList<AnimatedTabState>();
    /**
     * -1 never equals a real index, so the first setTab call always takes effect.
     */
    private int mCurrentTabIndex = -1; // means none

    /**
     * Adds an animated tab to the currently running activity.
     * 
     * @param resId - the resource id of the container.
     * @param tabIndex - the tab index.
     * @param labelIndex - the resource id of the tab label.
     */
    private void addTab(int resId, int tabIndex, int labelIndex) {
        final Resources res = getResources();
        final AnimatedTabState.Colors colors = new AnimatedTabState.Colors(
                res.getColor(R.color.text_tab_video_list_active),
                res.getColor(R.color.text_tab_video_list_inactive),
                R.drawable.bg_tab_video_list_active,
                R.drawable.bg_tab_video_list_inactive);

        final TextView label = (TextView) findViewById(labelIndex);
        label.setOnClickListener(this);
        // The tab keeps its index so setTab can match it, and the label's clicks come to onClick,
        // which maps the label id back to that index.
        final AnimatedTabState info = new AnimatedTabState(colors, tabIndex, label);
        mTabs.add(info);
    }

    /**
     * Sets the tab to the tab with the specified index. This has no affect
     * if {@code index} is the current displayed tab.
     * 
     * @param index - the index of the tab to show.
     */
    private void setTab(int index) {
        // Reselecting the shown tab returns at once, so no repeat page view is tracked.
        if (index != mCurrentTabIndex) { // ignore the current tab
            // Set the tab color states.
            for (AnimatedTabState tab : mTabs) {
                if (tab.index == index) {
                    tab.onSelect();
                } else {
                    tab.onDeselect();
                }
            }

            final ViewAnimator tabs = (ViewAnimator) findViewById(android.R.id.tabcontent);
            // The same index selects the child view, so each tab index must equal the position of
            // its content in the tab container.
            tabs.setDisplayedChild(index);
            mCurrentTabIndex = index;

            // Add GA.
            switch (index) {
                case TAB_INDEX_ALL_VIDEOS:
                    GoogleAnalyticsTracker.getInstance().trackPageView("/video_list/feed");
                    break;
                case TAB_INDEX_YOUR_VIDEOS:
                    GoogleAnalyticsTracker.getInstance().trackPageView("/video_list/your");
                    break;
                case TAB_INDEX_TAGGED_IN:
                    GoogleAnalyticsTracker.getInstance().trackPageView("/video_list/tagged_in");
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_video_list);

        addTab(R.id.tab_content_all_videos, TAB_INDEX_ALL_VIDEOS, R.id.all_videos_tab);
        addTab(R.id.tab_content_your_videos, TAB_INDEX_YOUR_VIDEOS, R.id.your_videos_tab);
        addTab(R.id.tab_content_tagged_in, TAB_INDEX_TAGGED_IN, R.id.tagged_in_tab);

        final Intent intent = getIntent();

        final Uri uri = intent.getData();
        // One Uri supplies both the user urlkey and the starting tab; getTabIndexFromIntentUri
        // throws on an unrecognised Uri even when saved state will replace the tab.
        mUrlkey = ApiContract.PublicVideos.getUserUrlkey(uri);
        int tabIndex = getTabIndexFromIntentUri(uri);
        if (icicle != null) {
            // Saved state takes precedence over the Uri; a missing key falls back to the
            // all-videos tab.
            tabIndex = icicle.getInt(EXTRA_TAB_INDEX, TAB_INDEX_ALL_VIDEOS);
        }

        if (icicle == null) {
            // On a first start, three fragments are created and bound to their list Uris, with
            // true passed only for the user's own videos. After recreation the fragment manager
            // restores them, so they are looked up by container id instead.
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mFragmentAllVideos = VideoListFragment
                    .newInstance(ApiContract.PublicVideos.buildAllVideoUri(mUrlkey), false);
            mFragmentYourVideos = VideoListFragment
                    .newInstance(ApiContract.PublicVideos.buildUserVideoUri(mUrlkey), true);
            mFragmentTaggedIn = VideoListFragment
                    .newInstance(ApiContract.PublicVideos.buildTaggedVideoUri(mUrlkey), false);
            transaction.add(R.id.tab_content_all_videos, mFragmentAllVideos);
            transaction.add(R.id.tab_content_your_videos, mFragmentYourVideos);
            transaction.add(R.id.tab_content_tagged_in, mFragmentTaggedIn);
            transaction.commit();
        } else {
            mFragmentAllVideos = (VideoListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tab_content_all_videos);
            mFragmentYourVideos = (VideoListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tab_content_your_videos);
            mFragmentTaggedIn = (VideoListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tab_content_tagged_in);
        }

        // Must be set before runQueries or the adoption loop below, since both reach setLoading,
        // which uses this view and all three fragments.
        mActionProgressView = findViewById(R.id.title_loading);

        if (icicle == null) {
            runQueries(); // Otherwise we are automatically recreating.
        } else {
            // Video list loaders still running were kept with the old instance as their callbacks:
            // hand them to this one and count them, so the spinners show until they finish.
            for (int id = LOADER_ALL_VIDEO; id <= LOADER_TAGGED_IN; id++) {
                if (getSupportLoaderManager().getLoader(id) != null) {
                    mVideoListQueryCount++;
                    getSupportLoaderManager().initLoader(id, null, this);
                }
            }
            setLoading();
        }

        setTab(tabIndex);
    }

    private void runQueries() {
        // initLoader creates a loader only when none exists under that id. Because onLoadFinished
        // destroys each one, calling this again (restart, refresh menu) starts fresh queries,
        // while a loader still running is reused and not counted twice.
        getSupportLoaderManager().initLoader(LOADER_ALL_VIDEO, null, this);
        getSupportLoaderManager().initLoader(LOADER_YOUR_VIDEO, null, this);
        getSupportLoaderManager().initLoader(LOADER_TAGGED_IN, null, this);
        getSupportLoaderManager().initLoader(LOADER_NOTIFICATIONS, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The displayed child equals the tab index, which onCreate reads back.
        icicle.putInt(EXTRA_TAB_INDEX,
                ((ViewAnimator)findViewById(android.R.id.tabcontent)).getDisplayedChild());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reruns the refresh queries each time the activity returns from the stopped state.
        runQueries();
    }

    @Override
    public void onMoviesClick(View v) {
        // Base-class callback; it only switches to the all-videos tab.
        setTab(TAB_INDEX_ALL_VIDEOS);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick((ListView)parent, view, position, id);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A list item click only shows a toast.
        Toast.makeText(this, "list item", Toast.LENGTH_SHORT).show();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tagged_in_tab:
                setTab(TAB_INDEX_TAGGED_IN);
                break;
            case R.id.all_videos_tab:
                setTab(TAB_INDEX_ALL_VIDEOS);
                break;
            case R.id.your_videos_tab:
                setTab(TAB_INDEX_YOUR_VIDEOS);
                break;
            case R.id.play: {
                // Each action view carries the video and owner urlkeys as view tags, and these are
                // passed straight to the matching UIUtils call.
                final String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                final String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.playVideo(this, videoUrlkey, userUrlkey);
                break;
            }
            case R.id.share_container: {
                final String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                final String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.shareVideo(this, videoUrlkey, userUrlkey);
                break;
            }
            case R.id.likecomment_count_container: {
                final String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                final String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.commentVideo(this, videoUrlkey, userUrlkey);
                break;
            }
            case R.id.tagged_count_container: {
                final String videoUrlkey = (String)v.getTag(R.id.viewtag_video_urlkey);
                final String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                UIUtils.viewTaggedVideo(this, videoUrlkey, userUrlkey);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_list_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        boolean result = true;
        switch (id) {
            case R.id.menu_refresh:
                runQueries();
                break;
            // Items not handled here return false.
            default:
                result = false;
        }
        return result;
    }

    private void setLoading() {
        // One count drives all four indicators together. For example, with three queries
        // outstanding they stay visible until the count falls back to 0.
        final boolean loading = mVideoListQueryCount != 0;
        mActionProgressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        mFragmentAllVideos.forceLoadingSpinner(loading);
        mFragmentYourVideos.forceLoadingSpinner(loading);
        mFragmentTaggedIn.forceLoadingSpinner(loading);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id not listed below returns null.
        RequeryCursorLoader loader = null;
        switch (id) {
            case LOADER_ALL_VIDEO: {
                // Each video-list loader uses the refresh variant of its list Uri; the cursor it
                // delivers is not read in this activity.
                final Uri uri = ApiContract.PublicVideos.buildAllVideoUriRefresh(mUrlkey);
                loader = createVideoListLoader(uri);
                break;
            }
            case LOADER_YOUR_VIDEO: {
                final Uri uri = ApiContract.PublicVideos.buildUserVideoUriRefresh(mUrlkey);
                loader = createVideoListLoader(uri);
                break;
            }
            case LOADER_TAGGED_IN: {
                final Uri uri = ApiContract.PublicVideos.buildTaggedVideoUriRefresh(mUrlkey);
                loader = createVideoListLoader(uri);
                break;
            }
            case LOADER_NOTIFICATIONS: {
                loader = new RequeryCursorLoader(this, ApiContract.Notifications.buildUserNotificationsUri(),
                        null, null, null, null);
                break;
            }
        }
        return loader;
    }

    private RequeryCursorLoader createVideoListLoader(Uri uri) {
        // Raised as soon as the loader is created and lowered in onLoadFinished. A first start
        // creates three, so the count reaches 3 and the spinners stay until the third finishes.
        mVideoListQueryCount++;
        setLoading();
        // Caps each refresh at the fragment's initial video count.
        return new RequeryCursorLoader(this, ApiContract.PublicVideos.setLimit(uri, VideoListFragment.VIDEO_COUNT_INITIAL), null, null,
                null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ALL_VIDEO:
            case LOADER_YOUR_VIDEO:
            case LOADER_TAGGED_IN:
                mVideoListQueryCount--;
                setLoading();
                // Destroying the finished loader lets the next runQueries create a new one instead
                // of reusing this result.
                getSupportLoaderManager().destroyLoader(loader.getId());
                break;
            case LOADER_NOTIFICATIONS:
                // Notifications are loaded without touching the count, then destroyed for the same
                // reason as the lists.
                getSupportLoaderManager().destroyLoader(loader.getId());
                break;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ALL_VIDEO:
            case LOADER_YOUR_VIDEO:
            case LOADER_TAGGED_IN:
                break;
        }
    }

    /**
     * Determines the tab index for the specified intent uri.
     */
    private int getTabIndexFromIntentUri(Uri uri) {
        final int tabIndex;
        // Checks all, user, then tagged; any other Uri throws, which aborts onCreate.
        if (ApiContract.PublicVideos.isAllVideoUri(uri)) {
            tabIndex = TAB_INDEX_ALL_VIDEOS;
        } else if (ApiContract.PublicVideos.isUserVideoUri(uri)) {
            tabIndex = TAB_INDEX_YOUR_VIDEOS;
        } else if (ApiContract.PublicVideos.isTaggedVideoUri(uri)) {
            tabIndex = TAB_INDEX_TAGGED_IN;
        } else {
            throw new IllegalArgumentException("Bad uri: " + uri);
        }
        return tabIndex;
    }
}
