package com.cytetia.android.ui.activity;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.cytetia.android.utils.Analytics;

/**
 * The vintage filters setting is the box's own stored value (DeviceSupport reads it); the change
 * is only tracked.
 */
class VintageFilterChangeListener implements Preference.OnPreferenceChangeListener {

	VintageFilterChangeListener(SettingsActivity activity, CheckBoxPreference preference) {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Analytics.trackEvent("vintage filters", "enabled", newValue);
		return true;
	}
}
