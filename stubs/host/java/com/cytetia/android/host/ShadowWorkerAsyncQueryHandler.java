/*
 * Stand-in for what Android's AsyncQueryHandler does and Robolectric's shadow of it changes:
 * Robolectric's does the work at once on the caller's thread, a device does it on a worker thread
 * and reports back later. This shadow replaces Robolectric's and keeps the framework's own code,
 * so a screen runs as on a device (a spinner shown after startUpdate is hidden by its completion).
 */
package com.cytetia.android.host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

@Implements(AsyncQueryHandler.class)
public class ShadowWorkerAsyncQueryHandler {
}
