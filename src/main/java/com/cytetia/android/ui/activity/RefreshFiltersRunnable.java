package com.cytetia.android.ui.activity;

/**
 * The camera's filters are known: swipes change them, and the label shows the current one.
 */
class RefreshFiltersRunnable implements Runnable {
	private final CaptureVideoActivity activity;

	RefreshFiltersRunnable(CaptureVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.setFilterEnabled(true);
		activity.showFilterLabel(activity.getFilterLabel(activity.currentFilter));
	}
}
