package com.cytetia.android.ui.widget;

import android.net.Uri;
import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * A "#cats" in a text links to its hashtag: videoapp://h/cats.
 */
class HashTagTransformFilter implements Linkify.TransformFilter {

	@Override
	public String transformUrl(Matcher match, String url) {
		return Uri.encode(url.startsWith("#") ? url.substring(1) : url);
	}
}
