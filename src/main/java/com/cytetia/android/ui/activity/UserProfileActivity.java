/*
 * Shows one user's profile: a header with counters, optional personal details and social links,
 * above a list that switches among five tabs. onCreate reads the "urlkey" and "user_json" extras,
 * picks the first tab and registers one follow receiver for three actions. onPostCreate draws any
 * cached user, and onResume fetches a fresh copy through UserApi. Tapping a stat block calls a
 * show method, which builds a new list fragment, gives it the shared topBarView as its header and
 * swaps it into profile_list_container. selectedTab and the user field are shared across all of
 * these steps.
 */
package com.cytetia.android.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.GCMIntentService;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.ui.fragment.ListFragment;
import com.cytetia.android.ui.fragment.UserListFragment;
import com.cytetia.android.ui.fragment.VideoListFragment;
import com.cytetia.android.ui.widget.FadeInSmartImageView;
import com.cytetia.android.utils.ActivityHelper;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.FollowUtils;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.NumberFormatter;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.UserSession;

import java.util.ArrayList;

public class UserProfileActivity extends SherlockFragmentActivity
{	
	/**
	 * At most one of videosFragment and userListFragment is non-null after a show call, because
	 * each show helper clears the other. Both start as null.
	 */
	VideoListFragment videosFragment;
	private UserListFragment userListFragment;
	private Button followButton;
	private View topBarView;
	/**
	 * Holds exactly five blocks in tab order: 0 videos, 1 followers, 2 following, 3 likes, 4
	 * tagged. The show methods pass the same indices to selectStatBlock.
	 */
	private ArrayList<View> statBlocks; 
	TaggableUser user;
	String userUrlKey;
	/**
	 * Makes initViews run its lookups and listener setup only once, even though setUser calls it
	 * on every redraw.
	 */
	private boolean blocksInitialized;
	/**
	 * Recorded by selectStatBlock even before the blocks exist, so initViews can apply it later.
	 */
	int selectedTab = 0;
	
	/**
	 * A single receiver serves all three follow actions, and onDestroy unregisters it once.
	 */
	private BroadcastReceiver followReceiver = new FollowStatusReceiver(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Pairs with the reverse animation set in onPause.
		overridePendingTransition(R.anim.sc_pull_in, R.anim.sc_hold);
		setContentView(R.layout.activity_user_profile);
		
		ActionBar ab = getSupportActionBar();
		ab.setTitle(LocalizedStrings.localize("Loading profile...", "Screen title"));
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		
		// Without a session the main screen is launched and this one closes, and no receiver is
		// registered on this path.
		if (!UserSession.isLoggedIn()) {
			CytetiaApp.launchMainActivity();
			finish();
		} 
		else {
			Intent intent = this.getIntent();
			if (intent != null) {
				// Analytics counts only a fresh launch, not a recreation after a configuration
				// change.
				if (savedInstanceState==null)
				{
					Analytics.trackLaunch(intent);
				}
				userUrlKey = intent.getStringExtra("urlkey");

				String userStr = intent.getStringExtra("user_json");
				if (userStr != null) {
					// If parsing yields null, user stays null, onPostCreate draws nothing, and the
					// screen waits for the fetch started in onResume.
					user = TaggableUser.parse(userStr);
					if (user != null) {
						GCMIntentService.clearNotification(this, user.getId());
					}
				}
				Log.i("UserProfileActivity", "Loading profile: "+userUrlKey);
			}
			// The urlkey extra is required. Without it, or without the list container in the
			// layout, the activity finishes.
			if (userUrlKey != null && findViewById(R.id.profile_list_container) != null) {
				// Inflated with no parent because each list fragment receives it as its header
				// view.
				topBarView = getLayoutInflater().inflate(R.layout.user_profile_top_bar, null);
				// For example, a cached user with an own video count of 0 opens on Following (tab
				// 2). With no cached user, the screen opens on Videos.
				if (user != null && user.getOwnVideoCount()<=0) {
					// if not owning any videos, open, by default, the followings list
					showFollowing();
				}
				else {
					showVideos();
				}
				LocalBroadcastManager.getInstance(this).registerReceiver(followReceiver, new IntentFilter("cytetia.follow_success"));
				LocalBroadcastManager.getInstance(this).registerReceiver(followReceiver, new IntentFilter("cytetia.unfollow_success"));
				LocalBroadcastManager.getInstance(this).registerReceiver(followReceiver, new IntentFilter("cytetia.unfollow_failed"));
				ActivityHelper.setupActivity(this);
			}
			else {
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Clearing first keeps repeated calls from stacking a second copy of the items.
		menu.clear();
		
		// The own-profile menu is chosen when the current user id equals urlkey. Otherwise the
		// profile menu is used, with its block item relabelled and possibly hidden.
		if (UserSession.isLoggedIn() && UserSession.getCurrentUserId().equals(userUrlKey) ) {
			getSupportMenuInflater().inflate(R.menu.own_profile_menu, menu);
		}
		else {
			getSupportMenuInflater().inflate(R.menu.profile_menu, menu);
			MenuItem blockMenu = menu.findItem(R.id.menu_block);
			if (blockMenu != null) {
				blockMenu.setTitle(LocalizedStrings.localize("Block user", "Menu item"));
				if (blockMenuHidden)
					blockMenu.setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Opens SettingsActivity on its account section and returns true to mark the item as handled.
	 */
	public boolean showSettings(MenuItem item) {
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra("show_account_settings", true);
		startActivity(i);
		return true;
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(followReceiver);
		super.onDestroy();
	}

	/**
	 * Fetches by urlkey. The result goes to UserFetchCallback, which holds this activity.
	 */
	public void loadUser() {
		Log.d("UserProfileActivity", "loadUserFromNetwork: " + userUrlKey);
		UserApi.fetchUser(userUrlKey, new UserFetchCallback(this));
	}
	
	/**
	 * Draws the cached user once the layout exists. refreshed is false here, so the follow button is
	 * not refreshed and a missing image is not replaced yet.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (user != null) {
			setUser(user, false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches again on every resume, including the first, after onPostCreate has drawn any
		// cached copy.
		loadUser();
	}
	
	/**
	 * Redraws the header from us. refreshed is true for refreshed data (reloadUser). Only then is the
	 * follow button updated and the error image shown when there is no image URL.
	 */
	void setUser(TaggableUser us, boolean refreshed)
	{
		// The user is stored and the title is set even when the header views cannot be found yet.
		user = us;
		if (user!=null) {
			GCMIntentService.clearNotification(this, user.getId());
		}
		
		String title;
		// The title compares the user's id with the session id, while the video count below
		// compares urlkey with it.
		if (UserSession.getCurrentUser()!=null && us.getId().equals(UserSession.getCurrentUserId())) {
			title = LocalizedStrings.localize("Your profile", "Your profile");
		}
		else {
			title = String.format(LocalizedStrings.localize("Profile of %s","Profile"), us.getName());
		}
		getSupportActionBar().setTitle(title);		

		Log.d("UserProfileActivity", "Set user: " + us.getName());
		
		TextView userName = (TextView) findViewById(R.id.user_name);
		// user_name is null while the header is not in the view tree. In that case only the log
		// below runs.
		if (userName != null) {
			initViews();
			
			// Refreshed only for other users, followed or not.
			if (refreshed && !us.getId().equals(UserSession.getCurrentUserId())) {
				// refresh the follow button
				updateFollowButton(us);
			}

			// Requests a 110dp square image. For example, at density 2.0 this asks for 220x220
			// pixels.
			int imageSize = (int) (110f * getBaseContext().getResources().getDisplayMetrics().density);
			String url = us.getImageUrl(imageSize, imageSize, true);
			// Only a URL longer than two characters is treated as usable.
			if (url != null && url.length()>2) {
				Log.d("UserProfileActivity", "Set profile image url: " + url);
				FadeInSmartImageView userImage = (FadeInSmartImageView) findViewById(R.id.user_image);
				userImage.setImageUrl(url);
			}
			else if (refreshed) {
				Log.d("UserProfileActivity", "Load error image profile"); 
				FadeInSmartImageView userImage = (FadeInSmartImageView) findViewById(R.id.user_image);
				userImage.onLoadComplete();
			}
			
			userName.setText(us.getName());
			
			TextView userBio = (TextView) findViewById(R.id.user_bio);
			userBio.setText(us.getBio());
			
			TextView following_counter = (TextView) findViewById(R.id.following_block).findViewById(R.id.counter);
			following_counter.setText(NumberFormatter.format(us.getFollowingCount()));
			
			TextView followers_counter = (TextView) findViewById(R.id.followers_block).findViewById(R.id.counter);
			followers_counter.setText(NumberFormatter.format(us.getFollowersCount()));
			
			TextView likes_counter = (TextView) findViewById(R.id.likes_block).findViewById(R.id.counter);
			likes_counter.setText(NumberFormatter.format(us.getLikesCount()));
			
			TextView tagged_counter = (TextView) findViewById(R.id.tagged_block).findViewById(R.id.counter);
			tagged_counter.setText(NumberFormatter.format(us.getTaggedCount()));
			
			// Your own profile shows the own-video count. Other profiles show the general video
			// count.
			int videoCount = 0;
			if (userUrlKey.equals(UserSession.getCurrentUserId()) ) {
				videoCount = us.getOwnVideoCount();
			}
			else {
				videoCount = us.getVideoCount();
			}
			TextView videos_counter = (TextView) findViewById(R.id.videos_block).findViewById(R.id.counter);
			videos_counter.setText(NumberFormatter.format(videoCount));
			
			// The details, social links and fill-out button are updated only when cover info is
			// present.
			if (us.getCoverInfo()!= null) {
				// cover photo and profile details
				showProfileDetails(us);
			}
		}
		else {
			Log.d("UserProfileActivity", "setUser on Profile with an empty/wrong view");
		}
	}
	
	/**
	 * Lays out up to four detail blocks in a two-column grid, sizes the social link row, and
	 * decides whether to show the fill-out button. The blocks' layout params are cast to
	 * RelativeLayout params, so their parent must be a RelativeLayout.
	 */
	private void showProfileDetails(TaggableUser us) 
	{
		FadeInSmartImageView coverImage = (FadeInSmartImageView) findViewById(R.id.user_cover);
		String coverUrl = us.getCoverUrl();
		// Only a cover URL longer than four characters is loaded.
		if (coverUrl!=null && coverUrl.length()>4) {
			Log.d("UserProfileActivity", "loading cover: "+coverUrl);
			coverImage.setImageUrl(coverUrl);
		}
		
		LinearLayout birthdayBlock = (LinearLayout) findViewById(R.id.birthday_block);
		LinearLayout locationBlock = (LinearLayout) findViewById(R.id.location_block);
		LinearLayout relationshipBlock = (LinearLayout) findViewById(R.id.relationship_block);
		LinearLayout animalBlock = (LinearLayout) findViewById(R.id.animal_block);
		RelativeLayout detailsBlock = (RelativeLayout) findViewById(R.id.profile_details_block);
	
		// Visible blocks are added in the fixed order birthday, location, relationship, animal,
		// and that order sets their grid positions.
		ArrayList<LinearLayout> visibleBlocks = new ArrayList<LinearLayout>(4);
		
		int marginPadding = getResources().getDimensionPixelSize(R.dimen.video_listing_border_padding ) ;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The width is the screen minus two paddings. Block widths subtract two more. For example,
		// width 720 and padding 10 give unitWidth 700, a full row of 680 and a half row of 340.
		int unitWidth = metrics.widthPixels - 2*marginPadding;
		
		String birthday = us.getBirthday();
		if (birthday!=null && birthday.length()>0) {
			visibleBlocks.add(birthdayBlock);

			TextView birthdayText = (TextView) findViewById(R.id.birthday);
			birthdayText.setText(birthday);
			// Only a birthday equal to the localized "Today!" text is shown in red bold and made
			// clickable.
			if (birthday.equals(LocalizedStrings.localize("Today!", "Birtday date"))) {
				birthdayText.setTextColor(getResources().getColor(R.color.nred));
				birthdayText.setTypeface(null, Typeface.BOLD);
				birthdayText.setOnClickListener(new BirthdayClickListener(this));
			}
			birthdayBlock.setVisibility(View.VISIBLE);
		}
		else {
			birthdayBlock.setVisibility(View.GONE);
		}
		
		String location = us.getLocation();
		if (location!=null && location.length()>0) {
			visibleBlocks.add(locationBlock);
			TextView locText = (TextView) findViewById(R.id.location);
			locText.setText(location);
			locationBlock.setVisibility(View.VISIBLE);
		}
		else {
			locationBlock.setVisibility(View.GONE);
		}
		
		String rel = us.getRelationship();
		if (rel!=null && rel.length()>0) {
			visibleBlocks.add(relationshipBlock);
			TextView relText = (TextView) findViewById(R.id.relationship);
			relText.setText(rel);
			relationshipBlock.setVisibility(View.VISIBLE);
		}
		else {
			relationshipBlock.setVisibility(View.GONE);
		}
		String an = us.getAnimal();
		if (an!=null && an.length()>0) {
			visibleBlocks.add(animalBlock);
			TextView animalText = (TextView) findViewById(R.id.animal);
			animalText.setText(an);
			animalBlock.setVisibility(View.VISIBLE);
		}
		else {
			animalBlock.setVisibility(View.GONE);
		}
		
		// place the visible blocks properly
		int vCount = visibleBlocks.size();
		// With three blocks, the first two share row one and the third takes a full second row.
		if (vCount==1) {
			// set the width of the first item to the entire width
			visibleBlocks.get(0).getLayoutParams().width = unitWidth - 2*marginPadding;
		}
		else if (vCount==3) {
			// on the first line place the first two views side by side
			visibleBlocks.get(0).getLayoutParams().width = (unitWidth - 2*marginPadding)/2;
			visibleBlocks.get(1).getLayoutParams().width = (unitWidth - 2*marginPadding)/2;
			// on the second line place it below
			visibleBlocks.get(2).getLayoutParams().width = (unitWidth - 2*marginPadding); 
		}
		else if (vCount == 2 || vCount==4) {
			// place the rows side-by-side
			for (LinearLayout l : visibleBlocks) {
				l.getLayoutParams().width = (unitWidth - 2*marginPadding)/2;
			}
		}
		
		// Even indices sit at the left and odd ones are offset by half a row, so index 1 gets a
		// left margin of 340 in the example above. The top margins are reset here before the ones
		// below are applied.
		for (int i=0; i<visibleBlocks.size(); i++) {
			((LayoutParams)visibleBlocks.get(i).getLayoutParams()).leftMargin = (i%2 ==0? 0 : (unitWidth - 2*marginPadding)/2);
			((LayoutParams)visibleBlocks.get(i).getLayoutParams()).topMargin = 0;
		}
		
		// Indices 2 and 3 move down by one detail row height.
		if (vCount > 2) {
			// move to the lower line
			int topMargin = getResources().getDimensionPixelSize(R.dimen.profile_top_bar_detail_height);
			((LayoutParams)visibleBlocks.get(2).getLayoutParams()).topMargin = topMargin;
			if (vCount > 3) {
				((LayoutParams)visibleBlocks.get(3).getLayoutParams()).topMargin = topMargin;
			}
		}
		
		// we should have enough room to hold the social networks block
		int socialBlockWidth = unitWidth;
		
		if (vCount==0) {
			// there were no fields to display so remove the details block
			detailsBlock.setVisibility(View.GONE);
		}
		else {
			detailsBlock.setVisibility(View.VISIBLE);
		}

		int networkCount = 0;
		LinearLayout networksBlock = (LinearLayout) findViewById(R.id.profile_social_networks_block);
		TextView facebook = (TextView)findViewById(R.id.facebook_link);
		TextView twitter = (TextView)findViewById(R.id.twitter_link);
		TextView instagram = (TextView)findViewById(R.id.instagram_link);
		String fbId = us.getFacebookId();
		if (fbId!=null && fbId.length()>0) {
			facebook.setVisibility(View.VISIBLE);
			networkCount++;
			facebook.setOnClickListener(new FacebookLinkListener(this));
		}
		else {
			facebook.setVisibility(View.GONE);
		}
		String twId = us.getTwitterId();
		if (twId!=null && twId.length()>0) {
			twitter.setVisibility(View.VISIBLE);
			networkCount++;
			twitter.setOnClickListener(new TwitterLinkListener(this));

		}
		else {
			twitter.setVisibility(View.GONE);
		}
		String igId = us.getInstagramId();
		if (igId!=null && igId.length()>0) {
			instagram.setVisibility(View.VISIBLE);
			networkCount++;
			instagram.setOnClickListener(new InstagramLinkListener(this));

		}
		else {
			instagram.setVisibility(View.GONE);
		}

		// Each link gets an equal share. For example, two links on 700 pixels get 350 each. Hidden
		// links also receive the width, but they stay GONE.
		if (networkCount > 0) {
			// share the width among the network links 
			facebook.getLayoutParams().width = socialBlockWidth/networkCount;
			twitter.getLayoutParams().width = socialBlockWidth/networkCount;
			instagram.getLayoutParams().width = socialBlockWidth/networkCount;
		}
		
		// The networks block is hidden only when there are no links and no details.
		if (networkCount==0 && detailsBlock.getVisibility() == View.GONE) {
			// remove social block, in this case
			networksBlock.setVisibility(View.GONE);
		}
		else {
			networksBlock.setVisibility(View.VISIBLE);
		}
		
		
		Button fillProfile = (Button) findViewById(R.id.fill_out_profile_btn);
		// The button appears only on your own profile when no detail field is set.
		if (detailsBlock.getVisibility() == View.GONE && UserSession.isLoggedIn() && UserSession.getCurrentUserId().equals(userUrlKey) ) {
			// if this is my profile and I haven't filled it out i need to let people know about it
			fillProfile.setOnClickListener(new FillProfileListener(this));
			fillProfile.setText(LocalizedStrings.localize("Fill out your profile!", "Fill your profile button"));
			fillProfile.setVisibility(View.VISIBLE);
		}
		else 
			fillProfile.setVisibility(View.GONE);
	}

	/**
	 * followButton stays null until initViews has run, and until then this only logs.
	 */
	final void updateFollowButton(TaggableUser us) 
	{
		if (followButton!=null) {
			Log.i("UserProfileActivity", "updateFollowButton");
			FollowUtils.applyFollowState(us, followButton, true, true);
		}
		else {
			Log.i("UserProfileActivity", "updateFollowButton: No follow button!!");
		}
	}
	
	private void initViews() 
	{
		// Wires the five stat blocks and the follow button once, and sets the localized labels.
		if (!blocksInitialized) {
			
			followButton  = (Button) findViewById(R.id.follow_btn);
			statBlocks = new ArrayList<View>(5);
			statBlocks.add(findViewById(R.id.videos_block));
			statBlocks.add(findViewById(R.id.followers_block));
			statBlocks.add(findViewById(R.id.following_block));
			statBlocks.add(findViewById(R.id.likes_block));
			statBlocks.add(findViewById(R.id.tagged_block));
			
			// Applies the tab chosen in onCreate, which ran while statBlocks was still null.
			selectStatBlock(selectedTab);
			
			FadeInSmartImageView uimage = ((FadeInSmartImageView) findViewById(R.id.user_image) );
			uimage.setErrorImageResId(R.drawable.no_pic);
			
			findViewById(R.id.following_block).setOnClickListener(new FollowingBlockListener(this));
			findViewById(R.id.followers_block).setOnClickListener(new FollowersBlockListener(this));
			findViewById(R.id.videos_block).setOnClickListener(new VideosBlockListener(this));
			findViewById(R.id.likes_block).setOnClickListener(new LikesBlockListener(this));
			findViewById(R.id.tagged_block).setOnClickListener(new TaggedBlockListener(this));
			findViewById(R.id.follow_btn).setOnClickListener(new FollowButtonListener(this));
			((TextView)findViewById(R.id.following_block).findViewById(R.id.text)).setText(LocalizedStrings.localize("Following","User profile text block"));
			((TextView)findViewById(R.id.followers_block).findViewById(R.id.text)).setText(LocalizedStrings.localize("Followers","User profile text block"));
			((TextView)findViewById(R.id.videos_block).findViewById(R.id.text)).setText(LocalizedStrings.localize("Videos","User profile text block"));
			((TextView)findViewById(R.id.likes_block).findViewById(R.id.text)).setText(LocalizedStrings.localize("Likes","User profile text block"));
			((TextView)findViewById(R.id.tagged_block).findViewById(R.id.text)).setText(LocalizedStrings.localize("Tagged","User profile text block"));

			blocksInitialized = true;
		}
	}
	
	/**
	 * Highlights the selected block and restores the normal colours on the other four. The loop
	 * assumes five blocks, so an index outside 0 to 4 leaves every block unselected.
	 */
	private void selectStatBlock(int selectedIndex)
	{
		selectedTab  = selectedIndex;
		if (statBlocks!=null) {
			for (int i=0; i<5; i++) {
				View block = statBlocks.get(i);
				if (i==selectedTab) {
					block.setBackgroundColor(getResources().getColor(R.color.nred));
					((TextView)block.findViewById(R.id.counter)).setTextColor(getResources().getColor(R.color.vitembackground));
					((TextView)block.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.vitembackground));
				}
				else {
					block.setBackgroundColor(getResources().getColor(R.color.vitembackground));
					((TextView)block.findViewById(R.id.counter)).setTextColor(getResources().getColor(R.color.nred));
					((TextView)block.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.nbackground));
				}
			}
		}
	}
	
	/**
	 * For urlkey "abc" with the preference on (its default), the URL becomes
	 * "users/abc/videos.json?yt_videos=1". The base URL has no "?", so "?" is the separator added.
	 */
	final void showVideos()
	{
		showVideosFragment();
		String url =  "users/" + userUrlKey + "/videos.json";
		boolean showAllVideos = Preferences.getBoolean("show_youtube_videos", true);
		if (showAllVideos) {
			url += (url.contains("?") ? "&" : "?");
			url += "yt_videos=1";
		}
		videosFragment.setUrl(url);
		selectStatBlock(0);
	}
	final void showFollowers()
	{
		showUserListFragment();
		// The followers and following URLs pass the key as a query parameter, not in the path.
		userListFragment.setUrl("user/followers.json?user_id="+userUrlKey);
		selectStatBlock(1);
	}
	final void showFollowing()
	{
		showUserListFragment();
		userListFragment.setUrl("user/following.json?user_id="+userUrlKey);
		selectStatBlock(2); 
	}
	final void showLikes()
	{
		showVideosFragment();
		String url = "users/" + userUrlKey + "/videos/likes.json";
		boolean showAllVideos = Preferences.getBoolean("show_youtube_videos", true);
		if (showAllVideos) {
			url += (url.contains("?") ? "&" : "?");
			url += "yt_videos=1";
		}
		videosFragment.setUrl(url);
		selectStatBlock(3); 
	}
	final void showTagged()
	{
		showVideosFragment();
		String url = "users/" + userUrlKey + "/tagged_in.json";
		boolean showAllVideos = Preferences.getBoolean("show_youtube_videos", true);
		if (showAllVideos) {
			url += (url.contains("?") ? "&" : "?");
			url += "yt_videos=1";
		}
		videosFragment.setUrl(url);
		selectStatBlock(4); // tagged
	}
	/**
	 * Builds a new fragment on every switch and drops the reference to the video list.
	 */
	private void showUserListFragment()
	{
		userListFragment = new UserListFragment();
		userListFragment.setMode(1);
		videosFragment = null;
		showFragment(userListFragment);
	}
	private void showVideosFragment() {
		videosFragment = new VideoListFragment();
		// The own-profile flag is set only when urlkey matches the session user.
		if (userUrlKey.equals(UserSession.getCurrentUserId()) ) {
			videosFragment.setOwnProfile(true);
		}
		userListFragment = null;
		showFragment(videosFragment);
	}
	private void showFragment(ListFragment frag) {
		// The header and key are set before the commit, so the fragment has them when its view is
		// built.
		frag.setHeaderView(topBarView);
		frag.setKey(userUrlKey);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.profile_list_container, frag);
		ft.commit();
		
		// Loading starts right after the transaction is committed.
		frag.load();
	}
	
	/**
	 * Refreshes the user, then redraws with refreshed true.
	 */
	final void reloadUser()
	{
		// Redraws with refreshed set to true, using the same user object passed to refreshUser.
		UserApi.refreshUser(user);
		setUser(user, true);
	}
	
	final void openFacebook() {
		String profileId = user.getFacebookId();
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		String facebookUrl = "fb://profile/" + profileId; 
		facebookIntent.setData(Uri.parse(facebookUrl));
		String fallback = "https://www.facebook.com/"+profileId;
		launchOrFallback(facebookIntent, fallback);
	}
	final void openTwitter() {
		String twId = user.getTwitterId();
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
		// The Twitter link uses the same web URL both for the first try and for the fallback.
		String twUrl = "https://www.twitter.com/"+twId;
		twitterIntent.setData(Uri.parse(twUrl));
		launchOrFallback(twitterIntent, twUrl);
	}
	final void openInstagram() {
		String igId = user.getInstagramId();
		Intent instagramIntent = new Intent(Intent.ACTION_VIEW);
		// The Instagram link also uses one web URL for both attempts.
		String igUrl = "http://instagram.com/"+igId;
		instagramIntent.setData(Uri.parse(igUrl));
		launchOrFallback(instagramIntent, igUrl);
	}
	/**
	 * Only a failure of the first start is caught. A failure while starting the fallback is not
	 * handled here.
	 */
	private void launchOrFallback(Intent launchIntent, String fallbackUrl) 
	{
		try {
			startActivity(launchIntent);
		} catch (ActivityNotFoundException e) {
			// nothing handles the intent, open the web page instead
			e.printStackTrace();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData( Uri.parse(fallbackUrl) );
			startActivity(intent);
		}
	}

	
    @Override
    public void onStart() 
    {
      super.onStart();
      // Pairs with activityStop in onStop, so analytics sees each visible period.
      EasyTracker.getInstance().activityStart(this);
    }
	
    @Override
    public void onStop() 
    {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }
    
    /**
     * Read by onCreateOptionsMenu to hide the block item.
     */
    boolean blockMenuHidden = false;
    /**
     * Asks for confirmation first. "Yes" passes control to BlockConfirmListener, and "No" only
     * closes the dialog. Returns true to mark the item as handled.
     */
    public boolean blockUser(MenuItem item) {
    	Log.d("UserProfileActivity", "Block user !");
    	
    	// alert 
    	new AlertDialog.Builder(this)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(LocalizedStrings.localize("Block user", "Block user alert title"))
    	.setMessage(LocalizedStrings.localize("Are you sure that you want to block this user?","Block user alert"))
    	.setPositiveButton(LocalizedStrings.localize("Yes", "Alert button"), new BlockConfirmListener(this))
    	.setNegativeButton(LocalizedStrings.localize("No", "Alert button"), null)
    	.show();
		  
    	return true;
    }
	
    @Override
    protected void onPause() 
    {
        // Plays the pull-out animation that mirrors the one from onCreate.
        overridePendingTransition(R.anim.sc_hold, R.anim.sc_pull_out);
        super.onPause();
    }
}
