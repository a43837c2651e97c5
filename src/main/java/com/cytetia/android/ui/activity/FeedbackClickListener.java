/*
 * Hands a tap on the preference to the settings activity's feedback email.
 */
package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Send us Feedback: an email to support.
 */
class FeedbackClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;

	FeedbackClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.sendFeedbackEmail();
		// Returning true marks the click as handled by this listener.
		return true;
	}
}
