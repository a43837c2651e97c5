package com.cytetia.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * The tabs' content is the pager's page, so each tab gets an empty view.
 */
class SCTabContentFactory implements TabHost.TabContentFactory {
	private final Context context;

	SCTabContentFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}
}
