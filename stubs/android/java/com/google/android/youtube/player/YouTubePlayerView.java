/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerView
 * (a host service: the YouTube app plays the videos; no registry serves it). The stand-in's player
 * shows the id of the video it plays, in place of its picture. Set-up answers on the main thread
 * after initialize returns, as the YouTube app's answer does; a player is never restored.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView picture;

    public YouTubePlayerView(Context context) {
        super(context);
        picture = new TextView(context);
        picture.setGravity(Gravity.CENTER);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (developerKey == null || developerKey.length() == 0) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                        public void loadVideo(String videoId) {
                            Log.i("YouTubePlayerView", "playing " + videoId);
                            picture.setText("YouTube " + videoId);
                        }
                    }, false);
                }
            }
        });
    }
}
