package com.cytetia.android.ui.fragment;

import android.view.View;

/**
 * Hides the loading view once the page has content, else checks again later.
 */
class LoadedCheckRunnable implements Runnable {
	private final SCWebViewFragment fragment;

	LoadedCheckRunnable(SCWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.webView == null) {
			return;
		}
		if (fragment.webView.getContentHeight() > 0) {
			fragment.loadingLayout.setVisibility(View.GONE);
		} else {
			fragment.scheduleLoadedCheck();
		}
	}
}
