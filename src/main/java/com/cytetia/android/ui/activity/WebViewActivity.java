/*
 * Shows one web view fragment with the action bar hidden, loads the page named by the intent's
 * "url" extra, and reports a screen view under the "screen_name" extra or a fallback name. Back
 * presses go to the page history before the activity itself.
 */
package com.cytetia.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.ui.fragment.SCWebViewFragment;

public class WebViewActivity extends SherlockFragmentActivity {
    protected SCWebViewFragment webFragment;
    String screenName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // The fragment is only created when the layout has its container and holds none yet; a
        // recreated activity keeps the one restored with its state.
        if (findViewById(R.id.webview_fragment) != null) {
            webFragment = (SCWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
            if (webFragment == null) {
                webFragment = new SCWebViewFragment();
                this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.webview_fragment, webFragment).commit();
            }
        }

        final Intent intent = getIntent();
        if (intent != null) {
            final String url = intent.getStringExtra("url");
            if (url != null) {
                webFragment.loadUrl(url);
            }

            screenName = intent.getStringExtra("screen_name");
        }

        this.setTitle("...");
        this.getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        // commitAllowingStateLoss is used because onDestroy can run after the state has been
        // saved, when a plain commit would throw.
        if (webFragment != null) {
            this.getSupportFragmentManager().beginTransaction()
                .remove(webFragment)
                .commitAllowingStateLoss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d("WebViewActivity", "onBackPressed");
        // navigateBack returning true means the web view used the press; otherwise the default
        // behavior finishes the activity.
        if (webFragment != null && webFragment.navigateBack()) {
            Log.d("WebViewActivity", "onBackPressed => Handled by the webview");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is sent on every start, so returning to this screen counts again. screenName
        // stays null when the intent or its extra is missing.
        if (screenName != null) {
            EasyTracker.getTracker().sendView(screenName);
        } else {
            EasyTracker.getTracker().sendView("Unknown WebView");
        }
    }
}
