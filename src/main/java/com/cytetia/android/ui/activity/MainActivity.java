/*
 * Hosts the signed-in home screen: a ViewPager of tab fragments kept in step with an SCTabHost.
 * The action bar title and menu are rebuilt whenever the page or tab changes. onCreate sends
 * anyone without a session through CytetiaApp.launchMainActivity and finishes. Otherwise it routes
 * any incoming URL extra, builds the pager and tabs, and on a fresh start runs launch tracking,
 * the uploader and the launch tasks. Back, pause, resume and refresh act on the current page's
 * fragment, found by the FragmentManager tag the pager assigns. The latest created instance is
 * published in currentInstance until it is destroyed.
 */
package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.ReferralReceiver;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.model.User;
import com.cytetia.android.ui.dialog.AppRatingPrompt;
import com.cytetia.android.ui.fragment.FeedFragment;
import com.cytetia.android.ui.fragment.SCWebViewFragment;
import com.cytetia.android.ui.widget.SCTabHost;
import com.cytetia.android.utils.ActivityHelper;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LaunchTasks;
import com.cytetia.android.utils.LocalVideoSync;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.Metrics;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.SCVideoUploader;
import com.cytetia.android.utils.UserSession;
import com.cytetia.android.utils.UrlRouter;

public class MainActivity extends SherlockFragmentActivity implements TabHost.OnTabChangeListener {

    /**
     * Set to the most recently created instance with a session. onDestroy clears it only if it
     * still points at that instance, so an older instance's teardown does not wipe a newer one.
     */
    static public MainActivity currentInstance = null;

    TabPagerAdapter pagerAdapter;
    ViewPager pager;
    SCTabHost tabHost;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Analytics.start();

        // Checked before any view is built; without a session the activity finishes right away and
        // registers nothing.
        if (!UserSession.isLoggedIn()) {
            CytetiaApp.launchMainActivity();
            finish();
            return;
        }

        Metrics.log("creating MainActivity");
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("sc_url_to_handle");
            // The sc_url_to_handle extra is optional; when present it goes to UrlRouter before the
            // UI is built.
            if (data != null) {
                Log.i( "MainActivity", "Handle SC url: " + data );
                UrlRouter.handle(data, this);
            }
        }

        LocalBroadcastManager.getInstance( this ).registerReceiver( sessionReceiver, new IntentFilter( "cytetia.user.logout" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( sessionReceiver, new IntentFilter( "cytetia.uploader_without_internet" ) );

        setContentView( R.layout.activity_main );
        currentInstance = this;

        pager = (ViewPager)findViewById( R.id.pager );

        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), this);
        pager.setAdapter( pagerAdapter );
        // The offscreen page limit scales with density: above 200 dpi it is 3, above 150 it is 2,
        // above 60 it is 1, else 0. For example, a 160 dpi screen gets 2.
        int screenDpi = Metrics.getScreenDpi();
        if (screenDpi > 200) {
            pager.setOffscreenPageLimit( 3 );
        } else
        if (screenDpi > 150) {
            pager.setOffscreenPageLimit( 2 );
        } else
        if (screenDpi > 60) {
            pager.setOffscreenPageLimit( 1 );
        } else {
            pager.setOffscreenPageLimit( 0 );
        }

        // Page swipes update the tab and the menu, while tab taps move the pager through
        // onTabChanged, so each side drives the other.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected( int position ) {
                tabHost.setCurrentTab( position );
                supportInvalidateOptionsMenu();
            }
        });

        tabHost = (SCTabHost) findViewById(android.R.id.tabhost);
        // The host is inflated from XML, so setup must run before tabs are added through
        // setPagerAdapter.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        tabHost.setPagerAdapter(this, pagerAdapter);

        // Runs only on a first creation. After a configuration change the saved state is non-null,
        // and these one-time launch jobs are skipped.
        if (savedInstanceState == null) {
            Analytics.trackLaunch(intent);

            SCVideoUploader.startUploader( this );
            LaunchTasks.run( this );

            User user = UserSession.getCurrentUser();
            if (user != null) FacebookLoginActivity.ensureFbTokenIsNotExpired( this, user );
        }

        // Unlike the block above, this runs on every creation. A pending referral key opens
        // VideoInfoActivity on top of this screen.
        String urlkey = ReferralReceiver.consumeVideoUrlkey();
        if( urlkey != null ) {
            Analytics.trackWithProperty("open referral video to watch", "urlkey", new Object[]{ urlkey } );
            Intent viIntent = new Intent( this, VideoInfoActivity.class );
            viIntent.putExtra( "urlkey", urlkey );
            startActivity( viIntent );
        }

        showAppRatingPrompt();

        Analytics.track("show main activity");

        // The preference defaults to false, so the prompt is shown unless it has been turned off.
        if ( !Preferences.getBoolean( "disable_local_video_sync_prompt", false ) ) {
            LocalVideoSync.showPrompt( this );
        }
    }

    private void showAppRatingPrompt() {
        // The prompt is built only when the crash reporter saw no crash on the previous load and
        // app_rating_disabled is not set. showIfNeeded then decides from the conditions given to
        // setConditions.
        if ( !com.crittercism.app.Crittercism.didCrashOnLastLoad() && !Preferences.getBoolean("app_rating_disabled", false)) {
            AppRatingPrompt prompt = new AppRatingPrompt(this);
            prompt.setConditions( 10, 7, 10, 30 );
            prompt.setMessage(LocalizedStrings.get("Apparently you like Cytetia!\n\nWant to give some love by rating Cytetia 5 stars in Google Play?", "App rating popup") );
            prompt.setTitle( LocalizedStrings.get("Give Cytetia 5 Stars!", "App rating popup") );
            prompt.setLaterText( LocalizedStrings.get("Not now", "App rating popup") );
            prompt.setNeverText( LocalizedStrings.get("Sorry, no", "App rating popup") );
            prompt.setRateText( LocalizedStrings.get("Give 5 stars!", "App rating popup") );
            prompt.showIfNeeded();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getSupportMenuInflater().inflate( R.menu.main_menu, menu );

        // Translations
        menu.findItem( R.id.menu_profile ).setTitle( LocalizedStrings.get("My Profile", "Menu item") );
        menu.findItem( R.id.menu_settings ).setTitle( LocalizedStrings.get("Settings", "Menu item") );

        // The title follows the tab index: tab 0 uses an untranslated literal, tabs 1 to 3 use
        // localized names, and any other index leaves it null.
        int currentTabIndex = tabHost.getCurrentTab();
        String title = null;
        if (currentTabIndex == 0)
            title = "Clipcast";
        else if (currentTabIndex == 1)
            title = LocalizedStrings.get( "Popular", "Screen title" );
        else if (currentTabIndex == 2)
            title = LocalizedStrings.get( "Friends", "Screen title" );
        else if (currentTabIndex == 3)
            title = LocalizedStrings.get( "Activity", "Screen title" );
        // The hashtags item is kept only on tab 1.
        if (currentTabIndex != 1) {
            menu.removeItem( R.id.menu_hashtags );
        }
        Log.d( "MainActivity", "Switch tab title to : " + title );
        getSupportActionBar().setTitle( title );

        return super.onCreateOptionsMenu( menu );
    }

    private Fragment getFragmentAt( int position ) {
        // Rebuilds the tag the pager's adapter gives its fragments, android:switcher:<pager
        // id>:<position>. For example, pager id 42 and position 1 give android:switcher:42:1.
        // Returns null when no fragment exists yet at that position.
        String name = "android:switcher:" + pager.getId() + ":" + position;
        return getSupportFragmentManager().findFragmentByTag( name );
    }

    @Override
    public void onBackPressed() {
        Log.d( "MainActivity", "onBackPressed" );

        // On pages that are not SCWebViewFragment the cast throws ClassCastException, and the
        // catch falls back to the default back behaviour.
        try {
            SCWebViewFragment f = (SCWebViewFragment) getFragmentAt( pager.getCurrentItem() );
            // The web view gets the first chance. navigateBack returning true means it consumed
            // the key.
            if (f != null && f.navigateBack()) {
                Log.d( "MainActivity", "onBackPressed => Handled by the webview" );
            } else {
                MainActivity.super.onBackPressed();
            }
        } catch ( RuntimeException e ) {
            MainActivity.super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        Log.i( "MainActivity", "onPause" );

        // Hides the current fragment before super.onPause. onResume shows it again before
        // super.onResume, so the page follows the activity in and out of the foreground.
        Fragment f = getFragmentAt( pager.getCurrentItem() );
        if (f != null) {
            f.setUserVisibleHint( false );
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i( "MainActivity", "onResume" );

        Fragment f = getFragmentAt( pager.getCurrentItem() );
        if (f != null) {
            f.setUserVisibleHint( true );
        }

        super.onResume();
        ActivityHelper.resume( this );
    }

    public boolean showProfile( MenuItem item ) {
        Intent profileIntent = new Intent( this, UserProfileActivity.class );
        profileIntent.putExtra( "urlkey", UserSession.getUserUrlkey() );
        // Requires a current user, since getCurrentUser is dereferenced directly.
        profileIntent.putExtra( "user_json", UserSession.getCurrentUser().toJson().toString() );
        startActivity( profileIntent );

        return true;
    }

    public boolean showSettings( MenuItem item ) {
        startActivity( new Intent( this, SettingsActivity.class ) );
        return true;
    }

    public boolean showHashtags( MenuItem item ) {
        Analytics.track("show trending hashtags");
        startActivity( new Intent( this, TrendingHashtagsActivity.class ) );
        return true;
    }

    public boolean refreshContent( MenuItem item ) {
        int position = pager.getCurrentItem();
        Log.d( "MainActivity", "Refresh content: " + getFragmentAt( position ) );
        // Assumes positions 0 and 2 hold FeedFragment and the other positions hold
        // SCWebViewFragment. The fragment at the current page must already exist.
        if (position == 0 || position == 2) {
            ((FeedFragment) getFragmentAt( position )).refresh();
            ActivityHelper.refresh( this );
        } else {
            ((SCWebViewFragment) getFragmentAt( position )).reload();
        }
        return true;
    }

    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    };

    @Override
    protected void onDestroy() {
        // Flushes analytics before teardown, then unregisters the receiver that onCreate
        // registered for both actions.
        Analytics.flush();
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( sessionReceiver );
        ActivityHelper.release( this );
        ActivityHelper.stop();
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTabChanged( String s ) {
        int currentTabIndex = tabHost.getCurrentTab();

        // Invalidating makes onCreateOptionsMenu rerun, which updates the title and the hashtags
        // item for the new tab.
        supportInvalidateOptionsMenu();

        pager.setCurrentItem( currentTabIndex );

        Metrics.log("MainActivity onTabChanged");

        String title = null;
        // The analytics view names are untranslated and differ from the action bar titles for tab
        // 0. An index beyond 3 sends a null title.
        switch (currentTabIndex) {
            case 0:
                title = "Home";
                break;
            case 1:
                title = "Popular";
                break;
            case 2:
                title = "Friends";
                break;
            case 3:
                title = "Activity";
        }

        // Tracker failures are printed and swallowed, so tab switching never fails on analytics.
        try {
            EasyTracker.getTracker().sendView( title );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
