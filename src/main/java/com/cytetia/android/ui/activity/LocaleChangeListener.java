/*
 * Stores the picked locale code on SettingsActivity and uploads it as the user's locale field.
 */
package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Sends the chosen language (user[locale]; "" for automatic).
 */
class LocaleChangeListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;

	LocaleChangeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The activity keeps the code, so later reads on the screen see the new choice.
		activity.localeCode = (String) newValue;
		activity.uploadField(activity.localeCode, "user[locale]");
		// Returning true lets the preference save the new value.
		return true;
	}
}
