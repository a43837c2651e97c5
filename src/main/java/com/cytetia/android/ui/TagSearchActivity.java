/*
 * Lets the user choose a set of actors from a text-filtered list of suggested actors, and hands
 * that set back to the caller as the activity result. The chosen set lives in mActors, is saved
 * across recreation, and is returned as a parcelable list on Back or Done. Without a data Uri a
 * tap only toggles membership in memory. With a data Uri, each tap sends an async insert or delete
 * to the video's actor Uri, and the actor stays marked in progress until that call completes. A
 * content observer on the current actors then refills mActors from the provider, while the list
 * comes from a loader whose query is rebuilt on each text change.
 */
package com.cytetia.android.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.RecommendedActorSearchAdapter;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.ObserverAdapter;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TagSearchActivity extends CytetiaActivity implements View.OnClickListener, TextWatcher,
        NotifyingAsyncQueryHandler.AsyncQueryListener, ObserverAdapter.CursorObserver,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnKeyListener {
    /**
     * Insert and delete tokens differ from the query tokens so each completion callback can tell
     * which request finished.
     */
    private static final int INSERT_TOKEN = 4100;
    private static final int DELETE_TOKEN = 4200;
    private static final int LOADER_ACTORS = 3000;
    private static final int QUERY_TOKEN_CURRENT_ACTORS = 4000;
    private static final int QUERY_TOKEN_REFRESH_RECOMMENDED_ACTORS = 4001;

    /**
     * Null when the activity starts without data, which selects local-only mode; otherwise it is
     * both queried for the current actors and parsed for the video urlkey.
     */
    private Uri mActorUri;
    private String mVideoUrlkey;
    private boolean mLocalOnly;

    private ListView mListView;
    private EditText mFilterText;
    private NotifyingAsyncQueryHandler mHandler;
    private ObserverAdapter mObserver;

    private RecommendedActorSearchAdapter mAdapter;

    private String mFilter;

    /**
     * Currently tagged actors, shared with the adapter at creation. Membership uses the
     * description type's equality, so adding an actor twice keeps one entry.
     */
    private final Set<RecommendedActor.Description> mActors = new HashSet<RecommendedActor.Description>();
    /**
     * Actors whose insert or delete is still pending in remote mode; added on tap and removed by
     * the matching completion callback, each time followed by an adapter redraw.
     */
    private final Set<RecommendedActor.Description> mProgressActors = new HashSet<RecommendedActor.Description>();

    public interface Query {
        /**
         * The column order here must match the index constants below, which onChanged uses to read
         * the current actors cursor.
         */
        String[] PROJECTION = {
                "_id", "user_urlkey", "user_picture", "user_name",
                "user_first_name", "user_last_name", "user_facebook_id"
        };
        int _ID = 0;
        int USER_URLKEY = 1;
        int USER_PICTURE = 2;
        int USER_NAME = 3;
        int USER_FIRST_NAME = 4;
        int USER_LAST_NAME = 5;
        int USER_FACEBOOK_ID = 6;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Add GA.
        GoogleAnalyticsTracker.getInstance().trackPageView("/tag/search");
        Log.d("GA", "page: " + "/tag/search");

        setContentView(R.layout.activity_tag_search);

        final Intent intent = getIntent();
        mActorUri = intent.getData();

        if (mActorUri == null) {
            mLocalOnly = true;
            mVideoUrlkey = null;
        } else {
            mLocalOnly = false;
            mVideoUrlkey = ApiContract.PublicUsers.getVideoUrlkey(mActorUri);
        }

        // Launch extras are read on a first start only. After recreation the saved state alone
        // holds the set, so an actor untagged since the launch stays untagged.
        if (icicle == null) {
            restoreActors(intent.getExtras());
        }
        // On a first start icicle is null and this call does nothing.
        restoreActors(icicle);

        mAdapter = new RecommendedActorSearchAdapter(this, this, mActors, mProgressActors);

        mFilterText = (EditText)findViewById(android.R.id.input);
        mFilterText.addTextChangedListener(this);
        mFilterText.setOnKeyListener(this);

        mListView = (ListView)findViewById(R.id.list);
        mListView.setTextFilterEnabled(true);
        mListView.setAdapter(mAdapter);

        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        // Suggested actors are fetched only on a first start; onQueryComplete passes that cursor
        // to startManagingCursor and does nothing else with it.
        if (icicle == null) {
            mHandler.startQuery(QUERY_TOKEN_REFRESH_RECOMMENDED_ACTORS,
                    ApiContract.Actors.buildSuggestedUri(false), null);
        }
        // The observer exists only in remote mode, which is why onDestroy unregisters it only
        // then.
        if (!mLocalOnly) {
            mObserver = new ObserverAdapter(this, this, Looper.myLooper(),
                    QUERY_TOKEN_CURRENT_ACTORS);
            mObserver.registerObserver();
            mHandler.startQuery(QUERY_TOKEN_CURRENT_ACTORS, mActorUri, Query.PROJECTION);
        }

        // Starts the suggestions loader with no filter, because mFilter is still null at creation.
        getSupportLoaderManager().initLoader(LOADER_ACTORS, null, this);
    }

    @Override
    protected void onDestroy() {
        mFilterText.removeTextChangedListener(this);
        if (!mLocalOnly) {
            mObserver.unregisterObserver();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Uses the same key as the launch extra and the result extra, so restoreActors reads any
        // of them.
        icicle.putParcelableArrayList("com.cytetia.android.intent.extra.TAGGED_ACTORS", saveActors());
    }

    /**
     * Copies the set into an ArrayList because Bundle and Intent take a list of parcelables; the
     * order follows HashSet iteration, so it is not stable between calls.
     */
    private ArrayList<RecommendedActor.Description> saveActors() {
        final ArrayList<RecommendedActor.Description> actorList = new ArrayList<RecommendedActor.Description>();
        for (RecommendedActor.Description actor : mActors) {
            actorList.add(actor);
        }
        return actorList;
    }

    /**
     * Adds without clearing, so the launch extras and the saved state merge into one set; a null
     * bundle changes nothing.
     */
    private void restoreActors(Bundle extras) {
        if (extras != null) {
            ArrayList<RecommendedActor.Description> actorList = extras.getParcelableArrayList("com.cytetia.android.intent.extra.TAGGED_ACTORS");
            for (RecommendedActor.Description actor : actorList) {
                mActors.add(actor);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the selection with RESULT_OK, the same way Done does, instead of
        // cancelling.
        finishAndReturnActors();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ignore events for text updates.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String newText = s.toString();
        // An empty box maps to null, which onCreateLoader treats as no filter.
        mFilter = TextUtils.isEmpty(newText) ? null : newText;

        // restartLoader drops the running loader and calls onCreateLoader again, so each keystroke
        // queries with the new filter.
        getSupportLoaderManager().restartLoader(LOADER_ACTORS, null, this);
    }

    private void finishAndReturnActors() {
        final Intent data = new Intent();
        data.putParcelableArrayListExtra("com.cytetia.android.intent.extra.TAGGED_ACTORS", saveActors());
        setResult(RESULT_OK, data);
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tag:
                // The row view carries its actor description under a view tag; contains compares
                // it by equality with the tagged set.
                final RecommendedActor.Description actor = (RecommendedActor.Description)view.getTag(R.id.viewtag_actor_description);
                final boolean tagged = mActors.contains(actor);
                // In local mode, editing the set is the whole effect; notifying the adapter's Uri
                // reaches the list loader, which queries that same Uri.
                if (mLocalOnly) {
                    if (tagged) {
                        mActors.remove(actor);
                    } else {
                        mActors.add(actor);
                    }
                    getContentResolver().notifyChange(RecommendedActorSearchAdapter.URI, null);
                } else {
                    // In remote mode mActors is left alone here. The provider call carries the
                    // actor as its cookie, onChanged later rebuilds the set, and the completion
                    // callback clears the progress mark.
                    final Uri uri = ApiContract.PublicUsers.buildVideoActorUri(mVideoUrlkey, actor.urlkey);
                    if (tagged) {
                        mHandler.startDelete(DELETE_TOKEN, actor, uri, null, null);
                        mProgressActors.add(actor);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // The insert copies every field of the description, so the provider row
                        // can be rebuilt without another lookup.
                        final ContentValues values = new ContentValues();
                        values.put("actor_urlkey", actor.urlkey);
                        values.put("actor_facebook_id", actor.facebook_id);
                        values.put("actor_first_name", actor.first_name);
                        values.put("actor_last_name", actor.last_name);
                        values.put("actor_name", actor.name);
                        values.put("actor_picture", actor.picture);
                        mHandler.startInsert(INSERT_TOKEN, actor, uri, values);
                        mProgressActors.add(actor);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.clear:
                mFilterText.setText("");
                break;
            case R.id.done:
                finishAndReturnActors();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String selection;
        final String[] selectionArgs;
        // Apply the requested filter.
        if (TextUtils.isEmpty(mFilter)) {
            selection = null;
            selectionArgs = null;
        } else {
            // SQLite GLOB is case sensitive, so both the column and the pattern are upper-cased,
            // and the trailing * makes it a prefix match. For the filter "jo", each argument is
            // "JO*", which matches rows whose name, first name or last name starts with "jo" in
            // any case.
            selection = "UPPER(" + "actor_name" + ") GLOB ?" + " OR UPPER("
                    + "actor_first_name" + ") GLOB ?" + " OR UPPER(" + "actor_last_name"
                    + ") GLOB ?";
            selectionArgs = new String[] {
                    mFilter.toUpperCase() + "*", mFilter.toUpperCase() + "*",
                    mFilter.toUpperCase() + "*"
            };
        }
        return new RequeryCursorLoader(this, RecommendedActorSearchAdapter.URI,
                RecommendedActorSearchAdapter.Query.PROJECTION, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Null detaches the adapter from the cursor the loader is releasing.
        mAdapter.changeCursor(null);
    }

    /**
     * Every non-null result is tied to the activity lifecycle. Only the current actors result is
     * passed on, to the observer, and updates for that token are handled in onChanged.
     */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            startManagingCursor(cursor);
            switch (token) {
                case QUERY_TOKEN_CURRENT_ACTORS:
                    mObserver.changeCursor(cursor);
                    break;
            }
        }
    }

    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    public void onInsertComplete(int token, Object cookie, Uri uri) {
        switch (token) {
            case INSERT_TOKEN:
                // The cookie is the actor given to startInsert, so exactly that actor leaves the
                // progress set.
                final RecommendedActor.Description insertActor = (RecommendedActor.Description)cookie;
                mProgressActors.remove(insertActor);
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    public void onDeleteComplete(int token, Object cookie, int result) {
        switch (token) {
            case DELETE_TOKEN:
                // The cookie is the actor given to startDelete, so exactly that actor leaves the
                // progress set.
                final RecommendedActor.Description deleteActor = (RecommendedActor.Description)cookie;
                mProgressActors.remove(deleteActor);
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    public void onChanged(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            switch (token) {
                case QUERY_TOKEN_CURRENT_ACTORS:
                    // In remote mode the provider is the source of truth, so the set is replaced
                    // rather than merged. The Facebook id is read too, so these compare equal to
                    // the suggested rows, which carry one.
                    mActors.clear();
                    // An empty cursor fails moveToFirst, which leaves mActors empty, meaning no
                    // one is tagged.
                    if (cursor.moveToFirst()) {
                        do {
                            final RecommendedActor.Description actor = new RecommendedActor.Description(
                                    cursor.getString(Query.USER_URLKEY), cursor.getString(Query.USER_FACEBOOK_ID),
                                    cursor.getString(Query.USER_FIRST_NAME),
                                    cursor.getString(Query.USER_LAST_NAME),
                                    cursor.getString(Query.USER_NAME),
                                    cursor.getString(Query.USER_PICTURE));
                            mActors.add(actor);
                        } while (cursor.moveToNext());
                    }
                    // Sends the same notification as a local toggle, so the list refreshes in both
                    // modes.
                    getContentResolver().notifyChange(RecommendedActorSearchAdapter.URI, null);
                    break;
            }
        }
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter hides the soft keyboard and is consumed on both key down and key up, since the
        // action is not checked; any other key returns false so the EditText still handles it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            UIUtils.hideSoftKeyboard(this, v);
            return true;
        }

        return false;
    }
}
