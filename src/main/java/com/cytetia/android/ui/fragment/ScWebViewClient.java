package com.cytetia.android.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Pages of the app's web site stay in the web view (with the JS bridge set for each); other
 * links open in the browser. The loading view shows until a page has content.
 */
class ScWebViewClient extends WebViewClient {
	private final SCWebViewFragment fragment;
	private final FragmentActivity activity;

	ScWebViewClient(FragmentActivity activity, SCWebViewFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("https://videoapp.example/")) {
			fragment.updateJavascriptInterface(url);
			return false;
		}
		Log.i("ScWebView", "Open in browser: " + url);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (fragment.loadingLayout != null) {
			fragment.loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		fragment.scheduleLoadedCheck();
	}
}
