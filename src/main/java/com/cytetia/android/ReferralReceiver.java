/*
 * Captures the install referrer from a broadcast, keeps the first one received in private
 * SharedPreferences, and passes every broadcast on to the Google Analytics
 * CampaignTrackingReceiver. getReferrer caches the stored value in static fields after a single
 * read. getReferralUri and consumeVideoUrlkey parse the referrer as a URL query string.
 * consumeVideoUrlkey hands out the vkey parameter through a stored flag, so only its first call
 * after a referrer is stored can return it. Every path reads preferences through
 * CytetiaApp.getAppContext(), which is set in the application's onCreate.
 */
package com.cytetia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class ReferralReceiver extends BroadcastReceiver {

    /**
     * A null here can mean either not loaded yet or no referrer; referrerLoaded tells the two
     * apart.
     */
    private static String referrer = null;
    private static boolean referrerLoaded = false;

    private static final String prefsName = "ReferralReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        if(extras != null) {
            // Store the whole referrer string and parse it later.
            final String received = extras.getString("referrer");
            Log.d("ReferralReceiver", "Received referrer: " + received);
            if (received != null) {
                // Store it in shared prefs unless one is stored already
                final SharedPreferences settings = CytetiaApp.getAppContext().getSharedPreferences(prefsName,
                        Context.MODE_PRIVATE);
                String ref_stored = settings.getString("referrer", null);
                // The first referrer stored wins. When one is already stored, neither the
                // preferences nor the static field are changed.
                if (ref_stored == null) {
                    referrer = received;
                    Log.d("ReferralReceiver", "Storing in settings referrer: " + referrer);
                    final SharedPreferences.Editor ed = settings.edit();
                    ed.putString("referrer", referrer);
                    // commit writes synchronously before onReceive continues.
                    ed.commit();
                }
            }
        }
        // call google analytic receiver
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    public static String getReferrer() {
        // Once loaded, a null result is cached as well, so the preferences file is read at most
        // once per process.
        if (referrer != null || referrerLoaded) {
            // it has been received or already loaded from settings
            return referrer;
        }
        else {
            // need to load from settings
            final SharedPreferences settings = CytetiaApp.getAppContext().getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            referrer = settings.getString("referrer", null);
            Log.d("ReferralReceiver", "Loading referrer from settings ... : " + referrer);
            referrerLoaded = true;

            return referrer;
        }        
    }

    public static Uri getReferralUri() {
        String referrer = getReferrer();
        if (referrer != null) {
            // The prefix turns the referrer into a URL's query, so that callers can use
            // getQueryParameter; for example "vkey=abc&x=1" gives "abc" for vkey.
            return Uri.parse("http://localhost:/?" + referrer);
        }
        return null;
    }

    public static String consumeVideoUrlkey() {
        // Attempt to get the deeplink from the referrer
        final SharedPreferences settings = CytetiaApp.getAppContext().getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        // This reads the preferences directly rather than the static cache.
        boolean returned = settings.getBoolean("video_urlkey_returned", false);
        if (!returned) {
            final String referrer = settings.getString("referrer", null);
            if (referrer != null) {
                final SharedPreferences.Editor ed = settings.edit();
                // The flag is saved before parsing, so even a referrer without vkey uses up the
                // single return.
                ed.putBoolean("video_urlkey_returned", true);
                ed.commit();
                final Uri uri = Uri.parse("http://localhost:/?" + referrer);
                return uri.getQueryParameter("vkey"); // can legitimately be null if there wasn't one
            }
        }
        return null;
    }
}
