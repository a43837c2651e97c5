package com.cytetia.android.ui.widget;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * A mention "@NAME" in the view's text links to its user: videoapp://u/<user id>.
 */
class MentionTransformFilter implements Linkify.TransformFilter {
	private final String userId;

	MentionTransformFilter(String userId) {
		this.userId = userId;
	}

	@Override
	public String transformUrl(Matcher match, String url) {
		return userId;
	}
}
