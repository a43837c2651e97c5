/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubeInitializationResult (a host service; no registry
 * serves it): why a player could not be set up.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    /** The player was set up without a developer key. */
    DEVELOPER_KEY_INVALID;

    /** Only the app's maker can mend a missing key. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** Tells the user what failed; nothing comes back to the activity for requestCode. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("YouTube: " + name()).create();
    }
}
