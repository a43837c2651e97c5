/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer
 * (a host service; no registry serves it): a player of YouTube videos and the callbacks of its
 * set-up. YouTubePlayerView is the stand-in's one player.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Plays the video with this YouTube id. */
    void loadVideo(String videoId);

    /** What sets a player up: YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
