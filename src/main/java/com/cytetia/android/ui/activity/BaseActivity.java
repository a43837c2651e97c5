package com.cytetia.android.ui.activity;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the screens that show ActionBarSherlock's action bar.
 */
public class BaseActivity extends SherlockActivity {
}
