package com.cytetia.android.ui.activity;

import android.preference.Preference;

/**
 * Asks where the new cover picture comes from.
 */
class CoverPicClickListener implements Preference.OnPreferenceClickListener {
	/** Any pictureMode but the profile picture's makes the upload a cover. */
	private static final int PIC_DIALOG_FOR_COVER = 1;

	private final SettingsActivity activity;

	CoverPicClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.pictureMode = PIC_DIALOG_FOR_COVER;
		activity.showDialogById(SettingsActivity.DIALOG_PIC_PICKER);
		return true;
	}
}
