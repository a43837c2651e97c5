/*
 * Lists users from one friend source (suggested, Facebook, Twitter, address book or typed search)
 * and lets the user follow or unfollow them. onCreate picks a refresh URI and a blocking URI from
 * the friend_source extra, checks the refresh URI synchronously for rows, and otherwise loads the
 * blocking one and remembers that it did. onQueryComplete swaps the adapter cursor and counts down
 * queries in flight, which drives the title bar spinner. Follow changes go out as async updates
 * with the urlkey as cookie. The urlkey sits in a set handed to the adapter until onUpdateComplete
 * removes it.
 */
package com.cytetia.android.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.PeopleAdapter;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.UIUtils;

import java.util.HashSet;
import java.util.Set;

public class FindFriendsActivity extends CytetiaActivity implements View.OnClickListener, NotifyingAsyncQueryHandler.AsyncQueryListener, View.OnKeyListener {

	/**
	 * Bundle key for the search text; it is written in onSaveInstanceState and read in the search
	 * case of onCreate.
	 */
	private static final String SAVED_SEARCH_STRING = "saved_search_string";

	private PeopleAdapter mAdapter;

	private NotifyingAsyncQueryHandler mHandler;
	private ListView mListView;
	private TextView mTextInput;

	/**
	 * The refresh URI is tried first; the blocking URI is used when the refresh URI has no rows.
	 * In search mode both hold the same URI.
	 */
	private Uri mUri;
	private Uri mUriBlock;
	private String[] mProjection;
	private int mFriendSource;
	/**
	 * Set only when the blocking URI was used, so only that path can lead to the invite prompt on
	 * an empty result.
	 */
	private boolean mMadeBlockingQuery;
	
	/**
	 * Raised by startQuery and lowered by onQueryComplete; above zero, the spinner shows.
	 */
	private int mNumQueriesInFlight;
	private ProgressBar mTitleBarProgress;
	
	// a set of urlkeys that have an update in progress
	private Set<String> mProgressUrlkeys = new HashSet<String>();
	
	// Query tokens for follow updates
	static final int TOKEN_FOLLOW = 1;
	static final int TOKEN_UNFOLLOW = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FF", "onCreate");

		// 100 = Facebook friends
		mFriendSource = getIntent().getIntExtra("friend_source", CytetiaIntent.SERVICE_FACEBOOK);
		
		setContentView(R.layout.activity_find_friends);
		TextView titleView = (TextView) findViewById(R.id.titlebar_title);
		
		switch(mFriendSource) {
			case CytetiaIntent.SERVICE_SUGGESTED: // suggested
				titleView.setText(R.string.find_friends_suggested);
				mUri = ApiContract.PublicUsers.buildSuggestedUriRefresh();
				mUriBlock = ApiContract.PublicUsers.buildSuggestedUriBlock();
				break;
			case CytetiaIntent.SERVICE_FACEBOOK: // Facebook
				titleView.setText(R.string.find_friends_facebook);
				mUri = ApiContract.PublicUsers.buildSuggestedFacebookUriRefresh();
				mUriBlock = ApiContract.PublicUsers.buildSuggestedFacebookUriBlock();
				break;
			case CytetiaIntent.SERVICE_TWITTER: // Twitter
				titleView.setText(R.string.find_friends_twitter);
				mUri = ApiContract.PublicUsers.buildSuggestedTwitterUriRefresh();
				mUriBlock = ApiContract.PublicUsers.buildSuggestedTwitterUriBlock();
				break;
			case CytetiaIntent.SERVICE_CONTACTS: // address book
				titleView.setText(R.string.find_friends_address_book);
				mUri = ApiContract.PublicUsers.buildSuggestedAddressBookUriRefresh();
				mUriBlock = ApiContract.PublicUsers.buildSuggestedAddressBookUriBlock();
				break;
			case CytetiaIntent.SERVICE_SEARCH: // search
				findViewById(R.id.search_box).setVisibility(View.VISIBLE);
				mTextInput = (TextView) findViewById(R.id.input);
				CharSequence initialSearchString = "";
				if (savedInstanceState != null && savedInstanceState.getCharSequence(SAVED_SEARCH_STRING) != null) {
				    // A saved search text wins over the empty default, so the first query after
				    // recreation repeats the last search.
				    initialSearchString = savedInstanceState.getCharSequence(SAVED_SEARCH_STRING);
				}
				mTextInput.setText(initialSearchString);
				mTextInput.setOnKeyListener(this);
				mTextInput.requestFocus();
				
				findViewById(R.id.follow_all_layout).setVisibility(View.GONE);
				titleView.setText(R.string.find_friends_search_cytetia);
				// Search has no separate refresh URI, so the first query uses the restored or
				// empty text.
				mUri = mUriBlock = ApiContract.PublicUsers.buildSuggestedSearchUriBlock(mTextInput.getText().toString());
				mTextInput.setImeOptions(EditorInfo.IME_ACTION_GO);
				break;
		}
		
		mTitleBarProgress = (ProgressBar) findViewById(R.id.title_loading);
		
		mProjection = PeopleAdapter.Query.PROJECTION;
		
		// Create list adapter
		mAdapter = new PeopleAdapter(this, this, true, true, mProgressUrlkeys);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		
		// Create async query handler
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

		// If we have no suggested users, make a blocking request for them
		if (uriHasData(mUri)) {
			startQuery(mUri, mProjection);
		} else {
			mMadeBlockingQuery = true;
			startQuery(mUriBlock, mProjection);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d("FF", "onSaveInstanceState");

		// Only search mode has an input box. Its text is restored in onCreate's SERVICE_SEARCH case.
		if (mTextInput != null) {
			CharSequence inputText = mTextInput.getText();
		    if (inputText != null) {
		    	savedInstanceState.putCharSequence(SAVED_SEARCH_STRING, mTextInput.getText());
		    }
		}
	}
	
	/**
	 * True when the first row exists; the cursor is closed before returning.
	 */
	private boolean uriHasData(Uri uri) {
		Cursor c = this.getContentResolver().query(uri, mProjection, null, null, null);
		boolean hasData = c.moveToFirst();
		c.close();
		return hasData;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// We're following all the suggested people on the list
			case R.id.follow_all: {
				// One follow update is sent per row of the refresh URI. For example, 3 rows send 3
				// updates and put 3 urlkeys in the progress set.
				Cursor c = this.getContentResolver().query(mUri, mProjection, null, null, null);
				if (c.moveToFirst()) {
					int urlkeyColumnIndex = c.getColumnIndex("user_urlkey");
					
					do {
						String userUrlkey = c.getString(urlkeyColumnIndex);
						followUser(userUrlkey);
					} while (c.moveToNext());
				}
				c.close();
			} break;
			
			// mTextInput is set only in search mode, so this case depends on the clear button
			// being shown only there.
			case R.id.clear: {
				// We need to focus in the textbox before clearing
			    mTextInput.requestFocus();
				mTextInput.setText("");
				UIUtils.showSoftKeyboard(this, mTextInput);
			} break;

			// Follow a specific user on the list
			case R.id.follow: {
				String userUrlkey = (String)v.getTag(R.id.viewtag_user_urlkey);
				Boolean followed_by_you = (Boolean)v.getTag(R.id.viewtag_followed_by_you);
				// The row's tags carry its urlkey and current follow state; the update asks for
				// the opposite state.
				followUnfollowUser(userUrlkey, !followed_by_you);
			} break;
		}
	}
	
	private void followUser(String userUrlkey) {
		followUnfollowUser(userUrlkey, true);
	}
	
	private void followUnfollowUser(String userUrlkey, Boolean follow) {
		ContentValues values = new ContentValues();
		// The new state is written as "1" or "0".
		values.put("user_followed_by_you", follow ? "1" : "0");
		
		// Mark that we are modifying this user
		mProgressUrlkeys.add(userUrlkey);
		
		// Send update request
		mHandler.startUpdate(follow ? TOKEN_FOLLOW : TOKEN_UNFOLLOW, userUrlkey, ApiContract.PublicUsers.buildUserUri(userUrlkey), values, null, null);
		// Redraws so the adapter can show the row's urlkey as in progress.
		mAdapter.notifyDataSetChanged();
		
		// notify change in user following state
		getContentResolver().notifyChange(ApiContract.PublicUsers.buildSuggestedUriRefresh(), null);
		
	}
	
	private void startQuery(Uri uri, String[] projection) {
		mNumQueriesInFlight++;
		// The counter goes up before the query starts, so the spinner is visible while the query
		// runs.
		updateTitleBarProgress();
		mHandler.startQuery(uri, projection);
		
		Log.d("FF", "startQuery");
		Log.d("FF", "mNumQueriesInFlight = " + Integer.valueOf(mNumQueriesInFlight).toString());
	}
	
	private void updateTitleBarProgress() {
		if (mNumQueriesInFlight > 0) {
			mTitleBarProgress.setVisibility(View.VISIBLE);
			mTitleBarProgress.setIndeterminate(true);
		}
		else {
			mTitleBarProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	/* Query callback */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Every completed query lowers the count, whatever its URI.
		mNumQueriesInFlight--;
		updateTitleBarProgress();
		
		mAdapter.changeCursor(cursor);

		// If we did the blocking query and got no results, tell the user
		if (mMadeBlockingQuery && !cursor.moveToFirst()) {
			switch (mFriendSource) {
				case CytetiaIntent.SERVICE_SUGGESTED:
					UIUtils.doSendInvites(this, this.getString(R.string.send_invites_no_suggestions_title));
					break;
				case CytetiaIntent.SERVICE_FACEBOOK:
					UIUtils.doSendInvites(this, this.getString(R.string.send_invites_no_suggestions_title));
					break;
				case CytetiaIntent.SERVICE_TWITTER:
					UIUtils.doSendInvites(this, this.getString(R.string.send_invites_no_suggestions_title));
					break;
				case CytetiaIntent.SERVICE_CONTACTS:
					UIUtils.doSendInvites(this, this.getString(R.string.send_invites_no_suggestions_title));
					break;
			}
		}
		Log.d("FF", "onQueryComplete");
		Log.d("FF", "mNumQueriesInFlight = " + Integer.valueOf(mNumQueriesInFlight).toString());

	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		// Find the user
		String urlkey = (String)cookie;
		
		// Stop tracking the user
		if (cookie != null) {
			// Removing the urlkey ends its in-progress mark; the redraw below reflects that.
			mProgressUrlkeys.remove(cookie);
		}
		
		// Update the adapter data
		mAdapter.notifyDataSetChanged();
		
		// If we got a follow request, check to see if it worked and if so see if it has a pending
		// request and if so then present to the user.
		if (token == TOKEN_FOLLOW) {			
			// Check to see if this person is pending.
			ContentResolver cr = this.getContentResolver();
			Uri uri = ApiContract.PublicUsers.buildUserUri(urlkey);			
			String[] projection = { "_id", "user_private_profile", "user_followed_by_you", "user_following_request_pending" };
			Cursor c = cr.query(uri, projection, null, null, null);
			
			int followedColumnIndex = c.getColumnIndex("user_followed_by_you");
			int pendingColumnIndex = c.getColumnIndex("user_following_request_pending");
			
			if (c.moveToFirst()) {
				if (c.getInt(followedColumnIndex) == 0 && c.getInt(pendingColumnIndex) == 1) {
					// show the message
		            Toast t = Toast.makeText(this, getResources().getString(R.string.follow_private_user), Toast.LENGTH_LONG); 
		            t.setGravity(Gravity.CENTER, 0, 0); 
		            t.show();
				}
			}
			c.close();
		}
	}

	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
		// ignore event
	}

	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {
		// ignore event
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == mTextInput) {
			// Enter rebuilds the search URI from the current text and points both fields at it, so
			// later reads of mUri use the new search.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				String queryString = mTextInput.getText().toString();
				
				Log.d("FF", "onKey starting query with queryString = " + queryString);
				mUri = mUriBlock = ApiContract.PublicUsers.buildSuggestedSearchUriBlock(queryString);
				Log.d("FF", "onKey uri is " + mUri.toString());
				startQuery(mUri, mProjection);
				
				// hide the keyboard 
				UIUtils.hideSoftKeyboard(this, mTextInput);
			}
		}
		
		// Returning false leaves the key event to the view's default handling.
		return false;
	}
	
}
