/*
 * Checks at most once an hour whether a newer beta build exists and, if so, opens
 * BetaUpgradeActivity. checkBetaVersions first compares the installed versionCode with the newest
 * version cached in private SharedPreferences and shows the upgrade screen at once if the cache is
 * ahead, then fetches fresh data through Api.getBetaVersions on an AsyncTask. The fetched version,
 * notes, continue flag and URL replace the cache only when at least one of them differs, and only
 * then is the comparison run again. The last check time is written only after a fetch succeeds.
 */
package com.cytetia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.ui.BetaUpgradeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Functions for the self-check beta versions feature.
 */
public class BetaVersionsUtils {

    public static void checkBetaVersions(final Context c) {
        final long now = System.currentTimeMillis();
    	final long lastCheck = getLastCheckTime(c);
    	// A stored time later than now fails the first test, so a clock moved backwards cannot
    	// block checks. With lastCheck 0 (never checked), any real time passes; with lastCheck =
    	// T, a call at T + 3,599,999 ms returns early and one at T + 3,600,000 proceeds.
    	if (lastCheck <= now && now < lastCheck + MAX_CHECK_FREQUENCY) {
    		// A check was done recently; don't hammer the server.
    		return;
    	}
    	
    	// This decision uses only values cached by an earlier fetch, so it works without the
    	// network.
    	final boolean newer = newerVersionAvailable(c);
    	if (newer) {
    		showUpgradeScreen(c);
    	}
    	
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The cached values are read before the fetch so the comparison below is
					// against what was known before this call.
					final int knownVersion = getNewestVersionNumber(c);
					final String knownNotes = getNewestVersionNotes(c);
					final boolean knownCont = getNewestVersionContinue(c);
					final String knownUrl = getNewestVersionUrl(c);
					
					BetaVersionsResponse r = Api.getBetaVersions();
					// The stored time is when the check started, not when the response arrived.
					setLastCheckTime(c, now);					
					if (knownVersion == r.android_0_version
							&& knownCont == r.android_0_continue
							&& TextUtils.equals(knownNotes, r.android_0_notes)
							&& TextUtils.equals(knownUrl, r.android_0_url)) {
						// Nothing has changed; we don't want to potentially show
						// the upgrade screen twice in a row.
						return null;
					}
					
					// The commit is synchronous, so newerVersionAvailable below already reads the
					// values just stored.
					setNewestVersion(c, r.android_0_version,
							r.android_0_notes, r.android_0_continue,
							r.android_0_url);
					final boolean newer = newerVersionAvailable(c);
					if (newer) {
						showUpgradeScreen(c);
					}
				} catch (ApiException e) {
					// Ignored; the last check time stays unchanged, so the next call retries.
				}
				return null;
			}
        }.execute();
    }

    private static void showUpgradeScreen(final Context c) {
    	Log.d("BetaVersionsUtils", "showing the upgrade screen");
    	// The extras are read back from preferences, so the screen always shows the cached values,
    	// whether they came from this fetch or an earlier one.
    	Intent i = new Intent(null, null, c, BetaUpgradeActivity.class);
    	i.putExtra("notes", getNewestVersionNotes(c));
    	i.putExtra("continue", getNewestVersionContinue(c));
    	i.putExtra("url", getNewestVersionUrl(c));
        c.startActivity(i);
    }
    
    private static boolean newerVersionAvailable(final Context c) {
    	try {
	    	// With no fetch yet, the cached number is 0, which is never greater than a real
	    	// versionCode, so no upgrade is offered. If the package cannot be looked up, the
	    	// answer is false.
	    	PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
	    	int appVersion = pinfo.versionCode;
	    	int newestAppVersion = getNewestVersionNumber(c);    	
	    	Log.d("BetaVersionsUtils", "current app version is " + appVersion + ", newest version is " + newestAppVersion);
	    	return newestAppVersion > appVersion;
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.e("BetaVersionsUtils", "problem getting installed app version", e);
    		return false;
    	}
    }
    
    /**
     * All cached beta data and the last check time live in this one private preferences file.
     */
    private static final String PREFS_NAME = "com.cytetia.android.beta_versions";
    private static final String NEWEST_VERSION_NUMBER = "newest_version_number";
    private static final String NEWEST_VERSION_NOTES = "newest_version_notes";
    private static final String NEWEST_VERSION_CONTINUE = "newest_version_continue";
    private static final String NEWEST_VERSION_URL = "newest_version_url";
    private static final String LAST_CHECK_TIME = "last_check_time";
    
    private static void setNewestVersion(Context c, int number, String notes, boolean cont,
    		String url) {
    	SharedPreferences prefs = getPrefs(c);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(NEWEST_VERSION_NUMBER, number);
    	editor.putString(NEWEST_VERSION_NOTES, notes);
    	editor.putBoolean(NEWEST_VERSION_CONTINUE, cont);
    	editor.putString(NEWEST_VERSION_URL, url);
    	editor.commit();
    }
    
    private static int getNewestVersionNumber(final Context c) {
    	SharedPreferences prefs = getPrefs(c);
    	return prefs.getInt(NEWEST_VERSION_NUMBER, 0);
    }

    private static String getNewestVersionNotes(final Context c) {
    	SharedPreferences prefs = getPrefs(c);
    	return prefs.getString(NEWEST_VERSION_NOTES, null);
    }
    
    private static boolean getNewestVersionContinue(final Context c) {
    	SharedPreferences prefs = getPrefs(c);
    	// defaults to true so the user can continue
    	return prefs.getBoolean(NEWEST_VERSION_CONTINUE, true);
    }    

    private static String getNewestVersionUrl(final Context c) {
    	SharedPreferences prefs = getPrefs(c);
    	return prefs.getString(NEWEST_VERSION_URL, null);
    }
    
    private static void setLastCheckTime(Context c, long t) {
    	SharedPreferences prefs = getPrefs(c);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putLong(LAST_CHECK_TIME, t);
    	editor.commit();
    }
    
    private static long getLastCheckTime(final Context c) {
    	SharedPreferences prefs = getPrefs(c);
    	// The 0 default makes the first call always pass the frequency check.
    	return prefs.getLong(LAST_CHECK_TIME, 0);
    }
    
    private static SharedPreferences getPrefs(Context c) {
    	return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first element of the "android" array is read. makeOrNull returns null for a null
     * response, a status other than 200, or JSON that fails to parse; makeOrThrow turns that null
     * into an ApiException.
     */
    public static class BetaVersionsResponse {
        public final int android_0_version;
        public final String android_0_notes;
        public final String android_0_url;
        public final boolean android_0_continue;

        public static BetaVersionsResponse makeOrThrow(StringResponse r) throws ApiException {
            BetaVersionsResponse response = makeOrNull(r);
            if (response == null) {
                throw new ApiException(r);
            }
            return response;
        }

        public static BetaVersionsResponse makeOrNull(StringResponse r) {
            if (r == null || r.status != 200) {
                return null;
            }
            try {
                return new BetaVersionsResponse(r.body);
            } catch (JSONException e) {
                Log.e("BetaVersionsUtils", "problem with beta_versions response", e);
            }
            return null;
        }

        private BetaVersionsResponse(String json) throws JSONException {
            // Expects a body shaped like
            // {"android":[{"version":12,"notes":"…","url":"…","continue":false}]}; a missing key,
            // a wrong type or an empty array throws JSONException.
            JSONObject o = new JSONObject(json);
            JSONArray ja = o.getJSONArray("android");
            JSONObject jo = ja.getJSONObject(0);
            android_0_version = jo.getInt("version");
            android_0_notes = jo.getString("notes");
            android_0_url = jo.getString("url");
            android_0_continue = jo.getBoolean("continue");
        }
    }

    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    private static final long MAX_CHECK_FREQUENCY = 1*60*60*1000;

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private BetaVersionsUtils() {}
}
