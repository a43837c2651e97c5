/*
 * Runs a Facebook sign-in and then a chain of content provider queries that turn the Facebook
 * access token into a logged-in session. A click on connect starts Facebook authorization,
 * onActivityResult hands the result to the Facebook object, and its onComplete callback starts the
 * login query tagged with a fresh attempt nonce. When the login row arrives, three queries start
 * together for the user, suggested friends and followed users. Each of these sets a flag, and
 * checkFinished moves on only once all three are in. The query listener is kept across
 * configuration changes, while the flags, counts, nonce and progress state go through the saved
 * instance state.
 */
package com.cytetia.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.C2DMReceiver;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.PeopleAdapter;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.ServiceUtils;
import com.cytetia.android.util.UIUtils;

/**
 * Acts as its own click listener, Facebook dialog listener and query listener, so every callback
 * of the flow lands in this instance.
 */
public class CreateFacebookConnectActivity extends CytetiaActivity implements View.OnClickListener, Facebook.DialogListener, NotifyingAsyncQueryHandler.AsyncQueryListener {
	/**
	 * Excluded by urlkey from the following query, so this user never adds to the following count
	 * that checkFinished reads.
	 */
	private static final String CYTETIA_STAFF_URLKEY = "LowNavEg";
	
	private static final String APP_ID_CYTETIA_STAGING = "YOUR_FACEBOOK_STAGING_APP_ID";
	private static final String APP_ID_CYTETIA = "YOUR_FACEBOOK_APP_ID";
	private static final String EXTRA_GOT_URLKEY = "got_urlkey";
	private static final String EXTRA_GOT_FRIENDS = "got_friends";
	private static final String EXTRA_GOT_FOLLOWING = "got_following";
	private static final String EXTRA_FOLLOWING_COUNT = "following_count";
	private static final String EXTRA_FRIEND_COUNT = "friend_count";
	/**
	 * Bundle keys pair with the fields of the same meaning; onSaveInstanceState writes them and
	 * onCreate reads them back.
	 */
	private static final String EXTRA_CONNECTION_ATTEMPT_NONCE = "connection_attempt_nonce";
	private static final String EXTRA_WAS_SHOWING_PROGRESS = "was_showing_progress";
	
	// The toCharsString() form of the debug signing certificate, used to pick the staging app id
	private static final String DEBUG_APP_SIGNATURE_20110310 =
		"308201e53082014ea00302010202044d7946c8300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303331303231343634385a170d3132303330393231343634385a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100be4ebf12bb94d801fd4a151eac8c6f09dab5bf4cad78cff255f99468ef18494725129162acf0c97f02d3662fc72649295c88f0ebf464d0fd20ba731d29dd47d9a28ce86ddf613d6f6a3e19c106a727f5ed5f9200a61d66d6367147cb935b83d05363106fdda3aef44680d6af5379a040e9b6fd11dba26d38e9ee4517ff6f1e590203010001300d06092a864886f70d010105050003818100a8d65d5e34f3118a4762ccac23b8efa8b20bb3dbe4fb64349eada87d5137e12ba6618e647abd6df5e580905a10bbbe8b0adf92c90b144efe5d559bea4852d6cf7750cdbf90d9dd85fb9a7bdaa3d6957f10e21032eb3d8008769645bd41abe60f0e451380105aa527a28918278cd491a7fe3044f548644c28aabb2a9241508906";

	/**
	 * Permissions requested in the authorize call made from onClick.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = new String[] { "publish_stream", "offline_access", "email" };

	/**
	 * Tokens tell onQueryComplete which step of the login chain a result belongs to.
	 */
	private static final int QUERY_TOKEN_LOGIN = 1000;
	private static final int QUERY_TOKEN_USER = 1001;
	private static final int QUERY_TOKEN_FRIENDS = 1002;
	private static final int QUERY_TOKEN_FOLLOWING = 1003;
	
	/**
	 * Request code for authorize; onActivityResult passes every result to authorizeCallback, which
	 * sorts out its own requests.
	 */
	private static final int REQ_FACEBOOK = 100;
	
	private Facebook mFacebook;

	private ProgressDialog mProgress;
	
	private NotifyingAsyncQueryHandler.PersistentAsyncQueryListener mQueryListener;
	private NotifyingAsyncQueryHandler mHandler;
	
	/**
	 * Bumped in onComplete and passed as the cookie of every query in that attempt. Results
	 * carrying any other cookie are dropped.
	 */
	private int mConnectionAttemptNonce;
	
	/**
	 * Each is set when its follow-up query returns rows or a cursor; checkFinished needs all
	 * three.
	 */
	private boolean mGotUrlkey;
	private boolean mGotFriends;
	private boolean mGotFollowing;
	
	/**
	 * Row counts from the friends and following queries, used to pick the screen after login.
	 */
	private int mFriendCount;
	private int mFollowingCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoogleAnalyticsTracker.getInstance().trackPageView("/facebook_connect");
		Log.d("GA", "page: /facebook_connect");
		
		setContentView(R.layout.activity_create_facebook_connect);

		// Cookies are cleared only on a fresh start, so a recreated instance leaves alone any
		// cookies set since then.
		if (savedInstanceState == null) {
			// clear Facebook auth cookies
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().removeAllCookie();
		}
		
		// The app id depends on the signing certificate, as decided in appIdFromSignature.
		mFacebook = new Facebook(appIdFromSignature());
		
		// Tracks whether the listener came from the previous instance; a new listener cannot
		// receive results of queries started before.
		boolean gotPersistentListener = true;
		// Null on a first start or when no listener was retained. FragmentActivity keeps its own
		// object in getLastNonConfigurationInstance, so the listener travels as the custom one.
		mQueryListener = (NotifyingAsyncQueryHandler.PersistentAsyncQueryListener) getLastCustomNonConfigurationInstance();
		if (mQueryListener == null) {
			gotPersistentListener = false;
			mQueryListener = new NotifyingAsyncQueryHandler.PersistentAsyncQueryListener();
		}
		// Points the listener at this instance so its results reach the current activity.
		mQueryListener.setListener(this);
		
		// Results pass through the persistent listener rather than straight to this activity, so
		// they survive a recreation.
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), mQueryListener);
		
		if (savedInstanceState != null) {
			// The dialog comes back only when the listener was retained; with a new listener
			// nothing would deliver the pending results, and the dialog would never be dismissed.
			if (gotPersistentListener && savedInstanceState.getBoolean(EXTRA_WAS_SHOWING_PROGRESS)) {
				showProgress();
			}
			
			// Restoring the nonce keeps results of the running attempt matching after recreation.
			mConnectionAttemptNonce = savedInstanceState.getInt(EXTRA_CONNECTION_ATTEMPT_NONCE);
			mGotUrlkey = savedInstanceState.getBoolean(EXTRA_GOT_URLKEY);
			mGotFriends = savedInstanceState.getBoolean(EXTRA_GOT_FRIENDS);
			mGotFollowing = savedInstanceState.getBoolean(EXTRA_GOT_FOLLOWING);
			mFriendCount = savedInstanceState.getInt(EXTRA_FRIEND_COUNT);
			mFollowingCount = savedInstanceState.getInt(EXTRA_FOLLOWING_COUNT);
		}
	}

	/**
	 * Keeps the listener, and with it the results of queries still running, for the next instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The object returned here is the one read back by getLastCustomNonConfigurationInstance
		// in onCreate.
		return mQueryListener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// re-set listener on the off chance the activity was destroyed and restored while mHandler's UI thread callback
		// was in flight-- in that case the new instance of this activity won't get the callback unless we do this
		mQueryListener.setListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity. Clearing the
		// listener stops it from holding this destroyed instance.
		hideProgress();
		mQueryListener.setListener(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only a flag is saved; onCreate rebuilds the dialog itself.
		outState.putBoolean(EXTRA_WAS_SHOWING_PROGRESS, progressShowing());
		outState.putInt(EXTRA_CONNECTION_ATTEMPT_NONCE, mConnectionAttemptNonce);
		outState.putBoolean(EXTRA_GOT_URLKEY, mGotUrlkey);
		outState.putBoolean(EXTRA_GOT_FRIENDS, mGotFriends);
		outState.putBoolean(EXTRA_GOT_FOLLOWING, mGotFollowing);
		outState.putInt(EXTRA_FRIEND_COUNT, mFriendCount);
		outState.putInt(EXTRA_FOLLOWING_COUNT, mFollowingCount);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.connect:
				// The result returns through onActivityResult and authorizeCallback, then to
				// onComplete, onError, onFacebookError or onCancel.
				mFacebook.authorize(CreateFacebookConnectActivity.this, FACEBOOK_PERMISSIONS, REQ_FACEBOOK, this);
				break;
		}
	}
	
	// returns the production or staging Facebook app id based on the signature
	private String appIdFromSignature() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Staging is chosen only for exactly one signature equal to the debug one; more
			// signatures, a different one or a failed lookup all give the production id.
			if (info.signatures.length == 1 && DEBUG_APP_SIGNATURE_20110310.equals(info.signatures[0].toCharsString())) {
				return APP_ID_CYTETIA_STAGING;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return APP_ID_CYTETIA;
	}

	private void checkFinished() {
		// Runs after each of the three follow-up queries, and only the last to arrive gets past
		// this check. For example, following 0 with 3 friends leads to suggested people; following
		// 0 with 0 friends leads to the no-suggestions screen; following 2 leads to all videos.
		if (mGotUrlkey && mGotFriends && mGotFollowing) {
			hideProgress();
			finish();
			// on to new, logged-in flow
			if (mFollowingCount == 0) {
				if (mFriendCount == 0) {
					UIUtils.goNoSuggestedPeopleDuringLogin(this);
				}
				else {
					UIUtils.goSuggestedPeopleDuringLogin(this);
				}
			} else {
				UIUtils.goAllVideosAfterLogin(this);
			}
			// The uploader starts only once the login chain is complete.
			ServiceUtils.startUploader(this);
		}
	}
	
	/**
	 * An empty override, so this screen runs no check of unreleased videos.
	 */
	@Override
	protected void checkUnreleasedVideos(Context context) {
	}

	/* Progress dialog */
	private boolean progressShowing() { return mProgress != null; }
	
	private void showProgress() {
		// Indeterminate and not cancelable (the final false), so it stays until hideProgress
		// dismisses it.
		mProgress = ProgressDialog.show(this, "", "Working...", true, false);
	}
	
	private void hideProgress() {
		// Does nothing when no dialog is shown, so error paths and onDestroy may call it in any
		// state.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
	/* Query callback */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A null cursor is a failed query: this attempt ends with the error, and the dialog is
		// dismissed so the user can press connect again.
		if (cursor == null) {
			if (((Integer) cookie).intValue() == mConnectionAttemptNonce) {
				hideProgress();
				Toast.makeText(this, "An error occurred while logging in", Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Stale result from an earlier attempt. For example, after a second login the nonce is 2,
		// so a late result tagged 1 is ignored, and its cursor closed.
		if (((Integer) cookie).intValue() != mConnectionAttemptNonce) {
			cursor.close();
			return;
		}
		
		// Hands the cursor to the activity to manage from here on; stale cursors above were closed
		// by hand instead.
		startManagingCursor(cursor);
		
		switch(token) {
			// step 1: got login response, save the token
			case QUERY_TOKEN_LOGIN: {
					// An empty login result ends the attempt with the same error as a failed
					// query.
					if (cursor.moveToFirst()) {
						// got login token
						String auth_token = cursor.getString(LoginProjection.LOGIN_AUTH_TOKEN);
						Prefs.setAuthToken(this, auth_token);

						// fetch user object
						Uri userUri = ApiContract.PrivateUsers.buildUri();
						// All three follow-up queries reuse the login cookie, so they count as the
						// same attempt.
						mHandler.startQuery(QUERY_TOKEN_USER, cookie, userUri, UserProjection.PROJECTION, null, null, null);
						
						// fetch friends
						Uri suggestedUri = ApiContract.PublicUsers.buildSuggestedUriBlock();
						mHandler.startQuery(QUERY_TOKEN_FRIENDS, cookie, suggestedUri, PeopleAdapter.Query.PROJECTION, null, null, null);
						
						// fetch following, can't include staff user
						Uri followingUri = ApiContract.PublicUsers.buildFollowingUriBlock();
						// The selection argument binds the staff urlkey to the placeholder,
						// leaving that row out of the count.
						mHandler.startQuery(QUERY_TOKEN_FOLLOWING, cookie, followingUri, PeopleAdapter.Query.PROJECTION,
								"user_urlkey NOT IN (?)",
								new String[] { CYTETIA_STAFF_URLKEY },
								null);
					}
					else {
						hideProgress();
						Toast.makeText(this, "An error occurred while logging in", Toast.LENGTH_LONG).show();
					}
				} break;

			// step 2: got user object, save user urlkey
			case QUERY_TOKEN_USER: {
					if (cursor.moveToFirst()) {
						// The flag is set only when a row exists; with no row, the dialog is
						// hidden and checkFinished never passes for this attempt.
						mGotUrlkey = true;
						
						String urlkey = cursor.getString(UserProjection.USER_URLKEY);
						Prefs.setUserUrlkey(this, urlkey);
						
						// register for push messages
						C2DMReceiver.ensureRegistered(this);

						checkFinished();
					}
					else {
						hideProgress();
						Toast.makeText(this, "An error occurred while logging in", Toast.LENGTH_LONG).show();
					}
				} break;
				
			// query for suggested friends
			case QUERY_TOKEN_FRIENDS: {
					mGotFriends = true;
					// Any cursor counts as done here, even an empty one; zero rows just changes
					// the next screen.
					mFriendCount = cursor.getCount();
					
					checkFinished();
				} break;
				
			// query to see who you're following
			case QUERY_TOKEN_FOLLOWING: {
					mGotFollowing = true;
					mFollowingCount = cursor.getCount();
					
					checkFinished();
				} break;
		}
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		// ignore event
	}
	
	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
		// ignore event
	}

	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {
		// ignore event
	}

	/* Facebook callbacks */
	@Override
	public void onFacebookError(FacebookError e) {
		// Only tracked. No progress dialog is up yet, since it appears in onComplete, so the user
		// can press connect again.
		GoogleAnalyticsTracker.getInstance().trackEvent("app", "facebook error during attempted login", null, 1);
		Log.d("GA", "event: facebook error during attempted login");
	}

	@Override
	public void onError(DialogError e) {
		GoogleAnalyticsTracker.getInstance().trackEvent("app", "failed facebook login", null, 1);
		Log.d("GA", "event: failed facebook login");
	}

	@Override
	public void onComplete(Bundle values) {
		GoogleAnalyticsTracker.getInstance().trackEvent("app", "successful facebook login", null, 1);
		Log.d("GA", "event: successful facebook login");

		// Both values come from the Facebook dialog result and go into the login URI.
		String expires_in = values.getString("expires_in");
		String access_token = values.getString("access_token");

		// start the query for the login token
		Uri uri = ApiContract.Login.buildFacebookUri(access_token, expires_in);
		String[] projection = LoginProjection.PROJECTION;
		// Flags are reset so follow-ups from an earlier attempt cannot complete this one.
		mGotUrlkey = false;
		mGotFriends = false;
		mGotFollowing = false;
		
		// The nonce is incremented before the query. For example, a second attempt tags its
		// queries 2, and any late result tagged 1 is dropped.
		mConnectionAttemptNonce++;
		mHandler.startQuery(QUERY_TOKEN_LOGIN, mConnectionAttemptNonce, uri, projection, null, null, null);
		
		// and show the progress
		showProgress();
	}

	@Override
	public void onCancel() {
		// nothing
	}

	/* Misc boilerplate */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the authorize call would never reach the DialogListener
		// callbacks.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/* Projections */
	private interface LoginProjection {
		/**
		 * Index constants below must match the order of this array.
		 */
		public static final String[] PROJECTION = new String[] {
			"_id",
			"login_auth_token",
		};
		
		public static final int _ID = 0;
		public static final int LOGIN_AUTH_TOKEN = 1;
	}
	
	private interface UserProjection {
		/**
		 * USER_URLKEY is read by column index, so it depends on the column's position here.
		 */
		public static final String[] PROJECTION = new String[] {
			"_id",
			"user_urlkey",
		};
		
		public static final int _ID = 0;
		public static final int USER_URLKEY = 1;
	}
}
