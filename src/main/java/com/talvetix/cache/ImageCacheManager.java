/*
 * Keeps downloaded bitmaps in an LruCache keyed by URL and bounded by bytes, evicting the least
 * recently used first. loadImage answers from the cache when it can; otherwise it downloads on the
 * AsyncTask thread pool and stores and shows the bitmap back on the main thread.
 */
package com.talvetix.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images in the background and keeps them in a memory cache by URL. The app creates
 * one and hands it on through {@link com.talvetix.core.IAppFeatureProvider}.
 */
public class ImageCacheManager {

	/**
	 * The bound counts bitmap bytes through sizeOf, 4 MiB in all: a 256 by 256 ARGB_8888 bitmap
	 * takes 262144 bytes, so 16 of them fit.
	 */
	private final LruCache<String, Bitmap> _cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/**
	 * Sets the image at the URL on the view, downloading it unless it is cached. A failed
	 * download sets nothing.
	 * @param density The bitmap's density (160 is mdpi)
	 */
	public void loadImage(final String url, final ImageView view, final int density) {
		Bitmap cached = _cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}

		// Two calls for the same URL before either finishes both download it, and the later put
		// replaces the earlier entry.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						// decodeStream gives null for data that is not an image, which
						// onPostExecute treats like a failed download.
						return BitmapFactory.decodeStream(in);
					}
					finally {
						in.close();
					}
				}
				catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					bitmap.setDensity(density);
					_cache.put(url, bitmap);
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
