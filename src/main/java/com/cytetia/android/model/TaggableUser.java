package com.cytetia.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server describes it in JSON; the accessors read that JSON.
 */
public class TaggableUser {
	protected final JSONObject json;

	public TaggableUser(JSONObject json) {
		this.json = json;
	}

	/**
	 * False only when the server says "registered": false, that is for an account the app made
	 * by itself that nobody has finished signing up yet.
	 */
	public boolean isRegistered() {
		return json.optBoolean("registered", true);
	}

	/**
	 * 0 when the field is missing or not a number.
	 */
	public long getLong(String name) {
		return json.optLong(name, 0);
	}

	/**
	 * First and last name, as one shows them.
	 */
	public String getName() {
		return (json.optString("first_name", "") + " " + json.optString("last_name", "")).trim();
	}

	/**
	 * Marks whether the user still has to confirm the name of an account the app made.
	 */
	public void setNeedsValidation(boolean needsValidation) {
		try {
			json.put("needs_validation", needsValidation);
		} catch (JSONException e) {
			// put only fails for a null name
		}
	}

	/**
	 * The token the server keeps for a linked service ("access_token", "expires_at_timestamp" in
	 * seconds), or null when there is none.
	 */
	public JSONObject getServiceToken(String service) {
		final JSONObject tokens = json.optJSONObject("service_tokens");
		return tokens != null ? tokens.optJSONObject(service) : null;
	}

	public JSONObject toJson() {
		return json;
	}

	/**
	 * Null when the text is null or not a JSON object.
	 */
	public static TaggableUser parse(String text) {
		try {
			return text != null ? new TaggableUser(new JSONObject(text)) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The urlkey.
	 */
	public String getId() {
		return json.optString("urlkey", null);
	}

	public boolean isFollowing() {
		return json.optBoolean("followed_by_you", false);
	}

	/**
	 * The server keeps one size of a picture: the view scales it.
	 */
	public String getImageUrl(int width, int height, boolean square) {
		return json.optString("picture", null);
	}

	public String getBio() {
		return json.optString("bio", "");
	}

	public int getFollowersCount() {
		return json.optInt("followers_count", 0);
	}

	public int getFollowingCount() {
		return json.optInt("following_count", 0);
	}

	/**
	 * The videos the user likes.
	 */
	public int getLikesCount() {
		return json.optInt("likes_count", 0);
	}

	/**
	 * The videos the user is tagged in.
	 */
	public int getTaggedCount() {
		return json.optInt("tagged_count", 0);
	}

	/**
	 * The videos others see.
	 */
	public int getVideoCount() {
		return json.optInt("videos_count", 0);
	}

	/**
	 * All the user's videos; the server tells it to the user alone.
	 */
	public int getOwnVideoCount() {
		return json.optInt("own_videos_count", 0);
	}

	/**
	 * The profile's cover ("url"); null when the user has none.
	 */
	public JSONObject getCoverInfo() {
		return json.optJSONObject("cover");
	}

	public String getCoverUrl() {
		final JSONObject cover = getCoverInfo();
		return cover != null ? cover.optString("url", null) : null;
	}

	/**
	 * The profile's details and linked accounts: null when not given.
	 */
	public String getBirthday() {
		return json.optString("birthday", null);
	}

	public String getLocation() {
		return json.optString("location", null);
	}

	public String getRelationship() {
		return json.optString("relationship", null);
	}

	public String getAnimal() {
		return json.optString("spirit_animal", null);
	}

	public String getFacebookId() {
		return json.optString("facebook_id", null);
	}

	public String getTwitterId() {
		return json.optString("twitter_id", null);
	}

	public String getInstagramId() {
		return json.optString("instagram_id", null);
	}

	/**
	 * How tag lists know the user: the urlkey.
	 */
	public String getUserHash() {
		return getId();
	}

	/** In a tagging list: the video the user may be tagged in, and whether the user is. */
	private String urlKey;
	private boolean tagged;

	public void setUrlKey(String urlKey) {
		this.urlKey = urlKey;
	}

	public String getUrlKey() {
		return urlKey;
	}

	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}

	public boolean isTagged() {
		return tagged;
	}
}
