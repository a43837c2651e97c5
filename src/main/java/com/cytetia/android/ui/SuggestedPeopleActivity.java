/*
 * Suggested-people screen that leads on to the all-videos screen. It loads suggested users
 * asynchronously from the content provider into a PeopleAdapter list, and lets the user follow one
 * person, follow everyone, or move on. Follow requests run in the background. While one is
 * pending, the person's urlkey sits in mProgressUrlkeys, a set shared with the adapter, and the
 * adapter is told to redraw after each change. Leaving always goes through an MSG_FINISH message
 * on mHandler, which finishes the activity and opens the all-videos screen.
 */
package com.cytetia.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.PeopleAdapter;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.ObserverAdapter;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SuggestedPeopleActivity
        extends CytetiaActivity
        implements NotifyingAsyncQueryHandler.AsyncQueryListener, View.OnClickListener,
        ObserverAdapter.CursorObserver, Handler.Callback {

    /**
     * The only message id handleMessage accepts; any other id throws.
     */
    private static final int MSG_FINISH = 25000;

    /**
     * Tokens tell the query handler's callbacks which request has completed.
     */
    private static final int QUERY_TOKEN_SUGGESTED = 500;
    private static final int UPDATE_TOKEN_FOLLOW = 600;

    /**
     * Milliseconds to wait after a successful follow-all before leaving.
     */
    private static final long DELAY_FOLLOW_ALL = 300;

    private Handler mHandler;

    private ListView mSuggestedListView;
    private CursorAdapter mSuggestedAdapter;
    private NotifyingAsyncQueryHandler mQueryHandler;
    private DataSetObserver mSuggestedObserver;
    private AsyncTask<Void, Void, Integer> mFollowAllTask;

    /**
     * Urlkeys with a follow request in flight. The same set object is handed to the adapter, so
     * changes here show after notifyDataSetChanged.
     */
    private Set<String> mProgressUrlkeys;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        /*
         * Google Analytics support
         */
        GoogleAnalyticsTracker.getInstance().trackPageView("/suggested_people/some");
        Log.d("GA", "page: /suggested_people/some");

        setContentView(R.layout.activity_suggested_people);

        mHandler = new Handler(this);
        // Created before setupSuggestedAdapter, because the adapter is given this set.
        mProgressUrlkeys = new HashSet<String>();
        setupSuggestedAdapter();

        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        Uri suggestedUri = ApiContract.PublicUsers.buildSuggestedUri();
        // The result arrives in onQueryComplete under this token.
        mQueryHandler.startQuery(QUERY_TOKEN_SUGGESTED, suggestedUri, PeopleAdapter.Query.PROJECTION);
    }

    private void setupSuggestedAdapter() {
        mSuggestedAdapter = new PeopleAdapter(this, this, true, false,
                mProgressUrlkeys);
        mSuggestedObserver = ObserverAdapter.buildObserver(mSuggestedAdapter, this,
                QUERY_TOKEN_SUGGESTED, null);
        mSuggestedAdapter.registerDataSetObserver(mSuggestedObserver);
        mSuggestedListView = (ListView)findViewById(android.R.id.list);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.include_suggested_people_header, mSuggestedListView,
                false);
        // The header is added before setAdapter, as older ListView versions require, and it is not
        // selectable.
        mSuggestedListView.addHeaderView(v, null, false);
        mSuggestedListView.setAdapter(mSuggestedAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().notifyChange(ApiContract.EMPTY_URI, null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer registered in setupSuggestedAdapter.
        mSuggestedAdapter.unregisterDataSetObserver(mSuggestedObserver);
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case MSG_FINISH:
                // The isFinishing check makes a second MSG_FINISH, for example from a double tap
                // on done, do nothing, so the next screen opens once.
                if (!isFinishing()) {
                    finish();
                    UIUtils.goAllVideosAfterLogin(this);
                }
                return true;
        }
        throw new UnsupportedOperationException("Unknown message: " + msg.what);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.done:
                mHandler.sendEmptyMessage(MSG_FINISH);
                break;

            case R.id.follow_all:
                final Cursor cursor = mSuggestedAdapter.getCursor();
                // A null or empty list has no one to follow, so the screen just finishes.
                if (cursor == null || !cursor.moveToFirst()) {
                    mHandler.sendEmptyMessage(MSG_FINISH);
                    break;
                }

                final ArrayList<ContentValues> contents = new ArrayList<ContentValues>();
                final Uri followingUri = ApiContract.PublicUsers.buildFollowingUri();
                // Builds one follow row per listed user and marks each urlkey as pending before
                // the insert starts. The cursor is read here on the UI thread; the background task
                // only receives the finished list.
                do {
                    String urlkey = cursor.getString(PeopleAdapter.Query.USER_URLKEY);
                    ContentValues values = new ContentValues();
                    values.put("user_followed_by_you", "1");
                    values.put("user_urlkey", urlkey);
                    contents.add(values);
                    mProgressUrlkeys.add(urlkey);
                } while (cursor.moveToNext());
                mSuggestedAdapter.notifyDataSetChanged();

                final ContentResolver resolver = getContentResolver();
                mFollowAllTask = new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Runs off the UI thread; bulkInsert returns the number of rows inserted.
                        int count = resolver.bulkInsert(
                                followingUri,
                                contents.toArray(new ContentValues[0]));
                        return count;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // onPostExecute runs on the UI thread, so it can touch the shared set and
                        // the adapter. A count of 0 shows the error toast and keeps the user on
                        // this screen; any other count leaves after DELAY_FOLLOW_ALL.
                        mProgressUrlkeys.clear();
                        mSuggestedAdapter.notifyDataSetChanged();
                        if (result == 0) {
                            Toast.makeText(
                                    SuggestedPeopleActivity.this,
                                    R.string.suggested_people_follow_all_error_toast,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_FINISH, DELAY_FOLLOW_ALL);
                        }
                        mFollowAllTask = null;
                    }

                };
                mFollowAllTask.execute();
                break;

            case R.id.follow:
                String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
                boolean followed_by_you = (Boolean)v.getTag(R.id.viewtag_followed_by_you);

                ContentValues values = new ContentValues();
                // Toggles the current state: a user already followed gets "0", and anyone else
                // gets "1". The urlkey travels as the cookie so onUpdateComplete can clear its
                // pending mark.
                values.put("user_followed_by_you", followed_by_you ? "0" : "1");
                mQueryHandler.startUpdate(UPDATE_TOKEN_FOLLOW, userUrlkey,
                        ApiContract.PublicUsers.buildUserUri(userUrlkey),
                        values, null, null);
                mProgressUrlkeys.add(userUrlkey);
                mSuggestedAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            // The activity manages the cursor across its lifecycle, and changeCursor also closes
            // the previous cursor.
            startManagingCursor(cursor);
            switch (token) {

                case QUERY_TOKEN_SUGGESTED:
                    mSuggestedAdapter.changeCursor(cursor);
                    break;

            }
        }
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {}

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        switch (token) {

            case UPDATE_TOKEN_FOLLOW:
                String urlkey = (String)cookie;
                // Removed whatever the result count, so a failed update also drops its pending
                // mark.
                mProgressUrlkeys.remove(urlkey);
                mSuggestedAdapter.notifyDataSetChanged();
                break;

        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {}

    @Override
    public void onChanged(int token, Object cookie, Cursor cursor) {}

}
