/*
 * Shows three people lists (following, followers, suggested) as children of a ViewAnimator, each
 * held by a PeopleFragment whose URI, projection and PeopleAdapter are set here. onCreate builds
 * the tab labels, picks the opening tab from the intent URI or the saved index, configures the
 * fragments and, on a fresh start, fires refresh queries for all three lists. A follow button
 * click starts an asynchronous update keyed by the user's urlkey. That key stays in
 * mProgressUrlkeys, shared by all three adapters, until onUpdateComplete removes it and redraws
 * every list.
 */
package com.cytetia.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.PeopleAdapter;
import com.cytetia.android.ui.fragment.PeopleFragment;
import com.cytetia.android.util.AnimatedTabState;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PeopleActivity extends CytetiaActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener,
        View.OnClickListener {

    /**
     * Bundle key for the displayed tab index across activity recreation.
     */
    private static final String EXTRA_TAB_INDEX = "tab_index";
    /**
     * Tab indices double as ViewAnimator child positions in setTab, so they must match the child
     * order in the layout.
     */
    private static final int PEOPLE_TAB_FOLLOWING = 0;
    private static final int PEOPLE_TAB_FOLLOWERS = 1;
    private static final int PEOPLE_TAB_SUGGESTED = 2;
    
    /**
     * Update tokens; onUpdateComplete treats both alike except that only TOKEN_FOLLOW triggers the
     * read-back check.
     */
    private static final int TOKEN_FOLLOW = 300;
    private static final int TOKEN_UNFOLLOW = 301;
    
    private PeopleFragment mFragmentFollowing;
    private PeopleFragment mFragmentFollowers;
    private PeopleFragment mFragmentSuggested;

    private Collection<AnimatedTabState> mTabs = new ArrayList<AnimatedTabState>();
    private NotifyingAsyncQueryHandler mHandler;

    /**
     * -1 means no tab has been selected, so the first setTab call always takes effect, even for
     * index 0.
     */
    private int mCurrentTabIndex = -1;

    /**
     * Urlkeys of users with a follow or unfollow update in flight. The same Set instance goes to
     * all three adapters, so one add or remove affects every list.
     */
    private Set<String> mProgressUrlkeys;

    /**
     * Builds an AnimatedTabState that ties index to its label, styled with the people-list
     * active/inactive text colours and tab backgrounds, and makes this activity the label's click
     * listener.
     */
    private void addTab(int contentId, int index, int labelId) {
        // setup label
        Resources res = getResources();
        final AnimatedTabState.Colors colors = new AnimatedTabState.Colors(res.getColor(R.color.text_tab_people_list_active),
                res.getColor(R.color.text_tab_people_list_inactive),
                R.drawable.bg_tab_video_list_active,
                R.drawable.bg_tab_video_list_inactive);

        TextView label = (TextView) findViewById(labelId);
        label.setOnClickListener(this);
        final AnimatedTabState info = new AnimatedTabState(colors, index, label);
        mTabs.add(info);
    }

    /**
     * Selects the state whose index matches and deselects all others, shows the matching child,
     * records the index and logs one page view per tab. A repeated call with the current index
     * logs nothing.
     */
    private void setTab(int index) {
        // nothing to do if the tab is already selected
        if (index != mCurrentTabIndex) {
            for (AnimatedTabState state : mTabs) {
                if (state.index == index) {
                    state.onSelect();
                } else {
                    state.onDeselect();
                }
            }

            // animate to new slide
            final ViewAnimator tabs = (ViewAnimator) findViewById(android.R.id.tabcontent);
            tabs.setDisplayedChild(index);

            mCurrentTabIndex = index;
            switch (index){
                case PEOPLE_TAB_FOLLOWING:
                    GoogleAnalyticsTracker.getInstance().trackPageView("/people/following");
                    break;
                case PEOPLE_TAB_FOLLOWERS:
                    GoogleAnalyticsTracker.getInstance().trackPageView("/people/followers");
                    break;
                case PEOPLE_TAB_SUGGESTED:
                    GoogleAnalyticsTracker.getInstance().trackPageView("/people/suggested");
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_people);

        // setup various tabs
        addTab(R.id.tab_content_following, PEOPLE_TAB_FOLLOWING, R.id.people_following);
        addTab(R.id.tab_content_followers, PEOPLE_TAB_FOLLOWERS, R.id.people_followers);
        addTab(R.id.tab_content_suggested, PEOPLE_TAB_SUGGESTED, R.id.people_suggested);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        int requestedTabIndex;
        
        // The intent URI is evaluated even when restoring, so it must be a followers, following or
        // suggested URI or onCreate throws. A saved index then overrides it, defaulting to 0 if
        // the key is absent.
        requestedTabIndex = getTabIndexFromIntentUri(uri);
        if (icicle != null) {
            requestedTabIndex = icicle.getInt(EXTRA_TAB_INDEX, 0);
        }

        // Created before the fragment setup because each PeopleAdapter is given this set.
        mProgressUrlkeys = new HashSet<String>();

        // setup all the fragments' data
        setupFollowingFragment();
        setupFollowersFragment();
        setupSuggestedFragment();

        // refresh the lists unless restoring saved state
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        
        if (icicle == null) {
            mHandler.startQuery(ApiContract.PublicUsers.buildFollowingUriRefresh(), null);
            mHandler.startQuery(ApiContract.PublicUsers.buildFollowersUriRefresh(), null);
            mHandler.startQuery(ApiContract.PublicUsers.buildSuggestedUriRefresh(), null);
        }
        
        // open initial tab
        setTab(requestedTabIndex);
    }

    private void setupFollowingFragment() {
        PeopleFragment f = (PeopleFragment)
                    getSupportFragmentManager().findFragmentById(R.id.tab_content_following);
            f.mUri = ApiContract.PublicUsers.buildFollowingUri();
            f.mProjection = PeopleAdapter.Query.PROJECTION;
            f.mAdapter = new PeopleAdapter(this, this, false, true, mProgressUrlkeys);
            f.mFindFriends = false;
            mFragmentFollowing = f;
    }
    
    private void setupFollowersFragment() {
        PeopleFragment f = (PeopleFragment)
                getSupportFragmentManager().findFragmentById(R.id.tab_content_followers);
        f.mUri = ApiContract.PublicUsers.buildFollowersUri();
        f.mProjection = PeopleAdapter.Query.PROJECTION;
        f.mAdapter = new PeopleAdapter(this, this, false, true, mProgressUrlkeys);
        f.mFindFriends = false;
        mFragmentFollowers = f;
    }
    
    private void setupSuggestedFragment() {
        PeopleFragment f = (PeopleFragment)
                getSupportFragmentManager().findFragmentById(R.id.tab_content_suggested);
        f.mUri = ApiContract.PublicUsers.buildSuggestedUri();
        f.mProjection = PeopleAdapter.Query.PROJECTION;
        // The suggested adapter differs only in its third constructor argument, and this fragment
        // alone gets custom empty text and mFindFriends set to true.
        f.mAdapter = new PeopleAdapter(this, this, true, true, mProgressUrlkeys);
        f.mEmptyText = getText(R.string.people_no_suggestions);
        f.mFindFriends = true;
        mFragmentSuggested = f;
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        final ViewAnimator tabs = (ViewAnimator) findViewById(android.R.id.tabcontent);
        // Saves the animator's displayed child, which equals mCurrentTabIndex after setTab;
        // onCreate reads it back under EXTRA_TAB_INDEX.
        icicle.putInt(EXTRA_TAB_INDEX, tabs.getDisplayedChild());
    }

    /**
     * Action-bar people button: always switches to the following tab.
     */
    public void onPeopleClick(View v) {
        setTab(PEOPLE_TAB_FOLLOWING);
    }
    
    /**
     * The Following/Followers/Suggested tab got clicked
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.people_following :
            setTab(PEOPLE_TAB_FOLLOWING);
            break;
        case R.id.people_followers :
            setTab(PEOPLE_TAB_FOLLOWERS);
            break;
        case R.id.people_suggested :
            setTab(PEOPLE_TAB_SUGGESTED);
            break;
            
        /**
         * The follow/unfollow button got clicked
         */
        case R.id.follow :
            // The button carries the user's key and current follow state as view tags; the Boolean
            // cast unboxes, so a missing tag throws NullPointerException.
            final String userUrlkey = (String) v.getTag(R.id.viewtag_user_urlkey);
            final boolean followed_by_you = (Boolean) v.getTag(R.id.viewtag_followed_by_you);
            ContentValues values = new ContentValues();
            // Requests the opposite state: a followed user gets "0" with TOKEN_UNFOLLOW, an
            // unfollowed one gets "1" with TOKEN_FOLLOW. The urlkey is the cookie so completion
            // knows which key to clear.
            values.put("user_followed_by_you", 
                    followed_by_you ? "0" : "1");
            
            mHandler.startUpdate(
                    (followed_by_you ? TOKEN_UNFOLLOW : TOKEN_FOLLOW),
                    userUrlkey,
                    ApiContract.PublicUsers.buildUserUri(userUrlkey),
                    values,
                    null,
                    null
                    );
            // Add this user to the set of progress keys so we don't display
            // the follow/unfollow button for them while the query is running.
            mProgressUrlkeys.add(userUrlkey);

            // The ListView won't refresh automatically because we're changing data under
            // the cursor, so refresh here.
            mFragmentFollowing.mAdapter.notifyDataSetChanged();
            mFragmentFollowers.mAdapter.notifyDataSetChanged();
            mFragmentSuggested.mAdapter.notifyDataSetChanged();
            break;
        }
    }

    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    public void onDeleteComplete(int token, Object cookie, int result) {
    }

    public void onUpdateComplete(int token, Object cookie, int result) {
        Log.d("PRIVATE", "0");
        switch (token) {
            case TOKEN_FOLLOW: {
                // fall through
            }
            case TOKEN_UNFOLLOW: {
                // The cookie is the urlkey passed to startUpdate in onClick.
                final String urlkey = (String) cookie;
                mProgressUrlkeys.remove(urlkey);
                mFragmentFollowing.mAdapter.notifyDataSetChanged();
                mFragmentFollowers.mAdapter.notifyDataSetChanged();
                mFragmentSuggested.mAdapter.notifyDataSetChanged();
                
                /**
                 * Following a private account may leave you not yet following that person.
                 * After a follow update, check user_followed_by_you; if it is still 0,
                 * show the follow_private_user message.
                 */
                if (token == TOKEN_FOLLOW) {
                    // Reads the user's row back after the update. A value of 0 shows the toast,
                    // centred and long; any other value or an empty cursor shows nothing, and the
                    // cursor is closed in both cases.
                    ContentResolver cr = getContentResolver();
                    Uri uri = ApiContract.PublicUsers.buildUserUri(urlkey);
                    String[] projection = {
                            "_id",
                            "user_followed_by_you"
                    };
                    Cursor c = cr.query(uri, projection, null, null, null);
                    int followedColumnIndex = c.getColumnIndex("user_followed_by_you");
                    if (c.moveToFirst()) {
                        int followedByYou = c.getInt(followedColumnIndex);
                        if (followedByYou == 0) {
                            Toast t = Toast.makeText(this, getResources().getString(R.string.follow_private_user), Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    }
                    c.close();
                }
                break;
            }
        }
    }

    /**
     * Checks followers first, then following, then suggested; any other URI throws
     * IllegalArgumentException, which aborts onCreate.
     */
    private int getTabIndexFromIntentUri(Uri uri) {
        if (ApiContract.PublicUsers.isFollowersUri(uri)) return PEOPLE_TAB_FOLLOWERS;
        if (ApiContract.PublicUsers.isFollowingUri(uri)) return PEOPLE_TAB_FOLLOWING;
        if (ApiContract.PublicUsers.isSuggestedUri(uri)) return PEOPLE_TAB_SUGGESTED;
        throw new IllegalArgumentException("Bad uri: " + uri);
    }
}
