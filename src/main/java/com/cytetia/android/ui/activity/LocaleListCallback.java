package com.cytetia.android.ui.activity;

import com.cytetia.android.api.DeepLinkHandler;

import org.json.JSONArray;

/**
 * The languages the server offers: kept for every settings screen, and shown.
 */
class LocaleListCallback implements DeepLinkHandler.ListCallback {
	private final SettingsActivity activity;

	LocaleListCallback(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void done(JSONArray list) {
		SettingsActivity.localeList = list;
		activity.refreshLocalePreferences();
	}
}
