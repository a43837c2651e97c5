/*
 * Reads the "auth_token" string from a status-200 JSON body, yielding null from makeOrNull or an
 * ApiException from makeOrThrow when the status differs or parsing fails.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
	
	public final String auth_token;
	
	public static LoginResponse makeOrThrow(StringResponse r) throws ApiException {
		
		LoginResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static LoginResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new LoginResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private LoginResponse(String json) throws org.json.JSONException {
		JSONObject jObj  = new JSONObject(json);
		auth_token = jObj.getString("auth_token");
	}
}
