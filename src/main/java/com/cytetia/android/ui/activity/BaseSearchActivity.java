package com.cytetia.android.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cytetia.android.R;
import com.cytetia.android.ui.fragment.HashtagListFragment;
import com.cytetia.android.ui.fragment.ListFragment;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.utils.Analytics;

/**
 * A search screen: a search box over a list that shows what the box finds, as it is typed. The
 * subclass makes the list (listFragment, or fragment for hashtags) and says how a search text
 * becomes the list's API path (buildSearchUrl or buildSearchPath).
 */
public class BaseSearchActivity extends SherlockFragmentActivity implements TextWatcher, TextView.OnEditorActionListener {

    /** The list of a user or video search. */
    protected ListFragment listFragment;
    /** The list of a hashtag search. */
    protected HashtagListFragment fragment;
    /** The text searched for last; null before any search. */
    protected String query;
    protected String searchQuery;
    /** Whether the list follows the search box as it is typed, not only when the search is sent. */
    protected boolean refreshFilters = true;

    private EditText searchBox;
    private String searchEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);
        searchBox.setOnEditorActionListener(this);
    }

    /**
     * The screen's title and the box's hint; showEvent is tracked now, searchEvent at each search
     * sent.
     */
    protected void setupSearchBar(String title, String hint, String showEvent, String searchEvent) {
        getSupportActionBar().setTitle(title);
        searchBox.setHint(hint);
        this.searchEvent = searchEvent;
        Analytics.track(showEvent);
    }

    protected void setupScreen(String title, String hint, String showEvent, String searchEvent) {
        setupSearchBar(title, hint, showEvent, searchEvent);
    }

    protected void initSearchView(String title, String hint, String showEvent, String searchEvent) {
        setupSearchBar(title, hint, showEvent, searchEvent);
    }

    protected void setShowBackButton(boolean show) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The API path of the list for this search text; null when there is nothing to search for.
     */
    protected String buildSearchUrl(String text) {
        return null;
    }

    protected String buildSearchPath(String text) {
        return buildSearchUrl(text);
    }

    /**
     * Shows in the list what the text finds.
     */
    void search(String text) {
        query = text;
        searchQuery = text;
        final String path = buildSearchPath(text);
        if (listFragment != null) {
            listFragment.setKey(text);
            listFragment.setUrl(path);
            listFragment.load();
        }
        if (fragment != null) {
            fragment.setApiPath(path);
            fragment.loadHashtags();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        final String text = v.getText().toString();
        Analytics.track(searchEvent, "query", text);
        UIUtils.hideSoftKeyboard(this, v);
        search(text);
        return true;
    }

    public void afterTextChanged(Editable s) {
        if (refreshFilters) {
            search(s.toString());
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int before, int start, int count) {
    }
}
