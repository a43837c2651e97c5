/*
 * Shows the screen that follows tagging a recorded video. It displays the video's title, owner,
 * screen cap, recency and up to four tagged actors, and lets the user pick social services to
 * share to. onCreate starts an asynchronous query for the upload row keyed by the phone tag in the
 * intent data, and onChanged fills the views and stores the back-end urlkey once that row arrives.
 * Save queues one deferred-tag insert per tagged actor and one share insert per checked service,
 * counting each as in flight. onInsertComplete counts them down and, when none remain, marks the
 * upload file released, starts the uploader and leaves; check box states persist through
 * preferences across pause and resume.
 */
package com.cytetia.android.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.IdMaps;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.provider.ApiUtils;
import com.cytetia.android.ui.adapter.VideoUploadAdapter;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.ObserverAdapter;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.ServiceUtils;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PostRecordShareActivity
	extends CytetiaPostRecordActivity
	implements NotifyingAsyncQueryHandler.AsyncQueryListener, View.OnClickListener,
			ObserverAdapter.CursorObserver {

    /** Title identifier. */
    private String mTitle;
    private TextView mTitleView;

    /** Owner of the video. */
    private TextView mAuthorView;
    private ImageView mAuthorImageView;

    /** Tagged actors. */
    private static final int MAX_ACTORS_DISPLAYED = 4;
    private LinearLayout mActorsView;
    /**
     * One image view per drawn actor, sized in onCreate to the smaller of the actor count and
     * MAX_ACTORS_DISPLAYED.
     */
    private ImageView[] mActorView;
    /**
     * Read from the TAGGED_ACTORS extra; every actor gets a deferred tag on save, but only the
     * first MAX_ACTORS_DISPLAYED are drawn.
     */
    private ArrayList<RecommendedActor.Description> mTaggedActors;

    /** URLkey assigned to this video on the back end. */
    private String mVideoUrlkey;

    /** Screen cap. */
    private ImageView mScreencapView;

    /** Recency. */
    private TextView mRecencyView;
    /**
     * Recording start time in milliseconds from the upload row; onChanged clamps it to the current
     * time before formatting it.
     */
    private long mStartTime;

    /** Control vector: a check box for each service. */
    private HashMap<Integer, CheckBox> mCheckBox = new HashMap<Integer, CheckBox>();

    /** Advertisement of no credentials: each non-Cytetia service has a box to display this. */
    private HashMap<Integer, TextView> mCredential = new HashMap<Integer, TextView>();

    /** Observer that handles internal queries/changes. */
    private ObserverAdapter mVideoUploadAdapter;
    /**
     * Local path of the recorded file, used only to bind the screen-cap thumbnail.
     */
    private String mVideoPath;

    private String mOwnerName;
    private String mOwnerPicture;

    /** Shares of videos to social media sites. */
    private HashMap<Integer, Integer> mShareInFlight = new HashMap<Integer, Integer>();

    /** Pending insertions of deferred tags for the tagged actors. */
    private int mTagInsertionsInFlight;

    /** Asynchronous hander. */
    private NotifyingAsyncQueryHandler mHandler;

    /** Token that defines the query for the video upload details. */
    private static final int QUERY_TOKEN_VIDEOUPLOAD = 700;

	/** Phone tag that identifies this video upload. */
	private String mPhoneTag;

	/** The spinner shown while saving, dismissed when the screen goes. */
	private ProgressDialog mSpinner;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		GoogleAnalyticsTracker.getInstance().trackPageView("/share/post_record");
		Log.d("GA", "page: /share/post_record");

		setContentView(R.layout.activity_post_record_share);
		initProgressBar(icicle);

		final Intent intent = getIntent();

		// The phone tag keys the upload row; it is reused for the details query, for every
		// deferred tag and for the final release update.
		mPhoneTag = ApiContract.VideoUpload.getTag(getIntent().getData());

        mTitle = intent.getStringExtra("com.cytetia.android.intent.extra.TITLE");
        mTaggedActors = intent.getParcelableArrayListExtra("com.cytetia.android.intent.extra.TAGGED_ACTORS");

		// The adapter gets this activity twice, as Context and as CursorObserver, plus the current
		// thread's looper and the same token the details query uses, so its callbacks reach
		// onChanged under QUERY_TOKEN_VIDEOUPLOAD.
		mVideoUploadAdapter = new ObserverAdapter(this, this, Looper.myLooper(), QUERY_TOKEN_VIDEOUPLOAD);
		mVideoUploadAdapter.registerObserver();

		mTitleView = (TextView) findViewById(R.id.title);

        mAuthorView = (TextView) findViewById(R.id.author);
        mAuthorImageView = (ImageView) findViewById(R.id.image);
		mScreencapView = (ImageView) findViewById(R.id.screencap);
		mRecencyView = (TextView) findViewById(R.id.recency);

		// Set up the control vector.
		for (final Integer service: IdMaps.mServiceCheckBoxId.keySet())
            mCheckBox.put(service, (CheckBox) findViewById(IdMaps.mServiceCheckBoxId.get(service).intValue()));

		// Set up the credential boxes.
		for (final Integer service: IdMaps.mServiceCredentialId.keySet())
            mCredential.put(service, (TextView) findViewById(IdMaps.mServiceCredentialId.get(service).intValue()));

		// Handle services relevant to the share machinery.
		for (final Integer service: IdMaps.mServiceCredentialId.keySet())
			mShareInFlight.put(service, 0);

		final int numActors = mTaggedActors.size();
        // Example: with 6 tagged actors, 4 thumbnails are drawn followed by a "+2" label; with 2
        // actors, 2 thumbnails and no label; with none, the actor header is hidden and the strip
        // is left untouched.
        final int numActorsDisplayed = Math.min(numActors, MAX_ACTORS_DISPLAYED);
        if (numActorsDisplayed != 0) {
            mActorsView = (LinearLayout) findViewById(R.id.actors);
            mActorView  = new ImageView[numActorsDisplayed];
            
            // A 12-pixel-wide spacer goes ahead of the first thumbnail.
            View mSpacerView = new View(this);
            mSpacerView.setLayoutParams(new ViewGroup.LayoutParams(12, ViewGroup.LayoutParams.MATCH_PARENT));
            mActorsView.addView(mSpacerView);
            
            for (int i=0; i < numActorsDisplayed; i++) {
                mActorView[i] = new ImageView(this);
                
                // These are raw pixel sizes passed straight to LayoutParams and setPadding (74 by
                // 74 with 7 on each side), not scaled by screen density.
                int imageDim = 74;
                int imagePadding = 7;
                mActorView[i].setLayoutParams(new ViewGroup.LayoutParams(imageDim, imageDim));
                mActorView[i].setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                
                mActorsView.addView(mActorView[i]);
                
                // Each picture is fetched through the shared ImageDownloader into its own slot, in
                // the same order as mTaggedActors.
                ImageDownloader.getInstance().download(mTaggedActors.get(i).picture,
                                                       mActorView[i],
                                                       0,
                                                       R.drawable.img_person_thumb_missing);
            }

            final int numActorsNotDisplayed = numActors - numActorsDisplayed;
            if (numActorsNotDisplayed > 0) {
                TextView plusView = new TextView(this);
                String plusString = new String("+" + Integer.toString(numActorsNotDisplayed));
                plusView.setText(plusString.toCharArray(), 0, plusString.length());
                plusView.setTextColor(Color.BLACK);
                int horizontalPadding = 18;
                plusView.setPadding(horizontalPadding, 0, 0, 0);
                plusView.setGravity(Gravity.CENTER_VERTICAL);
                mActorsView.addView(plusView);
            }
            
            // A tap on the strip reaches the R.id.actors case of onClick, which finishes this
            // screen and returns to the previous activity in the task.
            mActorsView.setOnClickListener(this);
            
        } else
            findViewById(R.id.actor_header).setVisibility(View.GONE);

		mTitleView.setText(UIUtils.titleOrDefault(this, mTitle));

		// Asynchronously and reactively query for video details.
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		// The result arrives in onQueryComplete, which only hands the cursor to the observer
		// adapter; the views are filled later, in onChanged.
		mHandler.startQuery(QUERY_TOKEN_VIDEOUPLOAD, ApiContract.VideoUpload.buildTagUploadUri(mPhoneTag),
				VideoUploadQuery.PROJECTION);
	}

	@Override
	protected void onPause() {
		// Each box's state becomes that service's stored default, which onResume reads back.
		for (final Integer service: mCheckBox.keySet())
			Prefs.setServiceDefault(this, service, mCheckBox.get(service).isChecked());
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the stored defaults overwrite whatever the boxes showed before
		// the pause.
		for (final Integer service: mCheckBox.keySet())
			mCheckBox.get(service).setChecked(Prefs.getServiceDefault(this, service));
	}

    private static final String LOG_TAG = "SHARE";

	/**
	 * Login state is rechecked each time focus changes, for example on return from a login screen
	 * opened by onClick. A logged-in service shows its check box and hides its credential prompt,
	 * and a logged-out one does the reverse. INVISIBLE keeps the layout space, and services with
	 * no credential view only toggle the box.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		for (final Integer service: mCheckBox.keySet()) {
			final boolean logged_in = Api.serviceIsLoggedIn(Prefs.getAuthToken(this), service);

			Log.d(LOG_TAG, String.format("service is %d; logged_in is %s", service, Boolean.valueOf(logged_in).toString()));

			mCheckBox.get(service).setVisibility(logged_in ? View.VISIBLE : View.INVISIBLE);
			if (mCredential.get(service) != null)
				mCredential.get(service).setVisibility(logged_in ? View.INVISIBLE : View.VISIBLE);
		}
	}

    /**
     * Both checks are overridden as no-ops, so any call to them on this screen does nothing.
     */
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
		// The spinner is dismissed here so it does not outlive the activity's window.
		mVideoUploadAdapter.unregisterObserver();
		if (mSpinner != null) {
			mSpinner.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		final int which = v.getId();
		switch (which) {

		case R.id.save: {
			showSpinner();
			
			final Uri actorUri = ApiContract.DeferredTags.buildUri();

			for (final RecommendedActor.Description actor: mTaggedActors) {
				// The counter rises before each insert is started; every completion comes back
				// through onInsertComplete, which lowers it.
				++mTagInsertionsInFlight;
				
				final ContentValues values = new ContentValues();
				
				values.put("deferredtag_actor_urlkey", actor.urlkey);
				values.put("deferredtag_actor_facebook_id", actor.facebook_id);
				values.put("deferredtag_actor_first_name", actor.first_name);
				values.put("deferredtag_actor_last_name", actor.last_name);
				values.put("deferredtag_videoupload_tag", mPhoneTag);
				
				// All deferred tags share one token, so onInsertComplete can tell them from
				// shares, but not from each other.
				mHandler.startInsert(CytetiaIntent.TOKEN_DEFERRED_ACTOR, null, actorUri, values);
			}
			
			boolean toastMe = false;

			for (final Integer service: IdMaps.mServiceCheckBoxId.keySet()) {
				if (mCheckBox.get(service).isChecked()) {
					// mVideoUrlkey is set only in onChanged and stays null until the upload row
					// carries a back-end urlkey. Checked services are then skipped, and a single
					// toast is shown however many were checked.
					if (mVideoUrlkey != null) {
						final Uri uri = ApiContract.Share.buildServiceShareUri(mVideoUrlkey, service);
						incrShareInFlight(service, 1);

						final ContentValues values = new ContentValues();
						values.put("share_message", "");
						// The service id doubles as the insert token, which onInsertComplete uses
						// to find the per-service counter.
						mHandler.startInsert(service, null, uri, values);

					} else {
						// Network connection was lacking when this video was
						// posted, so we can't immediately post it to the
						// checked social media services.
						toastMe = true;
					}
				}
			}

			if (toastMe)
				Toast.makeText(this, "You need a network connection to share", Toast.LENGTH_LONG).show();

			// If nothing was queued (no tagged actors and no share started), no completion
			// callback will arrive, so the release has to happen here.
			if (!somethingIsInFlight())
				releaseFileAndFinish();

            break;
		}
		case R.id.actors: {
			finish();
            break;
        }
		case R.id.email:
		case R.id.sms: {
			// The sender's first name is derived from the stored user urlkey and passed to both
			// share helpers.
			final String myName = ApiUtils.getFirstNameFromUserUrlkey(this, Prefs.getUserUrlkey(this));
            
            if (which == R.id.email)
                UIUtils.shareEmail(this, mVideoUrlkey, mTitle, myName, null);
            else {
                UIUtils.shareSMS(this, mVideoUrlkey, mTitle, myName, null);
            }
			break;
		}
		case R.id.twitter:
		case R.id.dropbox:
		case R.id.posterous:
		case R.id.tumblr: {
			// The view id is mapped to a service id; only a logged-out service opens a login
			// screen, and a tap on a logged-in one does nothing here.
			final int service = IdMaps.mViewServiceId.get(which).intValue();
			if (!Api.serviceIsLoggedIn(Prefs.getAuthToken(this), service))
				UIUtils.goServiceLogin(this, service);
			break;
		}
		}
	}

	/**
	 * Writes the title and a released flag of "1" to the upload row, starts the uploader, then
	 * opens the user's videos before finishing this screen.
	 */
	private void releaseFileAndFinish() {
		GoogleAnalyticsTracker.getInstance().trackEvent("video", "postrecord complete", null, 1);
		Log.d("GA", "event: postrecord complete");

		final ContentValues values = new ContentValues();

		values.put("videoupload_title", mTitle);
		values.put("videoupload_file_released", "1");
		getContentResolver().update(ApiContract.VideoUpload.buildTagUploadUri(mPhoneTag), values, null, null);

		ServiceUtils.startUploader(this);

		UIUtils.goUserVideosAfterRecording(this);
		finish();
	}

	/**
	 * Record the in-flight share request for a service.
	 */
	private int incrShareInFlight(final int which, final int amount) {
		// Unboxes the existing entry, so the service must already be a key, which onCreate's
		// zero-filling provides. Example: a counter at 1 with amount -1 becomes 0.
		final int newValue = mShareInFlight.get(which).intValue() + amount;
		mShareInFlight.put(which, newValue);
		return newValue;
	}

	/**
	 * True as soon as any service has a positive count.
	 */
	private boolean someServiceIsInFlight() {
		for (final Integer service: mShareInFlight.keySet())
			if (mShareInFlight.get(service).intValue() > 0)
				return true;
		return false;
	}

	private boolean somethingIsInFlight() {
		return someServiceIsInFlight() || (mTagInsertionsInFlight > 0);
	}

	@Override
	public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
		// A null cursor is ignored; startManagingCursor ties the cursor's lifetime to this
		// activity's lifecycle.
		if (cursor != null) {
			startManagingCursor(cursor);
			switch (token) {
			case QUERY_TOKEN_VIDEOUPLOAD:
				mVideoUploadAdapter.changeCursor(cursor);
				break;
			}
		}
	}

	@Override
	public void onUpdateComplete(final int token, final Object cookie, final int result) {
	}

	@Override
	public void onInsertComplete(final int token, final Object cookie, final Uri uri) {
		switch (token) {
		case CytetiaIntent.TOKEN_DEFERRED_ACTOR: --mTagInsertionsInFlight; break;
		case CytetiaIntent.SERVICE_FACEBOOK: case CytetiaIntent.SERVICE_TWITTER: case CytetiaIntent.SERVICE_POSTEROUS:
		case CytetiaIntent.SERVICE_TUMBLR: case CytetiaIntent.SERVICE_DROPBOX:
			incrShareInFlight(token, -1);
			break;
		}
		if (!somethingIsInFlight())
			releaseFileAndFinish();
	}

	@Override
	public void onDeleteComplete(final int token, final Object cookie, final int result) {
	}

	/**
	 * Each index is the position of its column in PROJECTION, so the two must change together.
	 */
	private interface VideoUploadQuery {
		final int _ID = 0;

		final int VIDEOUPLOAD_VIDEO_URLKEY = 1;
		final int VIDEOUPLOAD_PATH = 2;
		final int VIDEOUPLOAD_START_TIME = 3;
		final int VIDEO_OWNER_NAME = 4;
		final int VIDEO_OWNER_PICTURE = 5;

		final String[] PROJECTION = new String[] { "_id", "videoupload_video_urlkey",
				"videoupload_path", "videoupload_start_time", "video_owner_name", "video_owner_picture_url"};
	}

	/**
	 * Only the first row is read; an empty cursor leaves the fields and views as they were.
	 */
	@Override
	public void onChanged(final int token, final Object cookie, final Cursor cursor) {
		switch (token) {
		case QUERY_TOKEN_VIDEOUPLOAD:
			if (cursor.moveToFirst()) {
				mVideoUrlkey = cursor.getString(VideoUploadQuery.VIDEOUPLOAD_VIDEO_URLKEY);
				mVideoPath = cursor.getString(VideoUploadQuery.VIDEOUPLOAD_PATH);
				mStartTime = cursor.getLong(VideoUploadQuery.VIDEOUPLOAD_START_TIME);
				mOwnerName = cursor.getString(VideoUploadQuery.VIDEO_OWNER_NAME);
				mOwnerPicture = cursor.getString(VideoUploadQuery.VIDEO_OWNER_PICTURE);

				mAuthorView.setText(UIUtils.titleOrDefault(this, mOwnerName));
				
				VideoUploadAdapter.ThumbnailGetter.getInstance().bind(mScreencapView, mVideoPath);
				ImageDownloader.getInstance().download(mOwnerPicture,
                                                       mAuthorImageView,
                                                       0,
                                                       R.drawable.img_person_thumb_missing);

				final CharSequence relTime =
						DateUtils.getRelativeTimeSpanString(Math.min(mStartTime, System.currentTimeMillis()));
				mRecencyView.setText(relTime);
			}
			break;
        }
    }
	
	/**
	 * The dialog is stored before show so onDestroy can dismiss it. If the window is already gone,
	 * BadTokenException is swallowed and the save continues without a spinner.
	 */
	private void showSpinner() {
		ProgressDialog pd = new ProgressDialog(this);
		mSpinner = pd;
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pd.setMessage(getResources().getText(R.string.share_finishing));
		try {
		    pd.show();
		}
		catch( WindowManager.BadTokenException e) {
		    // The window the dialog belongs to no longer exists.
		}
	}
}
