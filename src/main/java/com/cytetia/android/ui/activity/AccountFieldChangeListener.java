package com.cytetia.android.ui.activity;

import android.preference.Preference;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a changed account field to the server as its user[...] field; the summary shows the
 * server's value once it answers.
 */
class AccountFieldChangeListener implements Preference.OnPreferenceChangeListener {
	/** The server's field of each account preference. */
	private static final Map<String, String> FIELDS = new HashMap<String, String>();
	static {
		FIELDS.put("account.first.name", "user[first_name]");
		FIELDS.put("account.last.name", "user[last_name]");
		FIELDS.put("account.email", "user[email]");
		FIELDS.put("account.phone", "user[phone]");
		FIELDS.put("account.bio", "user[bio]");
		FIELDS.put("account.location", "user[location]");
		FIELDS.put("account.animal", "user[spirit_animal]");
		FIELDS.put("account.relationship", "user[relationship]");
		FIELDS.put("account.dob", "user[birthday]");
		FIELDS.put("account.show_facebook", "user[show_facebook]");
		FIELDS.put("account.show_twitter", "user[show_twitter]");
		FIELDS.put("account.show_instagram", "user[show_instagram]");
	}

	private final SettingsActivity activity;

	AccountFieldChangeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.uploadField(String.valueOf(newValue), FIELDS.get(preference.getKey()));
		return true;
	}
}
