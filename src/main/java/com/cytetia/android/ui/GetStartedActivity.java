/*
 * Shows the get-started layout; onClick switches on the view id but has no cases, so a click
 * changes nothing.
 */
package com.cytetia.android.ui;

import android.os.Bundle;
import android.view.View;

import com.cytetia.android.R;

public class GetStartedActivity extends CytetiaActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_started);
	}

	@Override
	public void onClick(View v) {
		int which = v.getId();
		switch (which) {
		
		}
	}
}
