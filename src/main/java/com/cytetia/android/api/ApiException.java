/*
 * Checked exception that carries the failed StringResponse, or null when built with no argument.
 */
package com.cytetia.android.api;

public class ApiException extends java.lang.Exception {

	private static final long serialVersionUID = 1L;
	
	public final StringResponse response;
	
	public ApiException(StringResponse r) {
		response = r;
	}
	
	public ApiException() {
		response = null;
	}
}
