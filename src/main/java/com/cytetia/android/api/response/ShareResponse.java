/*
 * Keeps the raw body of a status-200 reply unparsed; other statuses give null from makeOrNull or
 * an ApiException from makeOrThrow.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

public class ShareResponse {

	public final String body;
	
	public static ShareResponse makeOrThrow(StringResponse r) throws ApiException {
		
		ShareResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static ShareResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				case 200:
					// No parsing is done, so any 200 body, even a null one, is accepted.
					return new ShareResponse(r.body);
				default:
					return null;
			}
		}
	}
	
	private ShareResponse(String body) {
		this.body = body;
	}
}
