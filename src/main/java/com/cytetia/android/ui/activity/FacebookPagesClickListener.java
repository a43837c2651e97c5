package com.cytetia.android.ui.activity;

import android.content.Intent;
import android.preference.Preference;

import com.cytetia.android.utils.UserSession;

/**
 * Manage Facebook Pages: the web page where the user picks the pages videos go to, in the app's
 * web view, signed in with the session's token.
 */
class FacebookPagesClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;

	FacebookPagesClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final Intent pages = new Intent(activity, WebViewActivity.class);
		pages.putExtra("url", "https://videoapp.example/settings/facebook_pages.android?inapp=true&auth_token="
				+ UserSession.getAuthToken());
		pages.putExtra("screen_name", "Facebook Pages");
		activity.startActivity(pages);
		return true;
	}
}
