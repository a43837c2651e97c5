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
}
