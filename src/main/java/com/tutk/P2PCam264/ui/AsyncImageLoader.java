/*
 * Loads image files as centre-cropped square drawables off the UI thread and caches each result by
 * path under a soft reference. loadDrawable returns a cached drawable at once. Otherwise it
 * returns null and starts a thread that decodes with loadImageFromUrl, caches the result and hands
 * it to the caller's ImageCallback through a Handler.
 */
package com.tutk.P2PCam264.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {

	private static Activity activity;
	/**
	 * Keyed by the path given to loadDrawable. The soft values let the collector reclaim bitmaps
	 * under memory pressure, after which the cache check treats the entry as a miss and the image
	 * is loaded again.
	 */
	private ConcurrentHashMap<String, SoftReference<Drawable>> drawableCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	public AsyncImageLoader(Activity activity) {
		this.activity = activity;
	}

	public Drawable loadDrawable(final String url, final ImageCallback callback) {
		// 如果缓存过就从缓存中取出数据
		if (drawableCache.containsKey(url)) {
			SoftReference<Drawable> softReference = drawableCache.get(url);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Created on the calling thread, so that thread needs a Looper, and imageLoaded runs there
		// rather than on the worker thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Drawable) message.obj, url);
			}
		};
		// 缓存中没有图像，则从数据提供商处加载数据
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(url);
				// A failed decode stores a reference to null, which the check above treats as a
				// miss, so a later call tries again.
				drawableCache.put(url, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public static Drawable loadImageFromUrl(String url) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of each dimension: a 4000x3000 file comes out as 1000x750 before
		// the crop below.
		options.inSampleSize = 4;
		Bitmap b = BitmapFactory.decodeFile(url, options);
		// A file that does not decode gives no drawable.
		if (b == null)
			return null;
		int side=Math.min(b.getWidth(), b.getHeight());
		// Crops the centred square whose side is the shorter edge. For 1000x750, x starts at
		// (1000-750)/2 = 125 and the result is 750x750; for 750x1000, y starts at 125.
		Bitmap bitmap = Bitmap.createBitmap(b, (b.getWidth()-side)/2,
				(b.getHeight()-side)/2, side, side);
		return new BitmapDrawable(activity.getResources(), bitmap);
	}
}
