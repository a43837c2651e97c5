/*
 * Stores the picked country on the settings activity, then sends it to the server as one form
 * field.
 */
package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Sends the chosen country (user[country]; "" for automatic).
 */
class CountryChangeListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;

	CountryChangeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.countryCode = (String) newValue;
		// countryCode is set first, and that stored value is what uploadField sends.
		activity.uploadField(activity.countryCode, "user[country]");
		// Returning true lets the preference keep the new value.
		return true;
	}
}
