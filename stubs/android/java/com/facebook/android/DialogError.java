/*
 * Stand-in for the old Facebook Android SDK's DialogError (not served by any registry): the error
 * a DialogListener receives when the login dialog itself fails.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
