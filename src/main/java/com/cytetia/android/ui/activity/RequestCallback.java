package com.cytetia.android.ui.activity;

/**
 * Hears, on the main thread, how an ImageLoader request ended: with the image, or rejected (the
 * image could not be fetched or read).
 */
public interface RequestCallback {
	void onComplete(Response r);

	void onRejected(Response r);
}
