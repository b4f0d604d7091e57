/*
 * Builds one request queue and one image loader the first time any caller asks, and returns that
 * same pair from then on. The loader keeps decoded bitmaps in a small in-memory cache keyed by
 * URL.
 */
package com.sytanix.freenettool;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The process-wide Volley request queue and image loader, kept on the application context.
 */
public class VolleyHelper {
    private static VolleyHelper instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleyHelper(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit of 20 counts entries: the 21st bitmap evicts
            // the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized, so two threads calling at once cannot build two queues. Only the application
     * context is handed to the constructor, so no activity context is passed into the singleton.
     */
    public static synchronized VolleyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHelper(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
