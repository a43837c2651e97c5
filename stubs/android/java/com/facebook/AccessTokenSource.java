/*
 * Stand-in for Facebook Android SDK 3's com.facebook.AccessTokenSource (not served by any
 * registry): where a token came from.
 */
package com.facebook;

public enum AccessTokenSource {
    FACEBOOK_APPLICATION_WEB
}
