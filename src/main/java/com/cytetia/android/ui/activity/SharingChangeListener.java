package com.cytetia.android.ui.activity;

import android.content.Context;
import android.preference.Preference;

import java.util.HashMap;

/**
 * Sends whether the user's actions are pushed to a service (user[service_sharing]).
 */
class SharingChangeListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;
	private final HashMap<Preference, String> services;

	/**
	 * services: each box's service key. context is the screen again.
	 */
	SharingChangeListener(SettingsActivity activity, HashMap<Preference, String> services, Context context) {
		this.activity = activity;
		this.services = services;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.uploadField(String.valueOf(newValue), "user[" + services.get(preference) + "_sharing]");
		return true;
	}
}
