package com.cytetia.android.ui.activity;

import com.cytetia.android.api.DeepLinkHandler;

import org.json.JSONArray;

/**
 * The countries the server offers: kept for every settings screen, and shown.
 */
class CountryListCallback implements DeepLinkHandler.ListCallback {
	private final SettingsActivity activity;

	CountryListCallback(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void done(JSONArray list) {
		SettingsActivity.countryList = list;
		activity.refreshLocalePreferences();
	}
}
