/*
 * Process-wide holder for one Volley request queue and one image loader. getInstance creates it on
 * first use from the application context, and addToRequestQueue sends requests through the shared
 * queue.
 */
package com.brineno.app.charge.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private static Context appContext;
	private static RequestManager instance;
	private RequestManager(Context context) {
		appContext=context.getApplicationContext();
		// The queue must exist before the ImageLoader that wraps it, so it is created here rather
		// than on the first request.
		requestQueue = getRequestQueue();
		imageLoader = new ImageLoader(requestQueue,
				new ImageLoader.ImageCache() {
					// LruCache counts entries by default, so at most 20 bitmaps stay cached, and
					// the least recently used one is evicted first.
					private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
							20);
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
	 * The first caller's application context is the one kept; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}

	/**
	 * Creates the queue lazily from the stored application context; after construction it already
	 * exists, so later calls return the same queue.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}
}
