package com.cytetia.android.ui.activity;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

/**
 * The three approval boxes act as one choice: checking one unchecks the others and sends its
 * place as the approval mode (0 manual, 1 auto for friends, 2 all); the checked one can't be
 * unchecked by itself.
 */
class PrivacyChangeListener implements Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;
	private final CheckBoxPreference[] modes;

	PrivacyChangeListener(SettingsActivity activity, CheckBoxPreference[] modes) {
		this.activity = activity;
		this.modes = modes;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (!(Boolean) newValue) {
			return false;
		}
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] == preference) {
				activity.uploadField(Integer.toString(i), "user[approval_mode]");
			} else {
				modes[i].setChecked(false);
			}
		}
		return true;
	}
}
