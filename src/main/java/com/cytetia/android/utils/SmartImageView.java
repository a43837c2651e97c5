package com.cytetia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cytetia.android.util.ImageDownloader;

/**
 * An ImageView that shows the image at a URL. util.ImageDownloader fetches and caches it; when it
 * has set the image (or given up), onLoadComplete runs.
 */
public class SmartImageView extends ImageView {
    /** The URL last asked for. */
    protected String taskForCurrentURL;
    /** Whether that image came from the memory cache, at once. */
    protected boolean fromMemCache;
    /** Lets a subclass show the same URL again. */
    protected boolean clearNextStateRun;
    protected Runnable onCompleteRunnable;

    /** Shown when there is no image to show; 0 for none. */
    private int errorImageResId;

    private boolean loading;
    private boolean downloading;
    private boolean loaded;

    public SmartImageView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public SmartImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public SmartImageView(Context context) {
        super(context);
    }

    public void setErrorImageResId(int resId) {
        errorImageResId = resId;
    }

    public void setOnCompleteCallback(Runnable callback) {
        onCompleteRunnable = callback;
    }

    public void setImageUrl(String url) {
        taskForCurrentURL = url;
        fromMemCache = false;
        loading = true;
        downloading = true;
        ImageDownloader.getInstance().download(url, this, Color.TRANSPARENT, errorImageResId);
        downloading = false;
    }

    /**
     * Whether the image loaded. Runs once per setImageUrl; an image that did not load gives way
     * to the error image.
     */
    public boolean onLoadComplete() {
        if (!loaded && errorImageResId != 0) {
            super.setImageResource(errorImageResId);
        }
        return loaded;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (loading) {
            // Set while download() still runs: the memory cache had it.
            fromMemCache = downloading;
            finishLoad(true);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (loading) {
            finishLoad(false);
        }
    }

    private void finishLoad(boolean ok) {
        loading = false;
        loaded = ok;
        onLoadComplete();
    }
}
