package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cytetia.android.api.UserApi;
import com.cytetia.android.utils.LocalizedStrings;

/**
 * Keeps the settings in step with the session: a saved or refused change closes the saving
 * dialog and redraws the screen from the session's user (a refusal is shown first); a service
 * login reloads that user; new texts rebuild the screen.
 */
class SessionUpdateReceiver extends BroadcastReceiver {
	private final SettingsActivity activity;

	SessionUpdateReceiver(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("cytetia.service.logged_in".equals(action)) {
			UserApi.reloadUser();
		} else if ("cytetia.i18n.loaded".equals(action)) {
			activity.restart();
		} else {
			activity.removeDialog(activity.dialogCounter);
			if ("cytetia.api.user_update_failed".equals(action)) {
				Toast.makeText(activity, LocalizedStrings.localize("Your change could not be saved", "Settings save failed")
						+ ": " + intent.getStringExtra("error"), Toast.LENGTH_LONG).show();
			}
			activity.refreshAccountPreferences();
			activity.refreshFacebookSharing();
			activity.refreshNotificationPreferences();
			activity.refreshPrivacyPreferences();
			activity.populateSharingServices();
		}
	}
}
