/*
 * Lists trending hashtags in a HashtagListFragment placed in the base search layout, and gives the
 * base class the hashtag API path to use for search text. With no search text the path lists
 * public hashtags; otherwise it runs a partial keyword search.
 */
package com.cytetia.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cytetia.android.R;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.ui.fragment.HashtagListFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TrendingHashtagsActivity extends BaseSearchActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String trendingHashtags = LocalizedStrings.get("Trending #hashtags",
                "Screen title");
        String searchMessage = LocalizedStrings.get("Search for #hashtag...",
                "Search input hint");
        setupSearchBar(trendingHashtags, searchMessage,
                "show trending hashtag view", "hashtag search");

        setShowBackButton(true);

        // The fragment gets its API path and its first load right after the commit is queued.
        fragment = new HashtagListFragment();
        fragment.setRefreshFilters(refreshFilters);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.user_search_list_container,
                fragment);
        ft.commit();

        fragment.setApiPath(buildSearchUrl(null));
        fragment.loadHashtags();
    }

    @Override
    protected String buildSearchUrl(String newText) {
        // Blank or all-space text falls back to the trending list; "cat dog" becomes
        // keyword=cat+dog with a limit of 30.
        if (newText != null && newText.replace(" ", "").length() > 0) {
            String query = null;
            try {
                query = "search/hashtags.json?type=partial"
                        + "&limit=30" + "&keyword="
                        + URLEncoder.encode(newText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // The result is null if UTF-8 encoding throws.
            return query;
        } else {
            return "public/hashtags.json?offset=0&limit=250";
        }
    }
}
