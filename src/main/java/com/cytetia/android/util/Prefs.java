/*
 * Keeps the app's account and settings values in one private SharedPreferences file behind typed
 * static getters and setters. Every accessor goes through the private string, boolean and long
 * helpers, which open the file by name and commit each write at once. The per-service default
 * flags share one get-or-set routine. Logout clears the stored credentials and, for a user who had
 * signed in, clears caches and tells the server on a background thread.
 */
package com.cytetia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.cytetia.android.C2DMReceiver;
import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.provider.ApiContract;

import java.io.File;

public class Prefs {

	/**
	 * Every helper opens this same file name, so all keys below live in one shared store.
	 */
	private final static String PREFS_NAME = "com.cytetia.android.preferences";
	
	private final static String AUTH_TOKEN = "auth_token";
	private final static String USER_URLKEY = "user_urlkey";
	private final static String USER_NOTIFICATIONS_SINCE = "user_notifications_since";
	private final static String RECORD_COUNT = "record_count";

	/**
	 * Only static members exist, so the constructor is private to block instances.
	 */
	private Prefs() {}

	public static void setAuthToken(Context context, String auth_token) {
		setStringCommon(context, AUTH_TOKEN, auth_token);
	}

	public static String getAuthToken(Context context) {
		return getStringCommon(context, AUTH_TOKEN, null);
	}

	public static void setUserUrlkey(Context context, String urlkey) {
		setStringCommon(context, USER_URLKEY, urlkey);
	}

	public static String getUserUrlkey(Context context) {
		return getStringCommon(context, USER_URLKEY, null);
	}

	public static void setUserNotificationsSince(Context context, String since) {
		setStringCommon(context, USER_NOTIFICATIONS_SINCE, since);
	}

	public static String getUserNotificationsSince(Context context) {
		return getStringCommon(context, USER_NOTIFICATIONS_SINCE, null);
	}

	/**
	 * The false passed as val is ignored on a get; only the stored flag or false is returned.
	 */
	public static Boolean getServiceDefault(Context context, int service) {
		return getSetServiceDefault(context, service, false, false);
	}

	public static Boolean setServiceDefault(Context context, int service, Boolean val) {
		return getSetServiceDefault(context, service, true, val);
	}

	/**
	 * Maps the service constant to its preference key, then writes val when isSet is true or reads
	 * the flag otherwise. A set returns the value just written; a read of a key never stored
	 * returns false. Service values outside the five cases leave the key null.
	 */
	public static boolean getSetServiceDefault(Context context, int service, Boolean isSet, Boolean val) {
		String key = null;
		boolean returnValue = false;
		switch(service) {
			case CytetiaIntent.SERVICE_FACEBOOK: {
				key = "facebook_default";
				break;
			}
			case CytetiaIntent.SERVICE_TWITTER: {
				key = "twitter_default";
				break;
			}
			case CytetiaIntent.SERVICE_POSTEROUS: {
				key = "posterous_default";
				break;
			}
			case CytetiaIntent.SERVICE_TUMBLR: {
				key = "tumblr_default";
				break;
			}
			case CytetiaIntent.SERVICE_DROPBOX: {
				key = "dropbox_default";
				break;
			}
			default: {
				key = null;
				break;
			}
		}
		if (isSet == true) {
			setBooleanCommon(context, key, val);
			returnValue = val;
		} else {
			returnValue = getBooleanCommon(context, key, false);
		}

		return returnValue;
	}

	/**
	 * Reads the stored count, treating a missing value as 0, and writes it back one higher; for
	 * example a stored 4 becomes 5.
	 */
	public static void incrementRecordCount(Context context) {
		Long prior = getLongCommon(context, RECORD_COUNT, 0L);
		setLongCommon(context, RECORD_COUNT, prior + 1L);
	}

	public static void resetRecordCount(Context context) {
		setLongCommon(context, RECORD_COUNT, 0L);
	}

	public static Long getRecordCount(Context context) {
		return getLongCommon(context, RECORD_COUNT, 0L);
	}

	/**
	 * Unregisters from C2DM, clears the stored auth token and urlkey, deletes the cache,
	 * and de-authenticates from the server.
	 */
	public static void logout(Context context) {
		// The stored urlkey and auth token are read before they are cleared below, since the
		// background task still needs the token.
		C2DMReceiver.unregister(context);
		String urlkey = getUserUrlkey(context);
		final String auth_token = getAuthToken(context);
		final String c2dm_token = C2DMReceiver.getDeviceRegistrationId(context);
		// Putting null into SharedPreferences removes the key, so later getters fall back to their
		// null default.
		setAuthToken(context, null);
		setUserUrlkey(context, null);

		// Only perform this long task if we ever signed in.
		if (urlkey != null) {
			NotifyingAsyncQueryHandler handler = new NotifyingAsyncQueryHandler(context.getContentResolver(), null);

			handler.startDelete(ApiContract.WHOLE_CACHE_URI);

			// The cache directories are resolved here, on the calling thread, and captured for the
			// background task.
			final File imageCache = VersionedFileUtils.getInstance().getImageCacheDirectory(context);
			final File videoCache = VersionedFileUtils.getInstance().getVideoCacheDirectory(context);

			// Server calls and file deletion run off the calling thread.
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					// Each server call swallows its ApiException, so a failed call never keeps the
					// later steps or the cache deletion from running.
					try {
						Api.unregisterC2DM(auth_token, c2dm_token);
					} catch (ApiException e) {
					}

					try {
						Api.destroyAuthToken(auth_token);
					} catch (ApiException e) {}

					deleteContents(imageCache);
					deleteContents(videoCache);
					return null;
				}

				// Deletes only the entries directly inside the directory, not the directory
				// itself; listFiles returns null when the path cannot be listed, which is skipped.
				private void deleteContents(File path) {
					if (path != null) {
						File[] files = path.listFiles();
						if (files != null) {
							for (File file: files) {
								if (file != null) {
									file.delete();
								}
							}
						}
					}
				}
			}.execute();
		}
	}

    //////////////////////////////////////////////////////////////////////////
    // General

	private static String getStringCommon(Context context, String setting, String defaultValue) {
		return getPrefs(context).getString(setting, defaultValue);
	}

	/**
	 * commit writes the change before returning, so a read right after sees the new value.
	 */
	private static void setStringCommon(Context context, String setting, String value) {
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(setting, value);
		editor.commit();
	}

	private static Boolean getBooleanCommon(Context context, String setting, Boolean defaultValue) {
		return getPrefs(context).getBoolean(setting, defaultValue);
	}

	private static void setBooleanCommon(Context context, String setting, Boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(setting, value);
		editor.commit();
	}

	private static Long getLongCommon(Context context, String setting, Long defaultValue) {
		return getPrefs(context).getLong(setting, defaultValue);
	}

	private static void setLongCommon(Context context, String setting, Long value) {
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(setting, value);
		editor.commit();
	}

	/**
	 * MODE_PRIVATE keeps the file readable only by this app.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE);
	}
}
