package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cytetia.android.utils.LocalizedStrings;

/**
 * A save or delete was answered: the progress goes away; on success the screen closes, on failure
 * a toast tells it and the screen stays for another try.
 */
class EditUpdateReceiver extends BroadcastReceiver {
    private final VideoEditActivity activity;

    EditUpdateReceiver(VideoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        final String action = intent.getAction();
        if (action.endsWith("_success")) {
            activity.finish();
        } else if (action.equals("cytetia.api.video_update_failed")) {
            Toast.makeText(activity, LocalizedStrings.localize("Your video could not be saved.", "Video edit error"),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, LocalizedStrings.localize("Your video could not be deleted.", "Video edit error"),
                    Toast.LENGTH_LONG).show();
        }
    }
}
