/*
 * Shows one video's detail screen with three tabs (people, comments and sharing), each held by a
 * fragment inside a ViewAnimator, and lets the user like, comment, share, retitle or delete the
 * video. The video comes from the launching intent's data URI and the owner from an intent extra.
 * The starting tab comes from the intent action unless a saved tab index overrides it. Writes go
 * through one NotifyingAsyncQueryHandler, whose completion callbacks are matched by token and
 * close the matching progress dialog, while a CursorLoader keeps the video title current for the
 * share fragment. Sharing counts pending inserts per service in the share fragment and finishes
 * the activity once none remain.
 */
package com.cytetia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.IdMaps;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.provider.ApiUtils;
import com.cytetia.android.ui.adapter.VideoItemAdapter;
import com.cytetia.android.ui.fragment.VideoDetailActorFragment;
import com.cytetia.android.ui.fragment.VideoDetailResponseFragment;
import com.cytetia.android.ui.fragment.VideoDetailShareFragment;
import com.cytetia.android.util.AnimatedTabState;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as the listener for its own tab labels and buttons, for async provider results, for loader
 * callbacks and for the share fragment's status field, so most behaviour is dispatched by view id,
 * token or loader id inside the methods below.
 */
public class VideoDetailActivity extends CytetiaActivity
    implements NotifyingAsyncQueryHandler.AsyncQueryListener, View.OnClickListener,
        View.OnKeyListener, TextView.OnEditorActionListener,
        LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {

    /* intent data */
    private String mVideoUrlkey;
    /**
     * Owner's urlkey from the intent extra; it is compared with mUserUrlkey to decide whether the
     * change-title and delete menu items appear.
     */
    private String mVideoOwnerUrlkey;
    /**
     * Signed-in user's urlkey read from Prefs; onPrepareOptionsMenu calls equals on it, so it must
     * be non-null by the time the menu is prepared.
     */
    private String mUserUrlkey;

    /* strings */
    private String mVideoOwnerName;
    /**
     * Null until the video loader delivers a row; email and SMS sharing pass whatever value it
     * holds at click time.
     */
    private String mVideoTitle;

    /* UI elements */
    private Collection<AnimatedTabState> mTabs = new ArrayList<AnimatedTabState>();
    /**
     * -1 matches no tab, so the first setTab call in onCreate always selects and displays a tab.
     */
    private int mCurrentTabIndex = -1;

    /**
     * Both dialog entry fields are built once in onCreate and reused by the managed dialogs; their
     * text survives recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    private EditText mCommentEntryView;
    private EditText mTitleEntryView;

    /* dialogs */
    private static final int DIALOG_POST_COMMENT = 400;
    private static final int DIALOG_CHANGE_TITLE = 401;
    private static final int DIALOG_DELETE_VIDEO = 402;

    /* PROGRESS DIALOGS */
    private ProgressDialog mProgressTitle;
    /**
     * Each progress dialog is shown when a write starts and is dismissed in the completion
     * callback for that write's token.
     */
    private ProgressDialog mProgressDelete;
    private ProgressDialog mProgressComment;
    private ProgressDialog mProgressLike;
    private ProgressDialog mProgressShare;

    /* DB insert tokens */
    private NotifyingAsyncQueryHandler mHandler;

    /**
     * Like and comment inserts use these tokens, while share inserts reuse the service id as their
     * token. Since all of them are case labels in one switch in onInsertComplete, the service
     * constants must differ from these two values.
     */
    private static final int INSERT_TOKEN_LIKE = 300;
    private static final int INSERT_TOKEN_COMMENT = 301;

    /* DB update tokens */
    private static final int UPDATE_TOKEN_TITLE = 200;

    /* DB delete tokens */
    private static final int DELETE_TOKEN_VIDEO = 101;

    /* LOADERS */
    private static final int LOADER_VIDEO = 3000;

    /* saved state extras */
    private static final String EXTRA_TAB_INDEX = "tab_index";
    /**
     * Keys for the dialog EditTexts' saved view state, written in onSaveInstanceState and read
     * back in onRestoreInstanceState.
     */
    private static final String EXTRA_COMMENT_ENTRY_STATE = "comment_entry_state";
    private static final String EXTRA_TITLE_ENTRY_STATE = "title_entry_state";

    /* fragments */
    private VideoDetailActorFragment mActor;
    private VideoDetailResponseFragment mResponse;
    private VideoDetailShareFragment mShare;

    /* tab indices */
    private static final int TAB_INDEX_PEOPLE = 0;
    /**
     * Tab indices are also child positions in the android.R.id.tabcontent ViewAnimator, because
     * setTab passes them to setDisplayedChild. The layout's children must therefore be ordered
     * people, comment, share.
     */
    private static final int TAB_INDEX_COMMENT = 1;
    private static final int TAB_INDEX_SHARE = 2;

    /**
     * Builds a tab state for one label and makes this activity its click listener; onClick maps
     * the label's view id back to a tab index. The order of insertion into mTabs does not matter,
     * because setTab matches on index.
     */
    private void addTab(int tabIndex, int viewId) {

        Resources res = getResources();
        AnimatedTabState.Colors colors = new AnimatedTabState.Colors(
                res.getColor(R.color.text_tab_video_detail_active),
                res.getColor(R.color.text_tab_video_detail_inactive),
                R.drawable.bg_tab_video_detail_active,
                R.drawable.bg_tab_video_detail_inactive);

        TextView label = (TextView) findViewById(viewId);
        label.setOnClickListener(this);

        AnimatedTabState info = new AnimatedTabState(colors, tabIndex, label);
        mTabs.add(info);
    }

    /**
     * Does nothing when the index is already current. Otherwise it selects the matching tab state,
     * deselects the rest and shows the ViewAnimator child at that position. For example, tapping
     * the share label while on the comment tab deselects states 0 and 1, selects 2 and displays
     * child 2.
     */
    private void setTab(int tabIndex) {
        if (tabIndex != mCurrentTabIndex) {
            for (AnimatedTabState state : mTabs) {
                if (state.index == tabIndex)
                    state.onSelect();
                else
                    state.onDeselect();
            }

            ViewAnimator tabs = (ViewAnimator) findViewById(android.R.id.tabcontent);
            tabs.setDisplayedChild(tabIndex);

            mCurrentTabIndex = tabIndex;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        GoogleAnalyticsTracker.getInstance().trackPageView("/video_detail");
        Log.d("GA", "page: /video_detail");

        setContentView(R.layout.activity_video_detail);

        // Tabs are registered before setTab runs further down, because setTab iterates mTabs.
        addTab(TAB_INDEX_COMMENT, R.id.comment_tab);
        addTab(TAB_INDEX_PEOPLE, R.id.people_tab);
        addTab(TAB_INDEX_SHARE, R.id.share_tab);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        String action = intent.getAction();

        // The data URI must carry a video urlkey; the owner's first name is looked up for use in
        // email and SMS share messages.
        mVideoUrlkey = ApiContract.PublicVideos.getVideoUrlkey(uri);
        mUserUrlkey = Prefs.getUserUrlkey(this);
        mVideoOwnerUrlkey = intent
                .getStringExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY");
        mVideoOwnerName = ApiUtils.getFirstNameFromUserUrlkey(this, mVideoOwnerUrlkey);

        // The action is mapped before the saved state is read, so an unrecognised or null action
        // throws IllegalArgumentException even on recreation. A saved index then replaces the
        // action's choice, and the comment tab is the default when the key is missing.
        int requestedTabIndex = getTabIndexFromIntentAction(action);
        if (icicle != null)
            requestedTabIndex = icicle.getInt(EXTRA_TAB_INDEX, TAB_INDEX_COMMENT);

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, and the fields are taken from it.
        FragmentManager fm = getSupportFragmentManager();
        if (icicle == null) {
            FragmentTransaction ft = fm.beginTransaction();

            mActor = VideoDetailActorFragment.newInstance(mUserUrlkey, mVideoOwnerUrlkey,
                    mVideoUrlkey);
            mResponse = VideoDetailResponseFragment.newInstance(mUserUrlkey, mVideoOwnerUrlkey,
                    mVideoUrlkey);
            mShare = VideoDetailShareFragment.newInstance(mVideoUrlkey);

            ft.add(R.id.tab_content_people, mActor);
            ft.add(R.id.tab_content_comment, mResponse);
            ft.add(R.id.tab_content_share, mShare);

            ft.commit();
        } else {
            // Only the share fragment is fetched again, because it is the only one the activity
            // uses later. mActor and mResponse stay null after recreation, and onInsertComplete
            // gets the response fragment from the fragment manager instead.
            mShare = (VideoDetailShareFragment) fm.findFragmentById(R.id.tab_content_share);
        }

        // One handler serves all inserts, updates and deletes, and the results come back to this
        // activity's callbacks keyed by token. The refresh query below starts only on first
        // creation, and onQueryComplete ignores its cursor, so the title reaches the screen
        // through the loader.
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

        // on create
        if (icicle == null)
            mHandler.startQuery(ApiContract.PublicVideos.buildVideoUriRefresh(mVideoUrlkey), null);

        /* Prime the loaders. */
        getSupportLoaderManager().initLoader(LOADER_VIDEO, null, this);

        setTab(requestedTabIndex);

        /* Views for dialogs. */
        mCommentEntryView = new EditText(this);
        mCommentEntryView.setHint(R.string.video_detail_dialog_post_comment_hint);
        // setFreezesText makes the typed text part of the view's saved state, which
        // onSaveInstanceState stores under EXTRA_COMMENT_ENTRY_STATE.
        mCommentEntryView.setFreezesText(true);
        // The comment field accepts multiline IME input; the title field below leaves out that
        // flag.
        mCommentEntryView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        mTitleEntryView = new EditText(this);
        mTitleEntryView.setHint(R.string.video_detail_dialog_change_title_hint);
        mTitleEntryView.setFreezesText(true);
        mTitleEntryView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The share fragment's status field drives its character counter and hides the keyboard on
        // Enter. The text listener is added here and removed in onPause, so it is never registered
        // twice. setOnKeyListener replaces any earlier listener, so it needs no removal.
        mShare.mStatusView.addTextChangedListener(this);
        mShare.mStatusView.setOnKeyListener(this);
    }

    @Override
    protected void onPause() {
        mShare.mStatusView.removeTextChangedListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The share spinner may still be showing when the activity finishes after sharing, so it
        // is dismissed here rather than left on a window that is going away.
        if (mProgressShare != null) {
            mProgressShare.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The displayed child position equals the tab index, and onCreate reads it back to
        // reselect the same tab.
        icicle.putInt(
                EXTRA_TAB_INDEX,
                ((ViewAnimator) findViewById(android.R.id.tabcontent)).getDisplayedChild());
        icicle.putParcelable(EXTRA_COMMENT_ENTRY_STATE, mCommentEntryView.onSaveInstanceState());
        icicle.putParcelable(EXTRA_TITLE_ENTRY_STATE, mTitleEntryView.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // This runs after onCreate, so both EditTexts already exist when their typed comment and
        // title are put back.
        mCommentEntryView.onRestoreInstanceState(icicle.getParcelable(EXTRA_COMMENT_ENTRY_STATE));
        mTitleEntryView.onRestoreInstanceState(icicle.getParcelable(EXTRA_TITLE_ENTRY_STATE));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            // If no service box is ticked, the share is rejected with a toast. Otherwise the
            // spinner is shown and one insert is started per ticked service, each counted as in
            // flight.
            case R.id.save: {
                if (!someCheckBoxesAreChecked()) {
                    Toast.makeText(this, R.string.video_detail_dialog_enable_some_services,
                            Toast.LENGTH_LONG).show();
                    return;
                } else
                    showSpinner();

                for (Integer serviceId : IdMaps.mServiceCheckBoxId.keySet()) {
                    if (mShare.mCheckBox.get(serviceId).isChecked()) {
                        Uri uri = ApiContract.Share.buildServiceShareUri(mVideoUrlkey, serviceId);
                        incrShareInFlight(serviceId, 1);

                        ContentValues values = new ContentValues();
                        values.put("share_message", mShare.mStatusView.getText()
                                .toString());

                        // The service id is the token, so onInsertComplete can decrement the right
                        // counter. With two ticked services, each counter goes to 1, and the
                        // activity finishes only after both inserts complete.
                        mHandler.startInsert(serviceId, null, uri, values);
                    }
                }

                // If no insert was started, the activity finishes at once; otherwise
                // onInsertComplete finishes it when the last counter reaches zero.
                if (!somethingIsInFlight())
                    finish();
            }
                break;

            case R.id.email:
            case R.id.sms:
                // Email and SMS are sent through UIUtils with the current status text; the title
                // passed is null if the loader has not delivered a row yet.
                String status = mShare.mStatusView.getText().toString();
                if (id == R.id.email)
                    UIUtils.shareEmail(this, mVideoUrlkey, mVideoTitle, mVideoOwnerName, status);
                else
                    UIUtils.shareSMS(this, mVideoUrlkey, mVideoTitle, mVideoOwnerName, status);

                break;

            case R.id.twitter:
            case R.id.posterous:
            case R.id.tumblr:
            case R.id.dropbox: {
                // Maps the tapped service icon to its service id. When that service is not logged
                // in, login is started, and the box is ticked only if the login check passes right
                // after goServiceLogin returns.
                int serviceId = IdMaps.mViewServiceId.get(id);
                if (!Api.serviceIsLoggedIn(Prefs.getAuthToken(this), serviceId)) {
                    UIUtils.goServiceLogin(this, serviceId);
                    if (Api.serviceIsLoggedIn(Prefs.getAuthToken(this), serviceId)) {
                        /* set the checkbox if we logged in */
                        mShare.mCheckBox.get(serviceId).setChecked(true);
                    }
                }
            }
                break;

            case R.id.twitter_checkbox:
                // Toggling the Twitter box recomputes the share fragment's character counter and
                // whether it is visible.
                mShare.updateCharCounter();
                mShare.adjustCharCounterVisibility();
                break;

            case R.id.people_tab:
                setTab(TAB_INDEX_PEOPLE);
                break;

            case R.id.comment_tab:
                setTab(TAB_INDEX_COMMENT);
                break;

            case R.id.share_tab:
                setTab(TAB_INDEX_SHARE);
                break;

            /* List Items START */
            case R.id.like:
                createLike();
                break;

            case R.id.comment:
                showDialog(DIALOG_POST_COMMENT);
                break;

            case R.id.play:
                UIUtils.playVideoFromVideoDetail(this, mVideoUrlkey, mVideoOwnerUrlkey);
                break;

            case R.id.owner_container:
                UIUtils.goProfile(this, mVideoOwnerUrlkey);
                break;

            case R.id.tag_more_container:
                // Opens tag search on this video's actors URI.
                Intent tagSearchIntent = new Intent(
                        null,
                        ApiContract.PublicUsers.buildVideoActorsUri(mVideoUrlkey),
                        this, TagSearchActivity.class);
                startActivity(tagSearchIntent);
                break;

            default:
                break;
        }
    }

    /* services */
    private int incrShareInFlight(int serviceId, int amount) {
        // Adds amount to the service's pending count and returns the new value. The map must
        // already hold an entry for serviceId, because unboxing a missing entry throws
        // NullPointerException.
        int inFlight = mShare.mShareInFlight.get(serviceId) + amount;
        mShare.mShareInFlight.put(serviceId, inFlight);
        return inFlight;
    }

    private boolean someServiceIsInFlight() {
        // True when any service has at least one insert still pending.
        for (Integer id : mShare.mShareInFlight.keySet()) {
            if (mShare.mShareInFlight.get(id) > 0)
                return true;
        }
        return false;
    }

    private boolean somethingIsInFlight() {
        // Only share inserts are counted, so this gives the same answer as someServiceIsInFlight.
        return someServiceIsInFlight();
    }

    private boolean someCheckBoxesAreChecked() {
        // Looks in the share fragment's own checkbox map, not in IdMaps, for any ticked box.
        for (Integer id : mShare.mCheckBox.keySet()) {
            if (mShare.mCheckBox.get(id).isChecked())
                return true;
        }
        return false;
    }

    private void createLike() {
        /* insert the response. */
        ContentValues values = new ContentValues();
        // A like is a response row holding only a time, while a comment also holds the message.
        // Both go to the same video responses URI and are told apart by token.
        values.put("response_time", System.currentTimeMillis());
        Uri likeUri = ApiContract.Responses.buildVideoUri(mVideoUrlkey);
        mHandler.startInsert(INSERT_TOKEN_LIKE, null, likeUri, values);

        /* show a spinner */
        mProgressLike = ProgressDialog.show(this, "",
                getString(R.string.video_detail_dialog_post_like_progress), true, false);
        // The spinner cannot be cancelled; onInsertComplete for INSERT_TOKEN_LIKE dismisses it
        // whether or not the insert succeeded.
        mProgressLike.show();
    }

    private void createComment(String comment) {
        // A null comment starts nothing; the dialog's button already filters out empty text.
        if (comment != null) {
            /* insert the response. */
            ContentValues values = new ContentValues();
            values.put("response_time", System.currentTimeMillis());
            values.put("response_message", comment);
            Uri commentUri = ApiContract.Responses.buildVideoUri(mVideoUrlkey);
            mHandler.startInsert(INSERT_TOKEN_COMMENT, null, commentUri, values);

            mProgressComment = ProgressDialog.show(this, "",
                    getString(R.string.video_detail_dialog_post_comment_progress), true, false);
            mProgressComment.show();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // No editor action is handled; returning false leaves the default behaviour in place.
        switch (actionId) {
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CytetiaIntent.REQUEST_PLAY_VIDEO:
                // When playback returns RESULT_OK, the comment tab is brought forward.
                if (resultCode == RESULT_OK)
                    setTab(TAB_INDEX_COMMENT);
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem changeTitle = menu.findItem(R.id.menu_change_title);
        MenuItem deleteVideo = menu.findItem(R.id.menu_delete_video);
        // The change-title and delete items are shown and enabled only for the video's owner. A
        // null owner urlkey never matches, so the items stay hidden in that case.
        if (mUserUrlkey.equals(mVideoOwnerUrlkey)) {
            changeTitle.setVisible(true);
            changeTitle.setEnabled(true);
            deleteVideo.setVisible(true);
            deleteVideo.setEnabled(true);
        } else {
            changeTitle.setVisible(false);
            changeTitle.setEnabled(false);
            deleteVideo.setVisible(false);
            deleteVideo.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unrecognised items return false without calling super.
        boolean handled;

        switch (item.getItemId()) {

            case R.id.menu_change_title:
                showDialog(DIALOG_CHANGE_TITLE);
                handled = true;
                break;

            case R.id.menu_delete_video:
                showDialog(DIALOG_DELETE_VIDEO);
                handled = true;
                break;

            default:
                handled = false;
                break;

        }

        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A plain CursorLoader hands over a new Cursor on a change, so the title follows the row.
        CursorLoader loader;

        switch (id) {
            // Queries the video row with the list adapter's projection, so column indices come
            // from VideoItemAdapter.Query. An unknown loader id yields null.
            case LOADER_VIDEO:
                loader = new CursorLoader(
                        this,
                        ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey),
                        VideoItemAdapter.Query.PROJECTION, null, null, null);
                break;

            default:
                loader = null;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_VIDEO:
                // An empty cursor leaves the title unchanged; a row updates both mVideoTitle and
                // the share fragment's title.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        /* column 2 of the video projection holds the title */
                        mVideoTitle = cursor.getString(VideoItemAdapter.Query.VIDEO_TITLE);
                        mShare.setVideoTitle(mVideoTitle);
                    }
                    // Resets the position to before the first row, so any other reader of this
                    // cursor starts from the beginning.
                    cursor.moveToPosition(-1);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The activity keeps no reference to the cursor, so there is nothing to release on reset.
        switch (loader.getId()) {
            case LOADER_VIDEO:
                break;
        }
    }

    /**
     * Query results are not used here, including the refresh started in onCreate.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        switch (token) {
            case UPDATE_TOKEN_TITLE:
                // result is the number of rows updated; zero or less is reported as a failure with
                // a long toast.
                mProgressTitle.dismiss();
                if (result > 0)
                    Toast.makeText(this, R.string.video_detail_dialog_change_title_toast_success,
                            Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.video_detail_dialog_change_title_toast_failure,
                            Toast.LENGTH_LONG).show();

                break;
        }
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        VideoDetailResponseFragment responseFrag;
        Loader<Cursor> loader;
        switch (token) {
            /* share inserts use the service as token */
            case CytetiaIntent.SERVICE_FACEBOOK:
            case CytetiaIntent.SERVICE_TWITTER:
            case CytetiaIntent.SERVICE_POSTEROUS:
            case CytetiaIntent.SERVICE_TUMBLR:
            case CytetiaIntent.SERVICE_DROPBOX:
                // One share insert has finished, whatever its outcome, so its counter drops by
                // one. When no service has a pending insert left, the activity finishes, and
                // onDestroy then dismisses the share spinner.
                incrShareInFlight(token, -1);
                if (!somethingIsInFlight())
                    finish();

                break;

            case INSERT_TOKEN_LIKE:

                mProgressLike.dismiss();

                // A null URI means the like was not stored. On success, the response fragment's
                // response loader is forced to reload so the new like appears.
                if (uri != null) {
                    responseFrag = (VideoDetailResponseFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.tab_content_comment);

                    loader = responseFrag.getLoaderManager()
                            .getLoader(VideoDetailResponseFragment.LOADER_RESPONSE);
                    loader.forceLoad();

                } else {
                    Toast.makeText(this, R.string.video_detail_dialog_post_like_toast_failure,
                            Toast.LENGTH_LONG).show();
                }

                Log.d("LIKE", "onInsertComplete() called with INSERT_TOKEN_LIKE");

                break;

            case INSERT_TOKEN_COMMENT:

                mProgressComment.dismiss();

                if (uri != null) {
                    // A stored comment clears the entry field so the next dialog opens empty, then
                    // the response fragment's refresh loader is forced to reload.
                    mCommentEntryView.setText("");

                    responseFrag = (VideoDetailResponseFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.tab_content_comment);

                    loader = responseFrag.getLoaderManager()
                            .getLoader(VideoDetailResponseFragment.LOADER_RESPONSE_REFRESH);
                    loader.forceLoad();

                } else {
                    Toast.makeText(this,
                            R.string.video_detail_dialog_post_comment_toast_failure,
                            Toast.LENGTH_LONG).show();
                }
                Log.d("LIKE", "onInsertComplete() called with INSERT_TOKEN_COMMENT");

                break;
        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        switch (token) {
            case DELETE_TOKEN_VIDEO:
                /*
                 * return to the previous activity once the video
                 * has been deleted
                 */
                mProgressDelete.dismiss();

                // If at least one row was deleted, the activity finishes because the video is
                // gone; otherwise the user stays on the screen and sees a failure toast.
                if (result > 0) {
                    Toast.makeText(this, R.string.video_detail_dialog_delete_video_toast_success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else
                    Toast.makeText(this, R.string.video_detail_dialog_delete_video_toast_failure,
                            Toast.LENGTH_LONG).show();

                break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both overloads route to the Bundle version, passing null args.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        AlertDialog alert;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_POST_COMMENT:
                // Managed dialogs are created once per id and then reused, so this event is
                // recorded when the comment dialog is first built, not each time it is shown.
                GoogleAnalyticsTracker.getInstance().trackEvent("video", "post_comment", mVideoUrlkey, 1);
                Log.d("GA", "event: video/post_comment");

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.video_detail_dialog_post_comment_title);
                builder.setCancelable(true);
                builder.setView(mCommentEntryView);
                builder.setPositiveButton(R.string.video_detail_dialog_post_comment_btn_pos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty text posts nothing; otherwise createComment starts the
                                // insert and its spinner.
                                String comment = mCommentEntryView.getText().toString();
                                if (!TextUtils.isEmpty(comment)) {
                                    createComment(comment);
                                    dialog.dismiss();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.video_detail_dialog_post_comment_btn_neg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling discards the draft so it does not reappear the next
                                // time the dialog opens.
                                mCommentEntryView.setText("");
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                // Keeps the soft keyboard up while the dialog is shown, so the entry field is
                // ready for typing.
                alert.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog = alert;
                break;

            case DIALOG_CHANGE_TITLE:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.video_detail_dialog_change_title_title);
                builder.setCancelable(true);
                builder.setView(mTitleEntryView);
                builder.setPositiveButton(R.string.video_detail_dialog_change_title_btn_pos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoogleAnalyticsTracker.getInstance().trackEvent("video", "change_title", mVideoUrlkey, 1);
                                Log.d("GA", "event: video/change_title");

                                String newVideoTitle = mTitleEntryView.getText().toString();
                                // The field is cleared before the update starts, so the next
                                // change-title dialog opens empty.
                                mTitleEntryView.setText("");

                                Uri uri = ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey);

                                ContentValues values = new ContentValues();
                                values.put("video_title", newVideoTitle);

                                // Updates the video row's title with no selection;
                                // onUpdateComplete closes the spinner and reports the result by
                                // row count.
                                mHandler.startUpdate(UPDATE_TOKEN_TITLE, null, uri, values, null,
                                        null);

                                /* show a spinner */
                                mProgressTitle = ProgressDialog
                                        .show(VideoDetailActivity.this,
                                                "",
                                                getString(R.string.video_detail_dialog_change_title_progress),
                                                true, false);
                                mProgressTitle.show();

                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.video_detail_dialog_change_title_btn_neg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTitleEntryView.setText("");
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                alert.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog = alert;
                break;

            case DIALOG_DELETE_VIDEO:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.video_detail_dialog_delete_video_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.video_detail_dialog_delete_video_body);
                builder.setPositiveButton(R.string.video_detail_dialog_delete_video_btn_pos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoogleAnalyticsTracker.getInstance().trackEvent("video", "delete", mVideoUrlkey, 1);
                                Log.d("GA", "event: video/delete");

                                Uri uri = ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey);
                                // onDeleteComplete closes this spinner and finishes the activity
                                // when a row was deleted.
                                mHandler.startDelete(DELETE_TOKEN_VIDEO, null, uri, null, null);
                                /* show a spinner */
                                mProgressDelete = ProgressDialog
                                        .show(VideoDetailActivity.this,
                                                "",
                                                getString(R.string.video_detail_dialog_delete_video_progress),
                                                true, false);
                                mProgressDelete.show();
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(R.string.video_detail_dialog_delete_video_btn_neg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                alert.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog = alert;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        onPrepareDialog(id, dialog, null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
            case DIALOG_POST_COMMENT:
                // Called before every showing, so focus returns to the entry field even though the
                // dialog instance is reused.
                mCommentEntryView.requestFocus();
                break;

            case DIALOG_CHANGE_TITLE:
                mTitleEntryView.requestFocus();
                break;

            case DIALOG_DELETE_VIDEO:
                break;
        }

    }

    private int getTabIndexFromIntentAction(String intentAction) {
        int index;
        // Only these three app actions are accepted; any other action, including null, throws.
        if ("com.cytetia.android.intent.action.SHARE".equals(intentAction))
            index = TAB_INDEX_SHARE;
        else if ("com.cytetia.android.intent.action.COMMENT".equals(intentAction))
            index = TAB_INDEX_COMMENT;
        else if ("com.cytetia.android.intent.action.VIEW_TAGGED".equals(intentAction))
            index = TAB_INDEX_PEOPLE;
        else
            throw new IllegalArgumentException("Bad action: " + intentAction);

        return index;
    }

    private void showSpinner() {
        // Kept so that onDestroy dismisses it, as the activity finishes once the share is saved.
        ProgressDialog pd = new ProgressDialog(this);
        mProgressShare = pd;
        // The spinner has no title, so only the share-finishing message shows.
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setMessage(getResources().getText(R.string.share_finishing));
        try {
            // show throws BadTokenException when the activity's window is no longer valid; in that
            // case the spinner is skipped and sharing goes on.
            pd.show();
        } catch (WindowManager.BadTokenException e) {
            /* The activity window may no longer be valid; skip the spinner. */
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit of the status text recomputes the share fragment's character counter.
        mShare.updateCharCounter();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        /* not required */

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        /* not required */

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only the key code is checked, so both the down and the up event of Enter are consumed,
        // and returning true stops the field from handling Enter itself.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            /* Hide the soft keyboard if user presses the enter key. */
            UIUtils.hideSoftKeyboard(this, v);
            handled = true;
        }

        return handled;
    }

}
