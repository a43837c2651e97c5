/*
 * Lets the user tag actors in a recorded video before moving on to sharing. A loader queries the
 * recommended-actor URI, filtered by the text typed into the input field, and feeds the list
 * adapter. Tapping a row's tag view toggles that actor in a shared set and notifies the adapter's
 * URI so the rows redraw their state. On first creation the provider is asked to refresh suggested
 * actors, and the tagged set survives recreation through the instance bundle. Save passes the set
 * as a list, with the title and progress extras, to PostRecordShareActivity.
 */
package com.cytetia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PostRecordTagActivity
	extends CytetiaPostRecordActivity
	implements View.OnClickListener, TextWatcher,
		NotifyingAsyncQueryHandler.AsyncQueryListener, ObserverAdapter.CursorObserver,
		LoaderManager.LoaderCallbacks<Cursor> {

	/** Actors tagged in this activity. */
	private final Set<RecommendedActor.Description> mActors =
			new HashSet<RecommendedActor.Description>();

	/** Title identifier. */
	private String mTitle;

    /** Asynchronous hander. */
	private NotifyingAsyncQueryHandler mHandler;

	/** Observer that handles internal queries/changes. */
	private ObserverAdapter mObserver;

    /** Elements on the view. */
	private ListView mListView;
    private EditText mFilterText;

    /**
     * Null whenever the input is empty; onCreateLoader reads it to build the selection.
     */
    private String mFilter;

    /** UI adapter. */
    private RecommendedActorSearchAdapter mAdapter;

	/** Token that defines a query for the currently tagged actors. */
	private static final int QUERY_TOKEN_CURRENT_ACTORS = 4000;

	/** Token that defines a request to refresh the list of recommended actors. */
	private static final int QUERY_TOKEN_REFRESH_RECOMMENDED_ACTORS = 4001;

    /** Token that defines an insertion of a new actor */
    private static final int INSERT_TOKEN = 4100;

    /** Token that defines an deletion of a new actor */
    private static final int DELETE_TOKEN = 4200;

    /** Identifies the loader of actors. */
    private static final int LOADER_ACTORS = 3000;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		GoogleAnalyticsTracker.getInstance().trackPageView("/tag/post_record");

		setContentView(R.layout.activity_post_record_tag);
		initProgressBar(icicle);

		// Also called from onRestoreInstanceState; because mActors is a set, re-adding equal
		// actors keeps one copy.
		restoreActors(icicle);

        mTitle = getIntent().getStringExtra("com.cytetia.android.intent.extra.TITLE");
        
		// The adapter receives mActors itself, so changes made in onClick and onChanged are what
		// the rows see.
		mAdapter = new RecommendedActorSearchAdapter(this, this, mActors, null);

        mFilterText = (EditText) findViewById(android.R.id.input);
        mFilterText.addTextChangedListener(this);

		mListView = (ListView) findViewById(R.id.list);
        mListView.setTextFilterEnabled(true);
		mListView.setAdapter(mAdapter);

		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

		// The refresh is requested only on first creation, not when the activity is recreated from
		// a saved bundle.
		if (icicle == null)
			mHandler.startQuery(QUERY_TOKEN_REFRESH_RECOMMENDED_ACTORS, ApiContract.Actors.buildSuggestedUri(false), null);
		
		// initLoader reuses an existing loader across recreation; onTextChanged restarts it
		// whenever the filter changes.
		getSupportLoaderManager().initLoader(LOADER_ACTORS, null, this);
	}

    @Override
    protected void checkUnreleasedVideos(Context _context) {
        // Skip safety check.
    }

    @Override
    protected void checkBetaVersions(Context _context){
        // Skip safety check.
    }

	@Override
	protected void onDestroy() {
        mFilterText.removeTextChangedListener(this);
        super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle icicle) {
		// Saved before super, so the actor list is in the bundle when it is stored.
		saveActors(icicle);
		super.onSaveInstanceState(icicle);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		restoreActors(icicle);
	}

	/**
	 * Indices follow the order of PROJECTION; onChanged reads the currently tagged rows through
	 * them.
	 */
	public interface Query {
        final String[] PROJECTION = new String[] {"_id", "user_urlkey",
                                                  "user_picture", "user_name",
                                                  "user_first_name", "user_last_name",};

		int _ID = 0;
        int USER_URLKEY = 1;
		int USER_PICTURE = 2;
		int USER_NAME = 3;
        int USER_FIRST_NAME = 4;
        int USER_LAST_NAME = 5;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.save: {
			// The set is copied in HashSet iteration order, which is unspecified, so the
			// thumbnails the share screen draws first are not chosen by tagging order.
			final Intent intent = new Intent(this, PostRecordShareActivity.class);
			putProgressExtras(intent);
			intent.putParcelableArrayListExtra("com.cytetia.android.intent.extra.TAGGED_ACTORS", getActorList());
            intent.putExtra("com.cytetia.android.intent.extra.TITLE", mTitle);
			startActivity(intent);
			break;
		}
		case R.id.clear:
            // Clearing fires onTextChanged, which nulls mFilter and restarts the loader
            // unfiltered.
            mFilterText.setText("");
			break;
		case R.id.tag: {
            final RecommendedActor.Description actor =
                (RecommendedActor.Description) v.getTag(R.id.viewtag_actor_description);
            // The row's tag view carries its actor under R.id.viewtag_actor_description; if the
            // actor is already in the set, the tap removes it, otherwise it adds it.
            final boolean removing = mActors.contains(actor);

            if (removing)
				mActors.remove(actor);
			else
				mActors.add(actor);

			// Notify individual views that their tagging status has changed.
			getContentResolver().notifyChange(RecommendedActorSearchAdapter.URI, null);
			break;
		}
		}
	}

	/**
	 * A null bundle is ignored; the key matches the one restoreActors reads.
	 */
	private void saveActors(final Bundle extras) {
		if (extras != null)
            extras.putParcelableArrayList("com.cytetia.android.intent.extra.ACTORS", getActorList());
	}

	private ArrayList<RecommendedActor.Description> getActorList() {
        final ArrayList<RecommendedActor.Description> actorList = new ArrayList<RecommendedActor.Description>();
		for (final RecommendedActor.Description actor: mActors)
			actorList.add(actor);
		return actorList;
	}

	private void restoreActors(final Bundle extras) {
		if (extras != null) {
			ArrayList<RecommendedActor.Description> actorList =
					extras.getParcelableArrayList("com.cytetia.android.intent.extra.ACTORS");

			for (final RecommendedActor.Description actor: actorList)
				mActors.add(actor);
		}
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        final String newText = s.toString();
        // Empty text becomes null so onCreateLoader drops the selection and lists all rows.
        mFilter = TextUtils.isEmpty(newText) ? null : newText;
        getSupportLoaderManager().restartLoader(LOADER_ACTORS, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        String selection;
        String[] selectionArgs;

        if (TextUtils.isEmpty(mFilter)) {
            selection = null;
            selectionArgs = null;
            
        } else {
            // A case-insensitive prefix match on three name columns. Example: typing "jo" gives
            // "JO*", matching a name "John" or a last name "Jones". Any * or ? the user types also
            // acts as a GLOB wildcard.
            selection =
                    "UPPER(actor_name) GLOB ?" + " OR " + "UPPER(actor_first_name) GLOB ?" + " OR " +
                    "UPPER(actor_last_name) GLOB ?";
            selectionArgs = new String[] {mFilter.toUpperCase() + "*", mFilter.toUpperCase() + "*",
                                          mFilter.toUpperCase() + "*"};
        }
        
        return new RequeryCursorLoader(this, RecommendedActorSearchAdapter.URI,
                                       RecommendedActorSearchAdapter.Query.PROJECTION, selection, selectionArgs, null);
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
        // Only QUERY_TOKEN_CURRENT_ACTORS cursors are passed on, to the observer; that observer
        // reports back through onChanged.
        if (cursor != null) {
            startManagingCursor(cursor);
            switch (token) {
            case QUERY_TOKEN_CURRENT_ACTORS:
                mObserver.changeCursor(cursor);
                break;
            }
        }
    }

    @Override
	public void onUpdateComplete(final int token, final Object cookie, final int result) {
	}

	@Override
	public void onInsertComplete(final int token, final Object cookie, final Uri uri) {
		// Inserts and deletes under this screen's tokens only trigger a redraw of the list.
		switch (token) {
        case INSERT_TOKEN:
            mAdapter.notifyDataSetChanged();
            break;
		}
	}

	@Override
	public void onDeleteComplete(final int token, final Object cookie, final int result) {
		switch (token) {
		case DELETE_TOKEN:
            mAdapter.notifyDataSetChanged();
            break;
		}
	}

	@Override
	public void onChanged(final int token, final Object cookie, final Cursor cursor) {
		if (cursor != null) {
			switch (token) {
			case QUERY_TOKEN_CURRENT_ACTORS:
				// The set is cleared first, so it ends up mirroring the cursor; an empty cursor
				// leaves no actor tagged. The cursor has no Facebook id column, so each rebuilt
				// actor carries a null one.
				mActors.clear();

				if (cursor.moveToFirst()) {
					do {
                        final String urlkey = cursor.getString(Query.USER_URLKEY);
                        final String facebook_id = null;
                        final String first_name = cursor.getString(Query.USER_FIRST_NAME);
                        final String last_name = cursor.getString(Query.USER_LAST_NAME);
						final String name = cursor.getString(Query.USER_NAME);
						final String picture = cursor.getString(Query.USER_PICTURE);

						final RecommendedActor.Description actor =
                            new RecommendedActor.Description(urlkey, facebook_id, first_name, last_name, name, picture);

						mActors.add(actor);

					} while (cursor.moveToNext());
				}

				// Notify individual views that their tagging status has changed by
				// changing the cursor (indirectly, by notifying the adapter).
				getContentResolver().notifyChange(RecommendedActorSearchAdapter.URI, null);
				break;
			}
		}
	}
}
