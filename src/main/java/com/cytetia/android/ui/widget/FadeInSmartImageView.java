/*
 * An image view that stays invisible while its image loads and fades in over 250 ms once loading
 * completes. setImageUrl skips reloading the URL already shown from the memory cache unless
 * clearNextStateRun is set. URLs without "://" are set directly as a local URI and complete at
 * once; all others go to the SmartImageView loader. onLoadComplete runs the fade through the
 * completion callback and makes the view visible.
 */
package com.cytetia.android.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.cytetia.android.utils.Animations;
import com.cytetia.android.utils.SmartImageView;

public class FadeInSmartImageView extends SmartImageView{

	AlphaAnimation fadeAnimation;
	boolean fromCache;

	public FadeInSmartImageView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	public FadeInSmartImageView(Context context, AttributeSet set) {
		super(context, set);
	}

	public FadeInSmartImageView(Context context) {
		super(context);
	}

	/**
	 * Called lazily from setImageUrl and onLoadComplete whenever no completion callback exists
	 * yet.
	 */
	public void initFadeIn(){
		fadeAnimation = Animations.createAlphaAnimation(0f, 1f, 250);
		this.setOnCompleteCallback(new ImageLoadListener(this));
	}

	@Override
	public void setImageUrl(String url) {
		// Example: calling setImageUrl again with the URL currently shown, after a memory-cache
		// hit, returns here. It does not return if clearNextStateRun asks for one forced rerun. A
		// null url takes the same path.
		if(url == null || (taskForCurrentURL != null && fromMemCache && taskForCurrentURL.equals(url))){
			if(!clearNextStateRun){
				return;
			}
			fromCache = true;
		} else{
			fromCache = false;
		}
		if(onCompleteRunnable == null){
			initFadeIn();
		}
		clearAnimation();
		setVisibility(View.INVISIBLE);
		if(url != null){
			try{
				// Strings without a scheme separator are treated as local URIs. The completion
				// callback then runs immediately, because nothing loads asynchronously.
				if(url.indexOf("://") == -1){
					setImageURI(Uri.parse(url));
					onCompleteRunnable.run();
				}else{
					super.setImageUrl(url);
				}
			}catch(OutOfMemoryError e){
			}
		}

		// The forced-rerun flag applies to one call only.
		clearNextStateRun = false;
	}

	public String getUrl(){
		return this.taskForCurrentURL;
	}

	@Override
	public boolean onLoadComplete() {
		boolean handled = super.onLoadComplete();
		if(handled){
			if(this.onCompleteRunnable == null){
				initFadeIn();
			}
			onCompleteRunnable.run();
		}
		setVisibility(View.VISIBLE);
		return handled;
	}
}
