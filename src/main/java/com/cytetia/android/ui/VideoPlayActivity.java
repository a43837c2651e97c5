/*
 * Shows a full-screen video player that streams a video through a bound download service, lets the
 * user switch between two bitrates, and lays auto-hiding playback controls over the picture. On
 * creation it binds the service, starts an async query for the video's title, owner and length,
 * guesses a bitrate from the network type and starts a 100 ms polling loop on a Handler. Once the
 * service connects it supplies the stream URI for the current bitrate, which reaches the VideoView
 * through MSG_SET_VIDEO_URI; preparation then starts playback. View rebuilds, quality switches and
 * error retries all run as messages on that one Handler, so they happen in queue order. On destroy
 * it unbinds, sends the service a cancel-download intent and clears every pending message.
 */
package com.cytetia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.service.VideoDownloadService;
import com.cytetia.android.util.ImageDownloader;
import com.cytetia.android.util.NotifyingAsyncQueryHandler;
import com.cytetia.android.util.UIUtils;

public class VideoPlayActivity extends CytetiaActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, Handler.Callback {

    /**
     * Token passed to the async query and matched in onQueryComplete to recognise the video
     * details result.
     */
    private static final int QUERY_TOKEN_VIDEO_DETAILS = 501;
    /**
     * Message codes handled by handleMessage; they are only posted to mHandler, so they just need
     * to be distinct from one another.
     */
    private static final int MSG_MEDIA_POLL = 16000;
    private static final int MSG_HIDE_CONTROLS = 16001;
    private static final int MSG_SETUP_VIDEO_VIEW = 16002;
    private static final int MSG_SET_VIDEO_URI = 16003;

    /**
     * How many milliseconds the controls stay visible before they are hidden
     * again while the video is playing.
     */
    private static final int SHOW_CONTROLS_DELAY = 3000;
    /**
     * Seek bar range used in place of milliseconds; positions are scaled to 0..10000 so the bar
     * works the same for any video length.
     */
    private static final int MAX_SEEK = 10000;

    /**
     * Child indices in the play/pause/progress ViewAnimator; onCreate checks that the layout's
     * children sit at exactly these positions.
     */
    private static final int SWITCHER_PLAY = 0;
    private static final int SWITCHER_PAUSE = 1;
    private static final int SWITCHER_PROGRESS = 2;

    private static final int DIALOG_MEDIAPLAYER_ERROR = 400;

    /**
     * Bitrates in bits per second chosen by guessBitrate; Wi-Fi is treated the same as 4G.
     */
    private static final int BITRATE_2G = 100000;
    private static final int BITRATE_3G = 300000;
    private static final int BITRATE_4G = 700000;
    private static final int BITRATE_WIFI = BITRATE_4G;
    /** Best video bitrate we assume playback device can handle. */
    private static final int BITRATE_BEST = 700000;
    /** Bitrate to switch down to from the best one when the guessed bitrate is the best. */
    private static final int BITRATE_SECOND_BEST = 300000;

    private FrameLayout mVideoViewFrame;
    private VideoView mVideoView;
    private SeekBar mSeekBar;
    private ImageView mOwnerPictureView;
    private TextView mOwnerNameView;
    private TextView mTitleView;
    private TextView mPositionView;
    private TextView mDurationView;
    private View mSeekContainer;
    private View mTitleBar;
    private ImageButton mQualityButton;
    private ViewAnimator mPlayPauseProgressAnimator;
    private NotifyingAsyncQueryHandler mQueryHandler;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; getOtherQuality
     * checks it before asking the service anything.
     */
    private VideoDownloadService mBoundVideoDownloadService;

    /**
     * Fixed once in onCreate from the network type, while mCurrentBitrate changes each time the
     * quality button switches streams.
     */
    private int mGuessedBitrate;
    private int mCurrentBitrate;

    /**
     * Mirrors mPlaying after every play() or pause(); onPrepared reads it to decide whether a
     * freshly prepared stream should start on its own.
     */
    private boolean mWasPlaying = false;
    /**
     * True while the user drags the seek bar, so the poll loop stops moving the thumb under the
     * finger.
     */
    private boolean mSeeking;
    private boolean mPlaying;
    /**
     * Guards MSG_SET_VIDEO_URI so a view gets its URI only once; setupVideoView clears it so a
     * rebuilt view can receive a new one.
     */
    private boolean mUriSet;
    private Uri mVideoFileHttpUri;
    /**
     * Set in onResume and cleared in onPause; play() does nothing while it is false, so a stream
     * prepared in the background does not start.
     */
    private boolean mActivityVisible;

    private String mVideoUrlkey;
    private String mOwnerUrlkey;
    private boolean mFromVideoDetail;
    private Handler mHandler;

    /**
     * Makes the backend play notification fire at most once per activity instance, however often
     * playback is started or resumed.
     */
    private boolean mPlayButtonAlreadyHit = false;

    private boolean mVideoDownloadServiceBound = false;
    private ServiceConnection mVideoDownloadServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to VideoDownloadService; cast the IBinder to get the service instance
            VideoDownloadService.LocalBinder binder = (VideoDownloadService.LocalBinder) service;
            mBoundVideoDownloadService = binder.getService();

            // The stream URI depends on the bitrate, so it can only be fetched once the service
            // exists; onCreate cannot do it, because binding finishes later.
            mVideoFileHttpUri = mBoundVideoDownloadService.getDownloadUri(mVideoUrlkey,
                    mCurrentBitrate);
            // The URI goes through the Handler rather than straight to the view, so it runs after
            // any MSG_SETUP_VIDEO_VIEW already queued and the mUriSet guard applies.
            mHandler.sendEmptyMessage(MSG_SET_VIDEO_URI);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundVideoDownloadService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the flag records the bind so
     * unbindDownloadService skips unbinding when no bind was made.
     */
    private void bindDownloadService() {
        // Bind to the VideoDownloadService
        Intent intent = new Intent(this, VideoDownloadService.class);
        bindService(intent, mVideoDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        mVideoDownloadServiceBound = true;
    }

    private void unbindDownloadService() {
        if (mVideoDownloadServiceBound) {
            // Unbind from the service
            unbindService(mVideoDownloadServiceConnection);
            mVideoDownloadServiceBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        GoogleAnalyticsTracker.getInstance().trackPageView("/video_play");
        Log.d("GA", "page: /video_play");

        // Bound first so the connection can arrive while the rest of setup runs;
        // onServiceConnected then supplies the URI.
        bindDownloadService();

        setContentView(R.layout.activity_video_play);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Intent intent = getIntent();
        final Uri videoUri = intent.getData();
        // The video key comes from the intent's data URI and the owner key and caller flag from
        // extras; both keys are later used for the backend call and the comment screen.
        mVideoUrlkey = ApiContract.PublicVideos.getVideoUrlkey(videoUri);
        mOwnerUrlkey = intent.getStringExtra("com.cytetia.android.intent.extra.VIDEO_OWNER_URLKEY");
        mFromVideoDetail = intent.getBooleanExtra("com.cytetia.android.intent.extra.FROM_VIDEO_DETAIL", false);
        mHandler = new Handler(this);

        mVideoViewFrame = (FrameLayout) findViewById(R.id.play_videoview_frame);

        mSeekBar = (SeekBar) findViewById(R.id.play_slider);
        mPositionView = (TextView) findViewById(R.id.play_position_text);
        mDurationView = (TextView) findViewById(R.id.play_duration_text);
        mPositionView.setText(formatTime(0));
        mDurationView.setText(formatTime(0));

        mSeekContainer = findViewById(R.id.play_controls);
        mTitleBar = findViewById(R.id.play_toolbar);

        mOwnerPictureView = (ImageView) findViewById(R.id.image);
        mOwnerNameView = (TextView) findViewById(R.id.author);
        mTitleView = (TextView) findViewById(R.id.title);
        mQualityButton = (ImageButton) findViewById(R.id.quality);
        mSeekBar.setOnSeekBarChangeListener(this);

        mPlayPauseProgressAnimator = (ViewAnimator) findViewById(R.id.play_play_pause_progress_animator);
        // Fails fast if the layout's children are out of order, because play() and pause() switch
        // children by index and would otherwise show the wrong button.
        if (mPlayPauseProgressAnimator.getChildAt(SWITCHER_PLAY).getId() != R.id.play_play) {
            throw new IllegalStateException("bad setup in play/pause switcher");
        }
        if (mPlayPauseProgressAnimator.getChildAt(SWITCHER_PAUSE).getId() != R.id.play_pause) {
            throw new IllegalStateException("bad setup in play/pause switcher");
        }
        if (mPlayPauseProgressAnimator.getChildAt(SWITCHER_PROGRESS).getId() != R.id.play_progress) {
            throw new IllegalStateException("bad setup in play/pause switcher");
        }
        // Shows the progress child until playback starts and play() swaps in the pause button.
        mPlayPauseProgressAnimator.setDisplayedChild(SWITCHER_PROGRESS);

        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        // The refresh form of the video URI is queried; onQueryComplete fills the title, owner
        // name, picture and length from the result.
        mQueryHandler.startQuery(QUERY_TOKEN_VIDEO_DETAILS,
                ApiContract.PublicVideos.buildVideoUriRefresh(mVideoUrlkey),
                VideoDetailsQuery.PROJECTION);

        setupVideoView();

        // Guess the bitrate from the connection type.
        mGuessedBitrate = guessBitrate();
        mCurrentBitrate = mGuessedBitrate;
        // Shows the HQ-on image only when the guessed bitrate is the best one, for example on
        // Wi-Fi (700000), and HQ-off on mobile data.
        mQualityButton
                .setImageResource(mCurrentBitrate == BITRATE_BEST ? R.drawable.btn_player_hq_on
                        : R.drawable.btn_player_hq_off);

        // Runs before the service has connected, while mVideoFileHttpUri has not yet been set from
        // the service; the URI for the current bitrate is supplied later through
        // MSG_SET_VIDEO_URI.
        mVideoView.setVideoURI(mVideoFileHttpUri);
        // Starts the self-repeating poll that keeps the time labels, seek bar and quality button
        // in step with the player.
        mHandler.sendEmptyMessage(MSG_MEDIA_POLL);
        showControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityVisible = false;
        // Leaving the screen always pauses, which also shows the controls and the play button, so
        // the user sees a paused state on return.
        pause();
    }

    @Override
    protected void onDestroy() {
        unbindDownloadService();
        // Explicit intent with a cancel action sent to the download service, so the download for
        // this screen stops when the activity goes away.
        final Intent cancelDownloadIntent = new Intent(
                "com.cytetia.android.intent.action.CANCEL_DOWNLOAD",
                /* data */ null,
                this, VideoDownloadService.class);
        startService(cancelDownloadIntent);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        // Pending messages are removed so none of them touches the views or the player after
        // destruction; the poll would otherwise reschedule itself forever.
        mHandler.removeMessages(MSG_MEDIA_POLL);
        mHandler.removeMessages(MSG_HIDE_CONTROLS);
        mHandler.removeMessages(MSG_SETUP_VIDEO_VIEW);
        mHandler.removeMessages(MSG_SET_VIDEO_URI);
        super.onDestroy();
    }

    /**
     * Maps the active network to a bitrate: none or disconnected gives 100000, slow mobile
     * subtypes (EDGE, iDEN, GPRS, 1xRTT) give 100000, other mobile subtypes give 300000, WiMAX and
     * Wi-Fi give 700000.
     */
    private int guessBitrate() {
        int bitrate;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();
        if (info == null) {
            bitrate = BITRATE_2G;
        } else if (!info.isConnected()) {
            bitrate = BITRATE_2G;
        } else {
            final int netType = info.getType();
            final int netSubtype = info.getSubtype();
            switch (netType) {
                case ConnectivityManager.TYPE_MOBILE:
                    switch (netSubtype) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            bitrate = BITRATE_2G;
                            break;
                        default:
                            bitrate = BITRATE_3G;
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    bitrate = BITRATE_4G;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    bitrate = BITRATE_WIFI;
                    break;
                default:
                    // We know of only those three connection types.
                    bitrate = BITRATE_2G;
                    break;
            }
        }
        return bitrate;
    }

    /**
     * Replaces the VideoView with a freshly inflated one, since switching streams or recovering
     * from an error needs a new player rather than reusing the old one.
     */
    private void setupVideoView() {
        // Release old video, if any.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        // Clears the frame first so exactly one VideoView is ever attached; the listeners are
        // wired again on each new instance.
        mVideoViewFrame.removeAllViews();

        // Create new video view.
        mVideoView = (VideoView) getLayoutInflater().inflate(R.layout.include_video_play,
                mVideoViewFrame, false);
        mVideoViewFrame.addView(mVideoView);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);

        // Resets the playback flags for the new view; clearing mUriSet lets the next
        // MSG_SET_VIDEO_URI hand this view its URI.
        mSeeking = false;
        mPlaying = false;
        mUriSet = false;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_MEDIA_POLL:
                // Removes any queued poll so only one poll chain exists even if this message was
                // posted more than once.
                mHandler.removeMessages(MSG_MEDIA_POLL);

                int position = mVideoView.getCurrentPosition();
                int duration = mVideoView.getDuration();

                mPositionView.setText(formatTime(position));
                // VideoView reports -1 before the stream is prepared, so the duration label keeps
                // the value from onQueryComplete until a real duration is known.
                if (duration != -1) {
                    mDurationView.setText(formatTime(duration));
                }

                final int percent = mVideoView.getBufferPercentage();
                // Buffer percentage scaled to the seek range, for example 40 percent gives a
                // secondary progress of 4000 out of 10000.
                final int secondaryTarget = percent * MAX_SEEK / 100;
                mSeekBar.setSecondaryProgress(secondaryTarget);

                if (!mSeeking) {
                    // Position scaled to 0..10000 through a long, for example 30000 ms of 120000
                    // ms gives 2500; the long keeps position times 10000 from overflowing an int
                    // past about 214 seconds.
                    int target = (int) ((long) position * MAX_SEEK / mVideoView.getDuration());
                    mSeekBar.setMax(MAX_SEEK);
                    mSeekBar.setProgress(target);
                }

                // Shows HQ-off when the other available quality is higher than the current one,
                // and HQ-on otherwise, including when no switch is possible.
                if (mCurrentBitrate < getOtherQuality()) {
                    mQualityButton.setImageResource(R.drawable.btn_player_hq_off);
                } else {
                    mQualityButton.setImageResource(R.drawable.btn_player_hq_on);
                }

                // Reschedules itself every 100 ms; only onDestroy ends the chain.
                mHandler.sendEmptyMessageDelayed(MSG_MEDIA_POLL, 100);
                break;
            case MSG_HIDE_CONTROLS:
                mHandler.removeMessages(MSG_HIDE_CONTROLS);
                resetShowControls();
                break;
            case MSG_SETUP_VIDEO_VIEW:
                setupVideoView();
                break;
            // Pairs with MSG_SETUP_VIDEO_VIEW: posted right after it, so the URI goes to the new
            // view rather than one about to be discarded.
            case MSG_SET_VIDEO_URI:
                if (!mUriSet) {
                    mVideoView.setVideoURI(mVideoFileHttpUri);
                    mUriSet = true;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unhandled message: " + msg.what);
        }
        return true;
    }

    /**
     * Hides the seek bar, centre button and title bar with their exit animations and drops any
     * pending hide, since they are already hidden.
     */
    private void resetShowControls() {
        mHandler.removeMessages(MSG_HIDE_CONTROLS);
        mSeekContainer.setVisibility(View.INVISIBLE);
        mPlayPauseProgressAnimator.setVisibility(View.INVISIBLE);
        mTitleBar.setVisibility(View.INVISIBLE);
        mSeekContainer.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.play_bottom_disappear));
        mPlayPauseProgressAnimator.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.play_center_disappear));
        mTitleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.play_top_disappear));
    }

    /**
     * Shows the controls and, only while playing, schedules them to hide after 3000 ms; when
     * paused they stay visible.
     */
    private void showControlsAwhile() {
        showControls();
        if (mPlaying) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS,
                    SHOW_CONTROLS_DELAY);
        }
    }

    private void showControls() {
        // Any pending auto-hide is cancelled so the controls stay up until something reschedules
        // or hides them.
        mHandler.removeMessages(MSG_HIDE_CONTROLS);
        final boolean wasVisible = controlsVisible();
        mSeekContainer.setVisibility(View.VISIBLE);
        mPlayPauseProgressAnimator.setVisibility(View.VISIBLE);
        mTitleBar.setVisibility(View.VISIBLE);
        // Entry animations run only when the controls were hidden, so showing them again while
        // visible does not replay the animation.
        if (!wasVisible) {
            mSeekContainer.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.play_bottom_appear));
            mPlayPauseProgressAnimator.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.play_center_appear));
            mTitleBar.startAnimation(AnimationUtils
                    .loadAnimation(this, R.anim.play_top_appear));
        }
    }

    private boolean controlsVisible() {
        return mSeekContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // When opened from the video detail screen, the player returns RESULT_OK to it;
                // otherwise it opens the comment screen for this video and owner before closing.
                if (mFromVideoDetail) {
                    setResult(RESULT_OK);
                    finish();

                } else {
                    UIUtils.commentVideo(this, mVideoUrlkey, mOwnerUrlkey);
                    finish();
                }
                break;

            case R.id.play_ev_intercept:
                // A tap on the video hides the controls only when playing, not seeking and
                // currently shown; in every other case it shows them, with an auto-hide if
                // playing.
                if (mPlaying && !mSeeking && controlsVisible()) {
                    resetShowControls();
                } else {
                    showControlsAwhile();
                }
                break;

            case R.id.quality: {
                // Equals the current bitrate when no switch is possible or the service is not
                // connected, so the tap then does nothing.
                final int newBitrate =  getOtherQuality();
                if (newBitrate != mCurrentBitrate) {
                    if (newBitrate > mCurrentBitrate) {
                        mQualityButton.setImageResource(R.drawable.btn_player_hq_on);
                    } else {
                        mQualityButton.setImageResource(R.drawable.btn_player_hq_off);
                    }
                    // The new stream comes from the service for the new bitrate; the view is then
                    // rebuilt and given that URI, in that order, through the Handler.
                    mVideoFileHttpUri = mBoundVideoDownloadService.getDownloadUri(mVideoUrlkey,
                            newBitrate);
                    mCurrentBitrate = newBitrate;
                    mHandler.sendEmptyMessage(MSG_SETUP_VIDEO_VIEW);
                    mHandler.sendEmptyMessage(MSG_SET_VIDEO_URI);
                    // Runs synchronously before the queued messages, so mWasPlaying is false when
                    // the new stream prepares and onPrepared starts it.
                    pause();
                }
                break;
            }

            case R.id.play_play:
                play();
                break;

            case R.id.play_pause:
                pause();
                break;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3725000 gives 1:02:05, while 65000 has
     * no hours and gives 1:05.
     */
    private String formatTime(long msec) {
        final long sec = msec / 1000;
        final long second = sec % 60;
        final long minute = sec / 60 % 60;
        final long hour = sec / 60 / 60;

        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);

        } else {
            return String.format("%d:%02d", minute, second);
        }
    }

    /**
     * Picks the bitrate the quality button would switch to: from the best it steps down to the
     * guessed bitrate, or to 300000 if the guess was itself the best; from anything else it steps
     * up to 700000.
     */
    private int getOtherQuality() {
        int newBitrate;
        if (mBoundVideoDownloadService == null) {
            // Service not connected yet, or already gone.
            newBitrate = mCurrentBitrate;
        } else if (mCurrentBitrate == BITRATE_BEST) {
            // For example with a guessed 100000 and a current 700000 this yields 100000, and with
            // a guessed 700000 it yields 300000.
            newBitrate = mGuessedBitrate == BITRATE_BEST ? BITRATE_SECOND_BEST : mGuessedBitrate;

            // Can we show lower quality video?
            if (!mBoundVideoDownloadService.hasLowerQuality(mCurrentBitrate, newBitrate)) {
                // No, stick with what we have.
                newBitrate = mCurrentBitrate;
            }

        } else {
            newBitrate = BITRATE_BEST;
            // Can we show higher quality video?
            if (!mBoundVideoDownloadService.hasHigherQuality(mCurrentBitrate, newBitrate)) {
                // No, stick with what we have.
                newBitrate = mCurrentBitrate;
            }
        }
        return newBitrate;
    }

    private void play() {
        if (mActivityVisible) {
            if (!mPlayButtonAlreadyHit) {
                mPlayButtonAlreadyHit = true;
                // The backend call runs on its own thread so the UI thread does not wait on it;
                // the flag above keeps it to the first start.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Api.notifyBackendOfVideoPlay(mVideoUrlkey);
                    }
                }).start();
            }

            mVideoView.start();
            mPlaying = true;
            mWasPlaying = mPlaying;
            // Swaps the centre control to the pause button and hides the controls at once, so the
            // video plays unobstructed.
            if (mPlayPauseProgressAnimator.getDisplayedChild() != SWITCHER_PAUSE) {
                mPlayPauseProgressAnimator.setDisplayedChild(SWITCHER_PAUSE);
            }
            resetShowControls();
        }
    }

    private void pause() {
        // Unlike play(), not gated on visibility, so onPause and completion can always stop
        // playback and bring back the play button.
        mVideoView.pause();
        mPlaying = false;
        mWasPlaying = mPlaying;

        if (mPlayPauseProgressAnimator.getDisplayedChild() != SWITCHER_PLAY) {
            mPlayPauseProgressAnimator.setDisplayedChild(SWITCHER_PLAY);
        }
        showControls();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Inverse of the poll's scaling: progress 2500 of a 120000 ms video seeks to 30000 ms;
            // only user drags seek, so the poll's own setProgress calls cannot feed back.
            final int seekTo = (int) ((long) mVideoView.getDuration() * progress / MAX_SEEK);
            mVideoView.seekTo(seekTo);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showControls();
        // Pauses the player directly instead of calling pause(), so mPlaying stays true and the
        // controls do not switch to the play button during the drag.
        mSeeking = true;
        if (mPlaying) {
            mVideoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mSeeking = false;
        // Playback always resumes after a drag, even if the video was paused before it started.
        play();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Auto-starts a freshly prepared stream unless the last play/pause call left it playing.
        if (!mWasPlaying) {
            play();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Shows the retry/quit dialog and returns true so the player treats the error as handled.
        showDialog(DIALOG_MEDIAPLAYER_ERROR);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        pause();
    }

    /**
     * Column list for the details query; the index constants below must match the order of
     * PROJECTION, so both change together.
     */
    private interface VideoDetailsQuery {
        String[] PROJECTION = {
                "_id",
                "video_title",
                "video_owner_name",
                "video_owner_picture_url",
                "video_length",
        };

        int _ID = 0;
        int VIDEO_TITLE = 1;
        int VIDEO_OWNER_NAME = 2;
        int VIDEO_OWNER_PICTURE = 3;
        int VIDEO_LENGTH = 4;
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            // The activity takes over the cursor's lifecycle, so it is not closed here.
            startManagingCursor(cursor);
            switch (token) {
                case QUERY_TOKEN_VIDEO_DETAILS:
                    if (cursor.moveToFirst()) {
                        String title = cursor.getString(VideoDetailsQuery.VIDEO_TITLE);
                        String ownerName = cursor.getString(VideoDetailsQuery.VIDEO_OWNER_NAME);
                        String ownerPicture = cursor
                                .getString(VideoDetailsQuery.VIDEO_OWNER_PICTURE);
                        int videoDuration = cursor.getInt(VideoDetailsQuery.VIDEO_LENGTH);

                        mTitleView.setText(UIUtils.titleOrDefault(this, title));
                        mOwnerNameView.setText(getString(R.string.video_play_author_format,
                                ownerName));
                        ImageDownloader.getInstance().download(ownerPicture, mOwnerPictureView, 0,
                                R.drawable.img_person_thumb_missing);
                        // The stored length is in seconds, so it is converted to milliseconds; 95
                        // becomes 95000 and is shown as 1:35.
                        mDurationView.setText(formatTime(videoDuration * 1000L));
                    }
                    // Puts the cursor back before its first row after reading it.
                    cursor.moveToPosition(-1);
                    break;
            }
        }
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Delegates to the two-argument form so both entry points build the same dialog.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        final AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_MEDIAPLAYER_ERROR:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.video_play_dialog_mediarecorder_error_title);
                // Not cancelable, so the user must pick retry or quit instead of dismissing it
                // with back.
                builder.setCancelable(false);
                builder.setMessage(R.string.video_play_dialog_mediarecorder_error_body);

                builder.setPositiveButton(
                        R.string.video_play_dialog_mediarecorder_error_btn_pos,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry rebuilds the VideoView and then gives it the current
                                // stream URI, in that queue order, so the new player prepares the
                                // stream again.
                                mHandler.sendEmptyMessage(MSG_SETUP_VIDEO_VIEW);
                                mHandler.sendEmptyMessage(MSG_SET_VIDEO_URI);
                            }
                        });

                builder.setNegativeButton(
                        R.string.video_play_dialog_mediarecorder_error_btn_neg,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Quit closes the player and reports RESULT_CANCELED to the
                                // caller.
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        onPrepareDialog(id, dialog, null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    }
}
