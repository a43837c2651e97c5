/*
 * Runs user search on top of BaseSearchActivity. It installs a user list fragment with search
 * enabled, keyed by the base class's query, and turns a query into a suggest-search URL.
 */
package com.cytetia.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cytetia.android.R;
import com.cytetia.android.ui.fragment.UserListFragment;
import com.cytetia.android.utils.LocalizedStrings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserSearchActivity extends BaseSearchActivity
{	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setupScreen(LocalizedStrings.localize("Search for users", "Screen title"), LocalizedStrings.localize("Type a name...","Search input hint"), "show user_search_view", "user search" );
		listFragment = new UserListFragment();
		((UserListFragment)listFragment).setMode(1);
		((UserListFragment)listFragment).setSearchEnabled(true);
		// The key comes from the query field of the base class.
		listFragment.setKey(query);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.user_search_list_container, listFragment);
		ft.commit();
		
		listFragment.load();
		
	}
	
	@Override
	protected String buildSearchUrl(String q) {
		String url = null;
		try 
		{
			// The term is URL-encoded as UTF-8, so "a b" becomes "a+b". Java requires UTF-8
			// support, so the catch below does not trigger in practice.
			url = "user/suggest/search.json?q="  + URLEncoder.encode(q, "UTF-8");
		} 
        catch (UnsupportedEncodingException e) 
        {
			// do nothing
		}
		return url;
	}

}
