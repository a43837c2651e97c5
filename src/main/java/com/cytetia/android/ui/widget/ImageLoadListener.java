package com.cytetia.android.ui.widget;

/**
 * Fades the image in once loaded; an image that was already at hand shows at once.
 */
class ImageLoadListener implements Runnable {
	private final FadeInSmartImageView view;

	ImageLoadListener(FadeInSmartImageView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (!view.fromCache) {
			view.startAnimation(view.fadeAnimation);
		}
	}
}
