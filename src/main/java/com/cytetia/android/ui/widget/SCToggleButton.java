/*
 * A CompoundButton styled in code, with a selector background, clickable state and centred white
 * text. Every constructor routes into the three-argument one, so views created in code and from
 * XML get the same styling.
 */
package com.cytetia.android.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.cytetia.android.R;

public class SCToggleButton extends CompoundButton {
    
    public SCToggleButton(Context context) {
        this(context, null, 0);
    }

    public SCToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.toggle_button_selector);
        setClickable(true);
        setGravity(Gravity.CENTER);
        Resources res = getResources();
        setTextColor(res.getColor(android.R.color.white));
    }
}
