package com.cytetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app in the store, once they have used it for a while. Each
 * showIfNeeded() counts as a use. "Later" starts the count again, "Sorry, no" and "Rate" end the
 * asking.
 */
public class AppRatingPrompt {
	private static final String PREFS_NAME = "com.cytetia.android.app_rating";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private int uses;
	private int days;
	private int usesAfterLater;
	private int daysAfterLater;
	private String title;
	private String message;
	private String rateText;
	private String laterText;
	private String neverText;

	public AppRatingPrompt(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first prompt comes after at least uses uses over days days; after "Later", the next one
	 * after usesAfterLater more uses over daysAfterLater more days.
	 */
	public void setConditions(int uses, int days, int usesAfterLater, int daysAfterLater) {
		this.uses = uses;
		this.days = days;
		this.usesAfterLater = usesAfterLater;
		this.daysAfterLater = daysAfterLater;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRateText(String rateText) {
		this.rateText = rateText;
	}

	public void setLaterText(String laterText) {
		this.laterText = laterText;
	}

	public void setNeverText(String neverText) {
		this.neverText = neverText;
	}

	public void showIfNeeded() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean("done", false)) {
			return;
		}
		final long now = System.currentTimeMillis();
		final long since = prefs.getLong("since", now);
		final int count = prefs.getInt("uses", 0) + 1;
		final boolean later = prefs.getBoolean("later", false);
		prefs.edit().putLong("since", since).putInt("uses", count).commit();

		if (count < (later ? usesAfterLater : uses) || now - since < (later ? daysAfterLater : days) * DAY) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(rateText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("done", true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							// no store on this device
						}
					}
				})
				.setNeutralButton(laterText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("later", true).putInt("uses", 0)
								.putLong("since", System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton(neverText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("done", true).commit();
					}
				})
				.show();
	}
}
