/*
 * Searches videos by keyword, with BaseSearchActivity supplying the search view, the query and the
 * listFragment field. onCreate places a VideoListFragment with a page size of 5 in
 * user_search_list_container and starts loading. buildSearchPath turns a query into the video
 * search API path.
 */
package com.cytetia.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cytetia.android.R;
import com.cytetia.android.ui.fragment.VideoListFragment;
import com.cytetia.android.utils.LocalizedStrings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VideoSearchActivity extends BaseSearchActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSearchView(
                LocalizedStrings.localize("Search videos", "Screen title"),
                LocalizedStrings.localize("Search videos...", "Search input hint"),
                "show video_search_view", "video search");


        listFragment = new VideoListFragment();
        listFragment.setSearchQuery(searchQuery);
        ((VideoListFragment) listFragment).setPageSize(5);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.user_search_list_container, listFragment);
        ft.commit();

        listFragment.loadVideos();
    }

    @Override
    protected String buildSearchPath(String query) {
        String basePath = null;

        try {
            // URL-encodes the query: "cat videos" becomes
            // "search/videos.json?page_size=5&keyword=cat+videos".
            basePath = "search/videos.json?page_size=5&keyword=" + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) { }

        // Null only if UTF-8 encoding is unsupported.
        return basePath;
    }
}
