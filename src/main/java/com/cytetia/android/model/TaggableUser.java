package com.cytetia.android.model;

import com.cytetia.android.utils.NumberFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}

	public String getEmail() {
		return json.optString("email", null);
	}

	public String getPhone() {
		return json.optString("phone", null);
	}

	public String getPictureUrl() {
		return json.optString("picture", null);
	}

	public String getSpiritAnimal() {
		return getAnimal();
	}

	/**
	 * The relationship's name (NumberFormatter.getRelationshipNames, by its code), or null when
	 * the user gave none.
	 */
	public String getRelationshipName() {
		final List<String> names = NumberFormatter.getRelationshipNames();
		final int code = json.optInt("relationship", -1);
		return code >= 0 && code < names.size() ? names.get(code) : null;
	}

	/**
	 * The birthday, which the server keeps as 2012-05-31; null when there is none.
	 */
	public Date getDateOfBirth() {
		final String birthday = getBirthday();
		try {
			return birthday != null && birthday.length() > 0
					? new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The birthday as the device writes dates, or null when there is none.
	 */
	public String getDateOfBirthText() {
		final Date dob = getDateOfBirth();
		return dob != null ? DateFormat.getDateInstance(DateFormat.LONG).format(dob) : null;
	}

	/**
	 * The account name of the user's login on a sharing service ("facebook", "twitter"...), or
	 * null when the user has not linked one.
	 */
	public String getServiceLogin(String service) {
		final JSONObject services = json.optJSONObject("services");
		return services != null ? services.optString(service, null) : null;
	}

	/**
	 * The linked accounts the profile shows; null when not linked or not shown.
	 */
	public String getFacebookProfile() {
		return json.optString("facebook_profile", null);
	}

	public String getTwitterProfile() {
		return json.optString("twitter_profile", null);
	}

	public String getInstagramProfile() {
		return json.optString("instagram_profile", null);
	}

	/**
	 * Whether the user's actions are pushed to Facebook.
	 */
	public boolean isFacebookSharingEnabled() {
		return json.optBoolean("facebook_sharing", false);
	}

	/**
	 * Which pushes the user gets, by kind ("like_your_video": true...); empty when not given.
	 */
	public JSONObject getNotificationSettings() {
		final JSONObject settings = json.optJSONObject("notification_settings");
		return settings != null ? settings : new JSONObject();
	}

	/**
	 * Who may follow the user without approval: 0 nobody, 1 friends, 2 everyone.
	 */
	public int getApprovalMode() {
		return json.optInt("approval_mode", -1);
	}

	/**
	 * The language and country the user chose; null for automatic.
	 */
	public String getLocaleCode() {
		return json.optString("locale", null);
	}

	public String getCountryCode() {
		return json.optString("country", null);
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
