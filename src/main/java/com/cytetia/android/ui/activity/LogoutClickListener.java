/*
 * Hands a click on the logout preference to SettingsActivity.logOut.
 */
package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Logout: SettingsActivity.logOut.
 */
class LogoutClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;

	LogoutClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.logOut();
		// Returning true tells the preference framework that the click was consumed.
		return true;
	}
}
