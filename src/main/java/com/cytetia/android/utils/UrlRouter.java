package com.cytetia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cytetia.android.ui.activity.MainActivity;
import com.cytetia.android.ui.activity.URLHandleActivity;
import com.cytetia.android.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the screen for one of the app's links: a video page (".../v/<urlkey>") or a user's
 * profile (".../u/<urlkey>"), on the web sites ("https://videoapp.example/v/abc",
 * "http://videosite.example/v/abc", with or without the web view's ".android" ending) or in the
 * app's own scheme ("videoapp://u/abc").
 */
public class UrlRouter {

    /**
     * A link opened from outside while the home screen runs: a link to no screen brings the home
     * screen to the front.
     */
    public static void route(String url, URLHandleActivity activity) {
        if (!open(url, activity)) {
            final Intent home = new Intent(activity, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(home);
        }
    }

    /**
     * A link handed to the home screen: a link to no screen leaves the home screen showing.
     */
    public static void handle(String url, MainActivity activity) {
        open(url, activity);
    }

    private static boolean open(String url, Activity activity) {
        final Uri uri = Uri.parse(url);
        final List<String> parts = new ArrayList<String>();
        if ("videoapp".equals(uri.getScheme())) {
            // the first part is the host: videoapp://u/abc
            parts.add(uri.getHost());
        }
        parts.addAll(uri.getPathSegments());
        if (parts.size() == 2 && parts.get(0) != null) {
            String urlkey = parts.get(1);
            if (urlkey.endsWith(".android")) {
                urlkey = urlkey.substring(0, urlkey.length() - ".android".length());
            }
            if (parts.get(0).equals("v")) {
                UIUtils.commentVideo(activity, urlkey, null);
                return true;
            }
            if (parts.get(0).equals("u")) {
                UIUtils.goProfile(activity, urlkey);
                return true;
            }
        }
        Log.i("UrlRouter", "no screen for " + url);
        return false;
    }
}
