/*
 * A Fragment that shows app pages in a WebView wrapped in a pull-to-refresh container. buildUrl
 * produces page URLs. loadUrl installs ScWebViewClient, appends device details to the user agent,
 * and switches the native JavaScript bridge on or off depending on whether the URL is on the app's
 * own host. The current url survives recreation through the "_url" state key. Visibility changes
 * are reported to the page through JavaScript calls. releaseWebView, run on both view and fragment
 * destruction, cancels any pending loaded check and destroys the WebView.
 */
package com.cytetia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.utils.NativeInterface;
import com.cytetia.android.utils.UserSession;

@SuppressLint({ "SetJavaScriptEnabled", "ValidFragment" })
public class SCWebViewFragment extends Fragment{
	WebView webView;
	LinearLayout loadingLayout;
	private PullToRefreshWebView pullRefreshView;
	private String url;
	// Tracks whether the bridge is installed, so it is added or removed only on a transition
	// between own-site and foreign URLs.
	private boolean jsInterfaceEnabled;

	// Set when the fragment becomes invisible. viewWillAppear is sent only after a
	// viewWillDisappear has been sent.
	private boolean viewHidden;

	// Kept so releaseWebView can cancel the delayed loaded check.
	Handler handler;
	Runnable loadedRunnable;

	public SCWebViewFragment(String url) {
		super();
		this.url = url;
		Log.i("ScWebView","SCWebViewFragment(String url): "+this.url+" | this: "+this);
	}

	// With this constructor url stays null, so onCreateView loads nothing unless the saved state
	// carries "_url".
	public SCWebViewFragment() {
		super();
		Log.i("ScWebView","SCWebViewFragment(): "+this.url+" | this: "+this);
	}

	// Example: buildUrl("profile", "abc") picks "u/%s.android", appends "?inapp=true", then
	// appends "&auth_token=…" if a token exists. Finally String.format puts "abc" into %s. Pages
	// with a %s need an argument, and unknown page names fall back to the public page.
	public static String buildUrl(String pageName, Object ... args){
		String ext;
		if(pageName.equals("feed")){
			ext = "feed.android";
		} else if(pageName.equals("video")){
			ext = "v/%s.android";
		} else if(pageName.equals("video_player")){
			ext = "videos/%s/embed.android?autostart=true";
		} else if(pageName.equals("profile")){
			ext = "u/%s.android";
		} else if(pageName.equals("activity_feed")){
			ext = "feed/activity.android";
		} else if(pageName.equals("followers")){
			ext = "users/%s/followers.android";
		} else if(pageName.equals("activity_feed")){
			ext = "feed/activity.android";
		} else if(pageName.equals("trending_hashtags")){
			ext = "public/hashtags.android";
		} else {
			ext = "public.android";
		}

		String url = "https://videoapp.example/"+ext;

		// The video_player path already carries a query string, so the extra parameters are joined
		// with & instead of ?.
		if(ext.contains("?")){
			url += "&";
		} else {
			url += "?";
		}
		url += "inapp=true";

		String authToken = UserSession.getAuthToken();
		if(authToken != null){
			url += "&auth_token=" + authToken;
		}

		// Formatting runs last, over the whole assembled URL. The arguments fill the %s
		// placeholders in order.
		return String.format(url, args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("ScWebView","onCreateView: "+this.url+" | this: "+this);

		// Cookie syncing starts before any load. onPause stops it and onResume restarts it.
		CookieSyncManager.createInstance(getActivity());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);

		View view = inflater.inflate(R.layout.sc_webview, container, false);

		// If the view is recreated while the fragment is kept, the old WebView is destroyed before
		// the new one replaces it.
		if(webView != null){
			webView.destroy();
		}
		pullRefreshView = (PullToRefreshWebView)view.findViewById(R.id.webview);
		loadingLayout = (LinearLayout)view.findViewById(R.id.webview_loading);

		// Pull-to-refresh starts off. Callers turn it on with setPullEnabled.
		setPullEnabled(false);

		webView = pullRefreshView.getRefreshableView();
		webView.setBackgroundColor(getResources().getColor(R.color.webview_background));

		// A saved url overrides the one given to the constructor.
		if(savedInstanceState != null && savedInstanceState.containsKey("_url")){
			this.url = savedInstanceState.getString("_url");
		}
		if(this.url != null){
			loadUrl(this.url);
		}

		showWebView();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if(this.url != null){
			out.putString("_url", this.url);
		}
	}

	public void setPullEnabled(boolean enabled){
		if(enabled){
			pullRefreshView.setMode(Mode.PULL_FROM_START);
		} else{
			pullRefreshView.setMode(Mode.DISABLED);
		}
	}

	// Posts a LoadedCheckRunnable 500 ms later. Each call replaces the stored handler and
	// runnable, so releaseWebView can cancel only the latest one.
	public void scheduleLoadedCheck(){
		if(webView != null){
			Log.d("ScWebView", "Set Loaded - Height: "+webView.getContentHeight()+"("+this.url+")");
			loadedRunnable = new LoadedCheckRunnable(this);
			handler = new Handler();
			handler.postDelayed(loadedRunnable, 500);
		}
	}

	public void showWebView(){
		loadingLayout.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
	}

	// The url is stored even when no WebView exists yet, so the next onCreateView loads it.
	public void loadUrl(String url) {
		Log.d("ScWebView", "LoadUrl: "+url);
		this.url = url;
		if(this.webView != null){
			webView.setWebViewClient(new ScWebViewClient(this.getActivity(), this));

			WebSettings webSettings = webView.getSettings();

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// The suffix takes the form " (VideoappAndoidApp - <version name> screen:720x1280
			// density:2.0)", built from the default display metrics.
			String customUa = " (VideoappAndoidApp - " + CytetiaApp.getVersionName() + " screen:" + metrics.widthPixels +"x"+ metrics.heightPixels + " density:" + metrics.density +")";
			webSettings.setUserAgentString(webSettings.getUserAgentString() + customUa);

			updateJavascriptInterface(this.url);

			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);

			webView.loadUrl(this.url);
		}
	}

	public void reload(){
		if(this.url != null){
			loadUrl(this.url);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void updateJavascriptInterface(String url){
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setAppCacheEnabled(false);
		webSettings.setSupportZoom(false); 
		webSettings.setMinimumFontSize(1);
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setLoadWithOverviewMode(true); 

		// Only the app's own hosts get the native JS bridge
		boolean ownSite = url.startsWith("https://videoapp.example/");

		if(ownSite){
			if(!jsInterfaceEnabled){
				jsInterfaceEnabled = true;
				Log.i("ScWebView", "Enabling Javascript interface for url: " + url);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setAllowFileAccess(true);
				webSettings.setDomStorageEnabled(true);

				webView.addJavascriptInterface(new NativeInterface(getActivity(), this), "ScAndroidApp");
			}
		} else {
			if(jsInterfaceEnabled){
				Log.i("ScWebView", "Disabling Javascript interface for url: " + url);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
				webSettings.setAllowFileAccess(false);
				webSettings.setDomStorageEnabled(false);

				try{
					webView.removeJavascriptInterface("ScAndroidApp");
				} catch (NoSuchMethodError e){
					Log.i("ScWebView", " > Actually disable javascript - removeJavascriptInterface doesn't exist");
					webSettings.setJavaScriptEnabled(false);
				}

				jsInterfaceEnabled = false;
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPause(){
		CookieSyncManager.getInstance().stopSync();
		Log.i("ScWebView","onPause: "+this.url);
		super.onPause();
		webView.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Log.i("ScWebView","setUserVisibleHint("+isVisibleToUser+"): "+this.url);
		if(webView != null){
			if(isVisibleToUser){
				if(viewHidden){
					viewHidden = false;
					webView.loadUrl("javascript:ScNativeInterface.viewWillAppear();");
				}
			} else {
				viewHidden = true;
				webView.loadUrl("javascript:ScNativeInterface.viewWillDisappear();");
			}
		}

		try{
			super.setUserVisibleHint(isVisibleToUser);
		}catch(Exception e){
			Log.e("ScWebView","setUserVisibleHint("+isVisibleToUser+") FAILED: "+e);
		}
		
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onResume(){
		CookieSyncManager.getInstance().startSync();
		Log.i("ScWebView","onResume: "+this.url);
		webView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		Log.i("ScWebView","onDestroyView: "+this.url+" | this: "+this);
		releaseWebView();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.i("ScWebView","onDestroy: "+this.url+" | this: "+this);
		releaseWebView();
		super.onDestroy();
	}

	// Returns true only when a history step was taken. On about:blank it declines, leaving the
	// back press to the caller.
	public boolean navigateBack(){
		boolean result = false;
		if(webView != null && webView.canGoBack()){
			if(!webView.getUrl().equals("about:blank")){
				webView.goBack();
				result = true;
			}
		}
		return result;
	}

	public WebView getWebView(){
		if(this.webView != null){
			return this.webView;
		}
		return null;
	}

	// Runs twice, from onDestroyView and then onDestroy. Clearing the fields makes the second call
	// do nothing. Resetting jsInterfaceEnabled lets a fresh WebView get the bridge again.
	public void releaseWebView(){
		if(handler != null){
			try{
				handler.removeCallbacks(loadedRunnable);
			}catch(Exception e){
				// ignore
			}
			handler = null;
			loadedRunnable = null;
		}

		if(webView != null){
			try{
				webView.destroy();
				webView = null;
			}catch(Exception e){
				// ignore
			}
		}
		jsInterfaceEnabled = false;		
	}
}
