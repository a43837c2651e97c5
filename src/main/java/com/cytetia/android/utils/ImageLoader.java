/*
 * Fetches images by URL on a pool of two background threads and answers each load on the main
 * thread through a RequestCallback. Callers that go through getInstance share one Loader, so they
 * share its pool and its map of fetched bitmaps keyed by URL. A load looks in the map first,
 * fetches only on a miss, and stores only images that decoded, so a failed URL is fetched again
 * next time.
 */
package com.cytetia.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cytetia.android.ui.activity.RequestCallback;
import com.cytetia.android.ui.activity.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images by URL for screens that draw them themselves. The loader fetches in the background and
 * keeps what it fetched in memory, by URL.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    private final Loader loader = new Loader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public Loader getLoader() {
        return loader;
    }

    public static class Loader {
        private final ExecutorService pool = Executors.newFixedThreadPool(2);
        /**
         * Synchronized because both pool threads read and write it; it has no size bound and
         * nothing here removes entries.
         */
        private final Map<String, Bitmap> fetched = Collections.synchronizedMap(new HashMap<String, Bitmap>());

        /**
         * Answers on the main thread: onComplete with the image, onRejected when there is none
         * (no URL, a failed fetch, or bytes that are no image).
         */
        public void load(final String url, final RequestCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    // A null URL skips both the map and the fetch, so the bitmap stays null and
                    // the callback gets onRejected.
                    Bitmap bitmap = url != null ? fetched.get(url) : null;
                    // Two loads of the same uncached URL at once may both fetch it; the later put
                    // replaces the earlier one.
                    if (bitmap == null && url != null) {
                        bitmap = fetch(url);
                        if (bitmap != null) {
                            fetched.put(url, bitmap);
                        }
                    }
                    final Response response = new Response(bitmap);
                    // Posting to the main looper lets callbacks touch views.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.getBitmap() != null) {
                                callback.onComplete(response);
                            } else {
                                callback.onRejected(response);
                            }
                        }
                    });
                }
            });
        }

        private static Bitmap fetch(String url) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    // Bytes that are not an image decode to null, which reaches the caller as
                    // onRejected, as an IOException does.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("ImageLoader", url + ": " + e);
                return null;
            }
        }
    }
}
