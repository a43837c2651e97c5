/*
 * Parses the broadcast's json string and gives the resulting object to
 * AccountCreatingSpinnerActivity.handleStatusResponse.
 */
package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's account status, in the broadcast's "json" extra.
 */
class StatusReceiver extends BroadcastReceiver {
	private final AccountCreatingSpinnerActivity activity;

	StatusReceiver(AccountCreatingSpinnerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			activity.handleStatusResponse(new JSONObject(intent.getStringExtra("json")));
		} catch (JSONException e) {
			Log.e("AccountCreatingSpinnerActivity", "bad status: " + e);
		}
	}
}
