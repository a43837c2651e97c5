package com.cytetia.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.CytetiaApplication;
import com.cytetia.android.R;

/**
 * About screen, opened from settings. The FAQ, privacy and terms rows open the site's pages in a
 * browser, the feedback row starts an email to support, and the app version is shown below them.
 */
public class SettingsAboutActivity
	extends CytetiaActivity
	implements View.OnClickListener
{
	private static final Uri BASE_SITE_URI = Uri.parse("http://videosite.example/");
	private static final String FEEDBACK_ADDRESS = "android-support@videoapp.example";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		GoogleAnalyticsTracker.getInstance().trackPageView("/settings/about");
		Log.d("GA", "page: /settings/about");

		setContentView(R.layout.activity_settings_about);

		// Null if the version lookup failed, which leaves the text empty.
		((TextView) findViewById(R.id.version)).setText(CytetiaApplication.getAppVersionName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.faq:
			goSitePage("frequently_asked_questions");
			break;

		case R.id.privacy:
			goSitePage("privacy_policy");
			break;

		case R.id.tos:
			goSitePage("terms_of_service");
			break;

		case R.id.feedback:
			sendFeedback();
			break;

		default: break;
		}
	}

	private void goSitePage(String page) {
		Uri uri = BASE_SITE_URI.buildUpon().appendPath(page).build();
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * The subject names the app version and phone model, for example
	 * "Cytetia Feedback - 1.2 - Nexus One".
	 */
	private void sendFeedback() {
		String subject = "Cytetia Feedback - " + CytetiaApplication.getAppVersionName()
				+ " - " + Build.MODEL;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", FEEDBACK_ADDRESS, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(Intent.createChooser(intent, getString(R.string.about_list_feedback)));
	}
}
