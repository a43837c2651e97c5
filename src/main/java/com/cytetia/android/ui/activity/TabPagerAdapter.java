package com.cytetia.android.ui.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cytetia.android.R;
import com.cytetia.android.ui.fragment.FeedFragment;
import com.cytetia.android.ui.fragment.SCWebViewFragment;
import com.cytetia.android.utils.LocalizedStrings;

/**
 * MainActivity's four pages: the user's own videos, the popular web page, the videos of the
 * people the user follows, and the activity web page. MainActivity relies on pages 0 and 2 being
 * FeedFragments and 1 and 3 SCWebViewFragments.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
	private static final int[] ICONS = { R.drawable.tab_home, R.drawable.tab_popular,
			R.drawable.tab_friends, R.drawable.tab_activity };

	/**
	 * The pages need nothing from the screen (context, activity) beyond its fragment manager.
	 */
	public TabPagerAdapter(Context context, FragmentManager fm, MainActivity activity) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return FeedFragment.newInstance(FeedFragment.OWN_VIDEOS);
			case 1:
				return new SCWebViewFragment(SCWebViewFragment.buildUrl("public"));
			case 2:
				return FeedFragment.newInstance(FeedFragment.FOLLOWING_VIDEOS);
			default:
				return new SCWebViewFragment(SCWebViewFragment.buildUrl("activity_feed"));
		}
	}

	@Override
	public int getCount() {
		return ICONS.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return LocalizedStrings.get("Home", "Tab title");
			case 1:
				return LocalizedStrings.get("Popular", "Tab title");
			case 2:
				return LocalizedStrings.get("Friends", "Tab title");
			default:
				return LocalizedStrings.get("Activity", "Tab title");
		}
	}

	public int getPageIcon(int position) {
		return ICONS[position];
	}
}
