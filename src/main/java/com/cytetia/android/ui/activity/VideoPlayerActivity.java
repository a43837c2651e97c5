/*
 * Plays either a YouTube video through the YouTube player API or a direct URL in a PlayerVideoView
 * placed in the player_layout frame. onCreate takes a "play_url" extra directly, or fetches the
 * video by "urlkey" with a PlayLoadCallback. startPlayback chooses the view from the "youtube_id:"
 * prefix, and playUrl records the play, then either stores the YouTube id or starts the video
 * view. YouTube playback starts only in onInitializationSuccess, which reads the id playUrl
 * stored.
 */
package com.cytetia.android.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.cytetia.android.R;
import com.cytetia.android.api.VideoApi;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;

public class VideoPlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    private String videoUrl;

    /**
     * Read from the "finish_on_end" extra in onCreate, defaulting to true.
     */
    public boolean finishOnEnd = true;

    /**
     * Only one of videoView and youtubeView is created, chosen by startPlayback.
     */
    private PlayerVideoView videoView = null;
    private YouTubePlayerView youtubeView = null;
    private String youtubeVideoId = null;

    /**
     * Key passed to every YouTubePlayerView.initialize call in this class.
     */
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * Request code for the YouTube recovery dialog, matched in onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    /**
     * Builds a full-size, centered video view and wires completion, prepared, error and tap
     * listeners to it.
     */
    private void setupVideoView() {
        this.videoView = new PlayerVideoView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);


        videoView.setKeepScreenOn(true);

        FrameLayout playerLayout = (FrameLayout)findViewById(R.id.player_layout);
        // Index 0 draws the video below the frame's other children, such as the loading image and
        // progress bar.
        playerLayout.addView(videoView, 0);

        videoView.setOnCompletionListener(new PlaybackCompletionListener(this));

        // One controller is shared by the tap listener and the video view.
        final PlayerMediaController mediaController = new PlayerMediaController(this, this);
        findViewById(R.id.player_layout).setOnClickListener(new PlayerClickListener(this, mediaController));
        videoView.setOnPreparedListener(new PlayerPreparedListener(this));
        videoView.setOnErrorListener(new PlayerErrorListener(this));

        videoView.setMediaController(mediaController);
    }

    private void setupYouTubeView() {
        this.youtubeView = new YouTubePlayerView(this);
        // Initialization is asynchronous; success or failure comes back to this activity's
        // listener methods.
        youtubeView.initialize(DEVELOPER_KEY, this);

        FrameLayout playerLayout = (FrameLayout)findViewById(R.id.player_layout);
        playerLayout.addView(youtubeView, 0);
    }

    // YouTube videos are referenced as "youtube_id:<id>"
    void startPlayback(String url) {
        boolean isYoutubeVid = url.indexOf("youtube_id:") == 0;

        if (isYoutubeVid) {
            setupYouTubeView();
        } else {
            setupVideoView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("VideoPlayerActivity", "onCreate");

        setContentView(R.layout.activity_video_player);
        finishOnEnd = getIntent().getBooleanExtra("finish_on_end", true);

        // "play_url" takes precedence over "urlkey"; in that case the key is used only to record
        // the play. If neither extra is set, nothing plays.
        if (getIntent().getStringExtra("play_url") != null) {
            final String url = getIntent().getStringExtra("play_url");
            final String urlKey = getIntent().getStringExtra("urlkey");
            // Must run before playUrl, because playUrl uses videoView for non-YouTube URLs.
            startPlayback(url);
            playUrl(url, urlKey);
        } else if (getIntent().getStringExtra("urlkey") != null) {
            final String urlKey = getIntent().getStringExtra("urlkey");
            VideoApi.fetchVideo(urlKey, new PlayLoadCallback(this, urlKey));
        }
    }

    public void playUrl(String url, String urlKey) {
        Log.i("VideoPlayerActivity", "Set url: " +  url);

        final boolean youtubeVid = url != null && url.indexOf("youtube_id:") == 0;

        // A null URL shows a "not available" alert whose Close button only dismisses it, and
        // nothing is played.
        if (url == null) {

            Analytics.trackEvent("trying to play empty url video");

            final String msg = LocalizedStrings.localize(
                    "This video is not available yet, please try again soon.",
                    "Video not available alert content");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LocalizedStrings.localize("Video not available",
                    "Video not available alert title"))
                    .setMessage(msg)
                    .setNeutralButton(LocalizedStrings.localize("Close",
                            "Alert close button"), null)
                    .show();

            return;
        }

        // With a key, the play is recorded through VideoApi and analytics gets the key; without
        // one, analytics gets the literal "url".
        if (urlKey != null) {
            VideoApi.recordPlay(urlKey);
            Analytics.trackEvent("video played",
                    "urlkey", urlKey,
                    "youtubeVid", youtubeVid);
        } else {
            Analytics.trackEvent("video played",
                    "urlkey", "url",
                    "youtubeVid", youtubeVid);
        }

        if (youtubeVid) {
            // "youtube_id:abc123" splits into "" and "abc123", and the last part is kept as the
            // id.
            String[] parts = url.split("youtube_id:");
            youtubeVideoId = parts[parts.length - 1];
        } else {
            videoUrl = url;
            if (videoUrl.indexOf("://") != -1) {
                videoView.setVideoURI(Uri.parse(videoUrl));
            } else {
                videoView.setVideoPath(videoUrl);
            }
            videoView.start();
        }
    }

    /**
     * When show is false, the progress bar and loading image fade out; when true, both are set to
     * GONE at once. Both YouTube callbacks pass true.
     */
    public void showLoading(boolean show) {

        if (!show) {
            findViewById(R.id.loading_progress_bar).startAnimation(createFadeAnimation(1.0f, 0.0f));
            findViewById(R.id.player_loading_image).startAnimation(createFadeAnimation(1.0f, 0.0f));
        } else {
            findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
            findViewById(R.id.player_loading_image).setVisibility(View.GONE);
        }

    }

    /**
     * Builds a 100 ms decelerating fade from full to zero opacity that holds its end state, does
     * not repeat and reports to FadeAnimationListener.
     */
    AlphaAnimation createFadeAnimation(float opacitySrc, float opacityDest) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(100);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setRepeatCount(0);

        animation.setAnimationListener(new FadeAnimationListener(this));
        return animation;
    }

    /* Misc event handlers */

    public void onBackPressed() {
        // Back finishes the activity directly.
        finish();
    }

    /* on Activity Lifecycle events */

    public void onPause() {
        Log.i("VideoPlayerActivity", "onPause");
        super.onPause();

    }
    public void onResume() {
        Log.i("VideoPlayerActivity", "onResume");
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    /* YouTube player callbacks */

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own state, so the stored id is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            Log.d("VideoPlayerActivity", "onInitializationSuccess youtube");
            showLoading(true);

            player.loadVideo(youtubeVideoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Log.d("VideoPlayerActivity", "onInitializationFailure youtube");
        showLoading(true);

        // A recoverable error shows the library's dialog under RECOVERY_DIALOG_REQUEST, and
        // onActivityResult then retries; any other error shows a toast with the result text.
        if (result.isUserRecoverableError()) {
            Analytics.trackEvent("video player youtube failure to init",
                    "recoverable", true);

            Log.d("VideoPlayerActivity", "Can be recovered");
            result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Analytics.trackEvent("video player youtube failure to init",
                    "recoverable", false);

            String errorMessage = String.format("Failure to load youtube player: %s", result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns youtubeView, which is null if playback used the plain video view.
     */
    protected YouTubePlayer.Provider getYouTubePlayer() {
        return youtubeView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the recovery request retries initialization with the same listener.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            getYouTubePlayer().initialize(DEVELOPER_KEY, this);
        }
    }

}
