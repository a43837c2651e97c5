/*
 * Wraps one PublicUser parsed from a status-200 body; makeOrThrow throws an ApiException holding
 * the raw response wherever makeOrNull would return null.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.PublicUser;

import org.json.JSONException;

public class PublicUserSingleResponse {

	public final PublicUser user;
	
	public static PublicUserSingleResponse makeOrThrow(StringResponse r) throws ApiException {
		PublicUserSingleResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static PublicUserSingleResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new PublicUserSingleResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private PublicUserSingleResponse(String json) throws org.json.JSONException {
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		user = PublicUser.makeOrNull(json);
		// Rejection by PublicUser.makeOrNull is raised as a JSONException so that it ends in the
		// same null result.
		if (user == null) {
			throw new org.json.JSONException(json);
		}
	}
}
