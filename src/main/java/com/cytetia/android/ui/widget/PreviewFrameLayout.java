package com.cytetia.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that holds the camera preview. It takes the largest size of the given aspect ratio
 * (width / height) that fits the space its parent offers, so the preview child is not stretched.
 */
public class PreviewFrameLayout extends FrameLayout {

    /**
     * Told each time the layout's size changes.
     */
    public interface OnSizeChangedListener {
        public void onSizeChanged();
    }

    private double mAspectRatio = 4.0 / 3.0;
    private OnSizeChangedListener mListener;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mListener = listener;
    }

    /**
     * For example 1.5 for a 720x480 preview. A ratio that is not a positive finite number (such as
     * one computed from a zero frame size) is ignored and the previous one kept.
     */
    public void setAspectRatio(double ratio) {
        if (!(ratio > 0.0) || Double.isInfinite(ratio)) return;

        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthSpec) - hPadding;
        int height = MeasureSpec.getSize(heightSpec) - vPadding;

        // Without a size from the parent there is nothing to fit into.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                || width <= 0 || height <= 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        // Shrink the side that is too long for the ratio.
        if (width > height * mAspectRatio) {
            width = (int) (height * mAspectRatio + .5);
        } else {
            height = (int) (width / mAspectRatio + .5);
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) mListener.onSizeChanged();
    }
}
