package com.cytetia.android.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.CytetiaApp;

/**
 * Deep links: web links the app is opened with.
 */
public class DeepLinkHandler {

    /**
     * Answers with the "cytetia.fb.deep_linking_done" broadcast, whose "url" extra is the app
     * link to open. The newer version asked the backend which app link a Facebook link stands
     * for; the backend has no such call here, so the link is its own answer.
     */
    public static void registerDeepLink(String url) {
        Log.i("DeepLinkHandler", "deep link " + url);
        final Intent done = new Intent("cytetia.fb.deep_linking_done");
        done.putExtra("url", url);
        LocalBroadcastManager.getInstance(CytetiaApp.getAppContext()).sendBroadcast(done);
    }
}
