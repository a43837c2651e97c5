package com.cytetia.android.ui.activity;

/**
 * The filters are loaded: the label shows the current one.
 */
class FilterLoadRunnable implements Runnable {
	private final GLCaptureVideoActivity activity;

	FilterLoadRunnable(GLCaptureVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.normalizeFilterIndex();
		activity.onFilterChanged();
	}
}
