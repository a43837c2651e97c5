/*
 * Parses a status-200 body as a JSON object and keeps the object itself plus a logged_in flag;
 * other statuses or bad JSON give null or an ApiException.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLoginResponse {
	
	public boolean logged_in;
	public JSONObject jObj;
	
	public static ServiceLoginResponse makeOrThrow(StringResponse r) throws ApiException {
		
		ServiceLoginResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static ServiceLoginResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					try {
						return new ServiceLoginResponse(r.body);
					} catch (JSONException e) {}
				default:
					return null;
			}
		}
	}
	
	private ServiceLoginResponse(String json) throws org.json.JSONException {
		jObj  = new JSONObject(json);
		// logged_in is true when the object has at least one key, so "{}" gives false.
		logged_in = jObj.length() > 0;
	}
}
