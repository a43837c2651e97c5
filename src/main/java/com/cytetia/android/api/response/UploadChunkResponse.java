/*
 * Keeps the raw body of a reply with status 201 or 204; every other status, 200 included, yields
 * null or an ApiException.
 */
package com.cytetia.android.api.response;

import com.cytetia.android.api.ApiException;
import com.cytetia.android.api.StringResponse;

public class UploadChunkResponse {

	public final String body;
	
	public static UploadChunkResponse makeOrThrow(StringResponse r) throws ApiException {
		
		UploadChunkResponse response = makeOrNull(r);
		if (response == null) {
			throw new ApiException(r);
		}
		return response;
	}
	
	public static UploadChunkResponse makeOrNull(StringResponse r) {
		if (r == null) {
			return null;
		} else {
			switch(r.status) {
				// Both 204 and 201 share one case, and the body is stored without being read.
				case 204:
				case 201:
					return new UploadChunkResponse(r.body);
				default:
					return null;
			}
		}
	}
	
	private UploadChunkResponse(String body) {
		this.body = body;
	}
}
