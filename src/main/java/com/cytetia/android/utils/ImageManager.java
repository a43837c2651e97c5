package com.cytetia.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images by URL for code that has no view to show them in (notifications): fetched in the
 * background and kept in memory.
 */
public class ImageManager {

    public interface ImageCallback {
        /**
         * Called on the main thread; bitmap is null when the image could not be had.
         */
        void onImageLoaded(String url, Bitmap bitmap);
    }

    private static final ImageManager instance = new ImageManager();
    private final ImageCache imageCache = new ImageCache();

    public static ImageManager getInstance() {
        return instance;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public static class ImageCache {
        /** The last images loaded, by URL and size. */
        private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(10);
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Loads the image, scaled to width x height when both are above 0 (else at its own
         * size), and hands it to the callback.
         */
        public void loadImage(final String url, final ImageCallback callback, final int width, final int height) {
            final String key = url + " " + width + "x" + height;
            new Thread("ImageCache") {
                @Override
                public void run() {
                    Bitmap bitmap = bitmaps.get(key);
                    if (bitmap == null) {
                        bitmap = fetch(url);
                        if (bitmap != null && width > 0 && height > 0) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        }
                        if (bitmap != null) {
                            bitmaps.put(key, bitmap);
                        }
                    }
                    final Bitmap result = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(url, result);
                        }
                    });
                }
            }.start();
        }

        private static Bitmap fetch(String url) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w("ImageManager", url + ": " + connection.getResponseCode());
                        return null;
                    }
                    final InputStream in = connection.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.w("ImageManager", url + ": " + e);
                return null;
            }
        }
    }
}
