/*
 * Wraps one PrivateUser parsed from a status-200 body; makeOrThrow throws an ApiException with the
 * raw response wherever makeOrNull would return null.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;
import com.cytetia.android.api.response.object.PrivateUser;

import org.json.JSONException;

public class PrivateUserResponse {

	public final PrivateUser user;
	
	public static PrivateUserResponse makeOrThrow(StringResponse r) throws ApiException {
		PrivateUserResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static PrivateUserResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new PrivateUserResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private PrivateUserResponse(String json) throws org.json.JSONException {
		if (json == null) {
			throw new org.json.JSONException(json);
		}
		user = PrivateUser.makeOrNull(json);
		// Rejection by PrivateUser.makeOrNull is raised as a JSONException so that it ends in the
		// same null result.
		if (user == null) {
			throw new org.json.JSONException(json);
		}
	}
}
