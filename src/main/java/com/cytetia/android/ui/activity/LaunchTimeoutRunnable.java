package com.cytetia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The end of the launch delay: opens the account-creation progress for a just-made account, the
 * home screen for a signed-in user, else the landing screen, and closes LaunchActivity.
 */
class LaunchTimeoutRunnable implements Runnable {
	private final Context context;
	private final LaunchActivity launch;

	LaunchTimeoutRunnable(Context context, LaunchActivity launch) {
		this.context = context;
		this.launch = launch;
	}

	@Override
	public void run() {
		if (launch.isFinishing()) {
			return;
		}
		final Intent next;
		if (launch.shouldShowAccountSpinner()) {
			next = new Intent(context, AccountCreatingSpinnerActivity.class);
		} else if (launch.hasLoggedInUser()) {
			next = new Intent(context, MainActivity.class);
		} else {
			next = new Intent(context, MainLoginActivity.class);
		}
		Log.i("LaunchActivity", "Launch: " + next.getComponent().getClassName());
		context.startActivity(next);
		launch.finish();
	}
}
