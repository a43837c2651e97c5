/*
 * Shows beta upgrade notes and lets the user upgrade or, when allowed, dismiss. bindUi reads the
 * extras from the current intent on create and on each new intent, and the back-press counter
 * resets both times.
 */
package com.cytetia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.util.UIUtils;

public class BetaUpgradeActivity extends CytetiaActivity implements View.OnClickListener {

	public static final String EXTRA_NOTES = "notes";
	public static final String EXTRA_CONTINUE = "continue";
	public static final String EXTRA_URL = "url";
	private static final int BACK_PRESS_REQUIREMENT = 10;
	
	private int mBackCounter;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackPageView("/beta_upgrade");
		Log.d("GA", "page: /beta_upgrade");
		setContentView(R.layout.activity_beta_upgrade);
		
		bindUi();
		mBackCounter = 0;
	}

	/**
	 * Both base-class checks are overridden to do nothing on this screen.
	 */
	@Override
	protected void checkBetaVersions(Context context) {
	}

	@Override
	protected void checkUnreleasedVideos(Context context) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the intent makes bindUi and getUrl read the new extras rather than those of
		// the launching intent.
		setIntent(intent);
		bindUi();
		mBackCounter = 0;
	}

	private void bindUi() {

		Intent intent = getIntent();
		String notes = intent.getStringExtra(EXTRA_NOTES);
		
		// Continuing is allowed by default; when false, the dismiss button is hidden and the
		// spacers are shown instead.
		boolean cont = intent.getBooleanExtra(EXTRA_CONTINUE, true);
		findViewById(R.id.dont_upgrade).setVisibility(cont ? View.VISIBLE : View.GONE);
		findViewById(R.id.leftSpacer).setVisibility(cont ? View.GONE : View.VISIBLE);
		findViewById(R.id.rightSpacer).setVisibility(cont ? View.GONE : View.VISIBLE);
		
		((TextView) findViewById(android.R.id.message)).setText(notes);
	}

	private String getUrl() {
		String url = getIntent().getStringExtra(EXTRA_URL);
		return url;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.dont_upgrade:
				dismiss();
				break;
			case R.id.upgrade:
				// Opens the upgrade URL from the extras, then closes this screen.
				UIUtils.goBetaUpgrade(this, getUrl());
				finish();
				break;
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back presses are swallowed until the tenth, which dismisses with the same toast as the
		// button.
		mBackCounter++;
		if (mBackCounter >= BACK_PRESS_REQUIREMENT) {
			dismiss();
		}
	}

	private void dismiss() {
		
		Toast.makeText(this, "You really should upgrade", Toast.LENGTH_LONG).show();
		finish();
	} 
}
