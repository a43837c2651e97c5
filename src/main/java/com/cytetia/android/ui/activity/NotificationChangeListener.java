package com.cytetia.android.ui.activity;

import android.preference.Preference;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends whether the user wants a kind of push (user[notification_settings][kind]).
 */
class NotificationChangeListener implements Preference.OnPreferenceChangeListener {
	/** The kind of push of each preference, as the user's notification settings name it. */
	private static final Map<String, String> KINDS = new HashMap<String, String>();
	static {
		KINDS.put("notification.new.like", "like_your_video");
		KINDS.put("notification.tagged", "tagged");
		KINDS.put("notification.new.follower", "followed_you");
		KINDS.put("notification.new.comment", "comment");
		KINDS.put("notification.video.uploaded", "video_finished_uploading");
		KINDS.put("notification.new.feed.video", "new_video_in_your_feed");
		KINDS.put("notification.video.viewed.by.your.friend", "video_viewed_by_friend");
	}

	private final SettingsActivity activity;

	NotificationChangeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.uploadField(String.valueOf(newValue),
				"user[notification_settings][" + KINDS.get(preference.getKey()) + "]");
		return true;
	}
}
