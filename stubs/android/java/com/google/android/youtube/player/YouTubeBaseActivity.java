/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeBaseActivity
 * (the API is a host service, played by the YouTube app, and no registry serves it). The real one
 * hands the activity's lifecycle to its player views; the stand-in's views need none of it.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
