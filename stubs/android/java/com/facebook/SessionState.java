/*
 * Stand-in for Facebook Android SDK 3's com.facebook.SessionState (not served by any registry):
 * the states a Session goes through.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
