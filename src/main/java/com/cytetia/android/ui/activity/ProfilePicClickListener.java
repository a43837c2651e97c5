/*
 * Opens the picture-source dialog for the profile picture when its preference is clicked.
 */
package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Asks where the new profile picture comes from.
 */
class ProfilePicClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;

	ProfilePicClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// pictureMode is set before the dialog shows, so the later picture result is tied to the
		// profile picture.
		activity.pictureMode = SettingsActivity.PIC_DIALOG_FOR_PROFILE;
		activity.showDialogById(SettingsActivity.DIALOG_PIC_PICKER);
		return true;
	}
}
