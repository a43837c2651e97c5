/*
 * Calls AccountCreatingSpinnerActivity.tick each time it runs, and holds no state besides the
 * activity.
 */
package com.cytetia.android.ui.activity;

/**
 * One tick of the account-creation progress.
 */
class TickRunnable implements Runnable {
	private final AccountCreatingSpinnerActivity activity;

	TickRunnable(AccountCreatingSpinnerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.tick();
	}
}
