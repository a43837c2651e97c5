/*
 * Looks up the clicked about preference in the shared links map and starts an ACTION_VIEW intent
 * for that address from SettingsActivity.
 */
package com.cytetia.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import java.util.HashMap;

/**
 * Opens an about link's page in the browser.
 */
class LinkClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;
	private final HashMap<Preference, String> links;

	LinkClickListener(SettingsActivity activity, HashMap<Preference, String> links) {
		this.activity = activity;
		this.links = links;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(preference))));
		// Returning true tells the preference framework that the click was consumed.
		return true;
	}
}
