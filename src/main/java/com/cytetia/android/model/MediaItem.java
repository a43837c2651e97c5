package com.cytetia.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video as the server describes it in JSON; the accessors read that JSON.
 */
public class MediaItem {
	private final JSONObject json;

	public MediaItem(JSONObject json) {
		this.json = json;
	}

	/**
	 * Null when the text is null or not a JSON object.
	 */
	public static MediaItem fromJson(String text) {
		try {
			return text != null ? new MediaItem(new JSONObject(text)) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The urlkey.
	 */
	public String getId() {
		return getUrlKey();
	}

	public String getUrlKey() {
		return json.optString("urlkey", null);
	}

	public String getTitle() {
		return json.optString("title", "");
	}

	/**
	 * The uploader; null when not given.
	 */
	public TaggableUser getOwner() {
		final JSONObject user = json.optJSONObject("user");
		return user != null ? new TaggableUser(user) : null;
	}

	/**
	 * Who sees the video: 0 its owner only, 1 the owner's followers too, 2 everyone (the default).
	 */
	public int getPrivacyLevel() {
		return json.optInt("privacy_level", 2);
	}

	/**
	 * The first thumbnail's URL; null before the video is uploaded.
	 */
	public String getThumbUrl() {
		return firstUrl("thumbnails");
	}

	/**
	 * The first file's URL; null before the video is uploaded.
	 */
	public String getPlayUrl() {
		return firstUrl("files");
	}

	public int getPlayCount() {
		return json.optInt("views_count", 0);
	}

	public int getLikesCount() {
		return json.optInt("likes_count", 0);
	}

	public int getCommentsCount() {
		return json.optInt("comments_count", 0);
	}

	/**
	 * The people tagged in the video: those with an account, then those known by Facebook only.
	 */
	public ArrayList<TaggableUser> getTaggedUsers() {
		final ArrayList<TaggableUser> users = new ArrayList<TaggableUser>();
		for (String name : new String[] { "real_actors", "phantom_actors" }) {
			final JSONArray actors = json.optJSONArray(name);
			for (int i = 0; actors != null && i < actors.length(); i++) {
				if (actors.optJSONObject(i) != null) {
					users.add(new TaggableUser(actors.optJSONObject(i)));
				}
			}
		}
		return users;
	}

	public JSONObject toJson() {
		return json;
	}

	private String firstUrl(String name) {
		final JSONArray media = json.optJSONArray(name);
		final JSONObject first = media != null ? media.optJSONObject(0) : null;
		return first != null ? first.optString("media_url", null) : null;
	}
}
