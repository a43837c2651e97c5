/*
 * A TabHost that builds its tabs from a TabPagerAdapter and overlays a camera button centred over
 * the tab bar. The bar height is 0.7 of the capture-button height, and tab icons take 0.6 of the
 * bar's inner height. setPagerAdapter creates the tabs, the margins and the camera button. It must
 * run before the first layout, because onLayout positions that button. The button opens the
 * capture activity when the device supports capture and is hidden otherwise.
 */
package com.cytetia.android.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.ui.activity.TabPagerAdapter;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;

public class SCTabHost extends TabHost {
	private static float tabHeightRatio = 0.7f;
	private static float iconScale = 0.6f;
	private ImageView cameraButton;
	private Matrix iconMatrix = new Matrix();
	private int captureButtonHeight;
	private int tabBarHeight;

    public SCTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        captureButtonHeight = res.getDimensionPixelSize(R.dimen.capture_btn_height);
        // Example: a 100 px capture button gives a 70 px tab bar.
        tabBarHeight = (int) (captureButtonHeight * tabHeightRatio);
    }

    public void setPagerAdapter(Context context, TabPagerAdapter adapter) {
		SCTabContentFactory contentFactory = new SCTabContentFactory(context);

		// All tabs share one content factory. Each page title also serves as its tab tag.
		for(int i = 0; i < adapter.getCount(); i++) {
			final String title = (String) adapter.getPageTitle(i);
			final int icon = adapter.getPageIcon(i);

	        View tab = createTabView(context, icon, title);
			addTab(newTabSpec(title).setIndicator(tab).setContent(contentFactory));
		}

		// The margins on tabs 1 and 2 open a gap in the middle for the camera button, which
		// requires at least three tabs.
		if (DeviceSupport.isCaptureSupported()) {
			//add a little space to center the camera
			int middleMargin = getResources().getDimensionPixelSize(R.dimen.menu_middle_margin);
			((android.widget.LinearLayout.LayoutParams)getTabWidget().getChildTabViewAt(1).getLayoutParams()).rightMargin = middleMargin;
			((android.widget.LinearLayout.LayoutParams)getTabWidget().getChildTabViewAt(2).getLayoutParams()).leftMargin = middleMargin;
		}

		getTabWidget().getLayoutParams().height = tabBarHeight;

		addCameraButton();
	}

	private void addCameraButton() {
		ImageView cameraButton = new ImageView(getContext());
		cameraButton.setImageResource(R.drawable.record);
		cameraButton.setScaleType(ImageView.ScaleType.MATRIX);
		addView(cameraButton);
		this.cameraButton = cameraButton;

		if (DeviceSupport.isCaptureSupported()) {
			cameraButton.setOnClickListener(new CameraClickListener(this));
		} else {
			cameraButton.setVisibility(View.GONE);
		}
	}

    private View createTabView(Context context, int iconResId, String title) {
        View tabView = LayoutInflater.from(context).inflate(R.layout.tab, null);
        TextView tv = (TextView) tabView.findViewById(R.id.tab_text);
        if (iconResId != 0) {
        	Drawable icon = getResources().getDrawable(iconResId);
        	// Example: a 70 px bar with 5 px top and bottom padding gives (70 − 10) × 0.6 = 36 px
        	// square icons.
        	int iconHeight = (int) ((tabBarHeight - tv.getPaddingTop() - tv.getPaddingBottom())*iconScale);
        	icon.setBounds(0,0, iconHeight, iconHeight);
            tv.setCompoundDrawables(null, icon, null, null);
        }
        tv.setText(title);
        return tabView;
    }

    /*package*/ final void onCameraTabClick(View v) {
    	Analytics.track("tap tab_bar camera");
    	getContext().startActivity(new Intent(getContext(), DeviceSupport.getCaptureActivityClass()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutCameraButton(l,t,r,b);
    }

	private void layoutCameraButton(int l, int t, int r, int b) {
		int containerWidth = r-l;
		float factor = 1.14f;
		// The button is 1.14 times the width of a regular tab. Example: 720 px wide with 4 tabs
		// gives 720 × 1.14 / 4.14 ≈ 198 px, against 180 px per tab.
		int btnWidth = (int)(containerWidth*factor / (getTabWidget().getTabCount() + factor - 1));
		int btnHeight = captureButtonHeight;
		int bottom = getTabWidget().getBottom();
		// The button is centred horizontally, with its bottom on the tab bar's bottom. At the full
		// capture height it rises above the shorter bar.
		cameraButton.layout(l + (containerWidth-btnWidth)/2, bottom - btnHeight, r - (containerWidth-btnWidth)/2, bottom);

		Drawable drawable = cameraButton.getDrawable();
		if(drawable != null){
		    float drawableWidth = drawable.getIntrinsicWidth();
		    float drawableHeight = drawable.getIntrinsicHeight();
		    float widthRatio = btnWidth/drawableWidth;
		    float heightRatio = btnHeight/drawableHeight;
		    iconMatrix.reset();

		    // The drawable is first placed bottom-centre, then scaled by the smaller of the two
		    // ratios around the bottom-centre point. That way it fits inside the button and stays
		    // anchored to the bar.
		    iconMatrix.postTranslate((btnWidth - drawableWidth)/2, btnHeight - drawableHeight);
		    float scale = widthRatio > heightRatio ? heightRatio : widthRatio;
		    iconMatrix.postScale(scale, scale, btnWidth/2f, btnHeight);
		    cameraButton.setImageMatrix(iconMatrix);
		}
	}
}
