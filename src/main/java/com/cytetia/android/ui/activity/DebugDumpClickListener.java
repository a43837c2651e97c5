package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Send Debug info: an email to support with the uploads and the uploader's log.
 */
class DebugDumpClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;

	DebugDumpClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.sendDebugDump();
		return true;
	}
}
