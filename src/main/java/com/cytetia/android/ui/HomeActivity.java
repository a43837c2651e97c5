/*
 * Shows the home screen: buttons that navigate elsewhere through UIUtils, plus a badge counting
 * suggested people you do not yet follow. Unless the intent action is the DIE action, onCreate
 * registers an ObserverAdapter and starts an asynchronous query for suggested users.
 * onQueryComplete hands the returned cursor to that adapter. onChanged, the CursorObserver
 * callback, reads the adapter's row count into mSuggestedPeople and redraws the badge. onDestroy
 * repeats the DIE check so it unregisters only an observer that onCreate actually registered, and
 * the stored count also decides where onBurstPeopleClick leads.
 */
package com.cytetia.android.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.ObserverAdapter;
import com.cytetia.android.util.UIUtils;

public class HomeActivity extends CytetiaActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener,
        ObserverAdapter.CursorObserver {

    private ObserverAdapter mSuggestedPeopleAdapter;
    private NotifyingAsyncQueryHandler mHandler;
    /**
     * Suggested-people count from the last onChanged; it stays 0 until then, so the burst-people
     * button opens the following list until a non-empty result arrives.
     */
    private int mSuggestedPeople = 0;

    private static final int QUERY_TOKEN_SUGGESTED = 100;
    /**
     * Badge values above this display MAX_BURST_TEXT, e.g. 150 shows "99+" while 99 shows "99".
     */
    private static final int MAX_BURST = 99;
    private static final String MAX_BURST_TEXT = "99+";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.trackPageView("/home");
        Log.d("GA", "page: /home");
        // A DIE intent finishes without setting the layout or creating the adapter and handler, so
        // both fields stay null for the rest of this instance's life.
        if ("com.cytetia.android.intent.action.DIE".equals(getIntent().getAction())) {
            finish();
        } else {
            setContentView(R.layout.activity_home);
            
            mSuggestedPeopleAdapter = new ObserverAdapter(this, this, Looper.myLooper(),
                    QUERY_TOKEN_SUGGESTED);
            mSuggestedPeopleAdapter.registerObserver();

            mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
            // The token routes the result in onQueryComplete, and the selection keeps only users
            // with user_followed_by_you=0, so the badge counts people you could still follow.
            mHandler.startQuery(QUERY_TOKEN_SUGGESTED, null, ApiContract.PublicUsers.buildSuggestedUriRefresh(),
                null, "user_followed_by_you=0", null, null);
        }
    }

    @Override
    protected void onDestroy() {
        if (!"com.cytetia.android.intent.action.DIE".equals(getIntent().getAction())) {
            mSuggestedPeopleAdapter.unregisterObserver();
        }
        super.onDestroy();
    }

    /**
     * Puts value into the TextView with this id and shows it when force is set or value is
     * positive; otherwise it clears and hides it with GONE so it takes no layout space. With force
     * true and value 0 the badge reads "0".
     */
    private void setBurst(int id, int value, boolean force) {
        final TextView burstView = (TextView) findViewById(id);
        if (force || (value > 0)) {
            burstView.setText(value > MAX_BURST ? MAX_BURST_TEXT : String.valueOf(value));
            burstView.setVisibility(View.VISIBLE);
        } else {
            burstView.setText("");
            burstView.setVisibility(View.GONE);
        }
    }

    public void onLogoClick(View v) {
        UIUtils.goHome(this);
    }

    public void onMoviesClick(View v) {
        onAllVideosClick(v);
    }

    public void onAllVideosClick(View v) {
        UIUtils.goAllVideos(this);
    }

    public void onYourVideosClick(View v) {
        UIUtils.goUserVideos(this);
    }

    public void onTaggedInClick(View v) {
        UIUtils.goTaggedVideos(this);
    }

    /**
     * A non-zero suggestion count opens find-friends; zero, including before any query result,
     * opens the following list.
     */
    public void onBurstPeopleClick(View v) {
        if (mSuggestedPeople > 0) {
            UIUtils.goFindFriends(this);
        } else {
            UIUtils.goFollowing(this);
        }
    }

    public void onPeopleClick(View v) {
        UIUtils.goFollowing(this);
    }

    public void onCameraClick(View v) {
        UIUtils.goBroadcast(this);
    }

    public void onSettingsClick(View v) {
        UIUtils.goSettings(this);
    }

    /**
     * Only the suggested token is handled. The count comes from the adapter's current cursor
     * rather than the cursor argument, and force is false so a count of 0 hides the badge.
     */
    public void onChanged(int token, Object cookie, Cursor cursor) {
        switch (token) {
            case QUERY_TOKEN_SUGGESTED: {
                mSuggestedPeople = mSuggestedPeopleAdapter.getCursor().getCount();
                setBurst(R.id.home_notification_people, mSuggestedPeople, false);
                break;
            }
        }
    }

    /**
     * A null cursor is ignored. Otherwise the activity takes over the cursor's lifecycle, and the
     * suggested result replaces the adapter's cursor, which leads to onChanged updating the badge.
     */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            startManagingCursor(cursor);
            switch (token) {
                case QUERY_TOKEN_SUGGESTED: {
                    mSuggestedPeopleAdapter.changeCursor(cursor);
                    break;
                }
            }
        }
    }

    /**
     * No-op; required by AsyncQueryListener, as are the two below.
     */
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    public void onDeleteComplete(int token, Object cookie, int result) {
    }
}
