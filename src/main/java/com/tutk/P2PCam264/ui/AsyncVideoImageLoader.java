package com.tutk.P2PCam264.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uses the same caching and callback pattern as the image loader, but the thumbnail is taken from
 * a frame of a local video file.
 */
public class AsyncVideoImageLoader {

	private static Activity activity;
	private ConcurrentHashMap<String, SoftReference<Drawable>> drawableCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	public AsyncVideoImageLoader(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the cached thumbnail if it is still held. Otherwise it returns null, and the
	 * thumbnail arrives later through callback on this calling thread.
	 */
	public Drawable loadDrawable(final String url, final ImageCallback callback) {
		// Return the cached thumbnail if it is still available
		if (drawableCache.containsKey(url)) {
			SoftReference<Drawable> softReference = drawableCache.get(url);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// This is bound to the caller's Looper, so the callback runs on the thread that asked for
		// the image.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Drawable) message.obj, url);
			}
		};
		// Not cached: build the thumbnail on a background thread
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(url);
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
        // MINI_KIND asks the platform for a small thumbnail of about 512x384.
        Bitmap loadedImage = ThumbnailUtils.createVideoThumbnail(url,
				MediaStore.Images.Thumbnails.MINI_KIND);
        // A video the platform cannot read gives no drawable.
        if (loadedImage == null)
            return null;
        int side=Math.min(loadedImage.getWidth(), loadedImage.getHeight());
		// Crops the centred square whose side is the shorter edge. For 512x384, x = (512-384)/2 =
		// 64, giving 384x384; for 384x512, y starts at 64.
		Bitmap b = Bitmap.createBitmap(loadedImage, (loadedImage.getWidth()-side)/2,
				(loadedImage.getHeight()-side)/2, side, side);
		return new BitmapDrawable(activity.getResources(), b);
	}
}
