/*
 * Caches the last original upload progress and replays it on request. UPLOAD_PROGRESS updates the
 * cache, UPLOAD_PROGRESS_CACHED sends it out again, flagged as a rebroadcast.
 */
package com.cytetia.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remembers the last upload progress broadcast and rebroadcasts it when an
 * UPLOAD_PROGRESS_CACHED broadcast is received.
 */
public class ProgressMirrorReceiver extends BroadcastReceiver {

	/**
	 * Until an original progress broadcast arrives, a replay sends a null tag and progress 0.
	 */
	private String mPhoneTag;
	private int mProgress;

	@Override
	public void onReceive(Context context, Intent intent) {

		if ("com.cytetia.android.intent.action.UPLOAD_PROGRESS_CACHED".equals(intent.getAction())) {
			Intent in = new Intent("com.cytetia.android.intent.action.UPLOAD_PROGRESS");
			in.putExtra("com.cytetia.android.intent.extra.PHONE_TAG", mPhoneTag);
			in.putExtra("com.cytetia.android.intent.extra.PROGRESS", mProgress);
			// The flag lets the check below skip this replay, so it never overwrites the cache.
			in.putExtra("com.cytetia.android.intent.extra.REBROADCAST", true);
			context.sendBroadcast(in);
		}

		if ("com.cytetia.android.intent.action.UPLOAD_PROGRESS".equals(intent.getAction())
				&& !intent.getBooleanExtra("com.cytetia.android.intent.extra.REBROADCAST", false)) {
			mPhoneTag = intent.getStringExtra("com.cytetia.android.intent.extra.PHONE_TAG");
			// A missing progress extra is stored as -1.
			mProgress = intent.getIntExtra("com.cytetia.android.intent.extra.PROGRESS", -1);
		}
	}
}
