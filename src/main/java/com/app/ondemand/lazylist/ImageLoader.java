package com.app.ondemand.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.app.ondemand.api.HttpTaskDownload;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from their URL off the main thread and keeps the recent ones in memory. A view
 * shows only the image last asked for it, so a recycled list row never shows an older one.
 */
public class ImageLoader {

	/**
	 * LruCache counts entries by default, so this holds 32 bitmaps whatever their size.
	 */
	private static final int CACHE_SIZE = 32;
	private static final long FADE_MS = 400;

	private final Context mContext;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_SIZE);
	/**
	 * Keeps the URL last asked for each view. Weak keys let dropped views be collected.
	 */
	private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, true, false);
	}

	/**
	 * isFailedBm shows a broken-image mark when the image cannot be had. isPhotoThumb is false at
	 * every call, and the image is kept at its own size.
	 */
	public void DisplayImage(String url, ImageView imageView, boolean isFailedBm, boolean isPhotoThumb) {
		display(url, imageView, isFailedBm, false);
	}

	/**
	 * A banner keeps the image it shows until the next one has loaded.
	 */
	public void DisplayBannerImage(String url, ImageView imageView, boolean isPhotoThumb) {
		display(url, imageView, false, false);
	}

	public void DisplayFadeInOutImage(String url, ImageView imageView, boolean isPhotoThumb) {
		display(url, imageView, false, true);
	}

	private void display(final String url, final ImageView imageView, final boolean isFailedBm, final boolean fade) {
		if (imageView == null) {
			return;
		}
		// Recorded before the early returns, so a download still running for an earlier URL of
		// this view is not shown when it ends. A null URL is stored as "", which matches no
		// download.
		mViews.put(imageView, url == null ? "" : url);
		if (TextUtils.isEmpty(url)) {
			showFailed(imageView, isFailedBm);
			return;
		}
		// A cache hit is shown at once, with no fade.
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Two views asking for the same uncached URL start two downloads.
		HttpTaskDownload.getInstance().addDownload(url, new HttpTaskDownload.HttpDownloadTaskHandler() {

			@Override
			public void taskFailed(int taskId, String msg) {
				// A failure only marks a view that still wants this URL.
				if (url.equals(mViews.get(imageView))) {
					showFailed(imageView, isFailedBm);
				}
			}

			@Override
			public void taskCompletedSuccessful(int taskId, Bitmap result) {
				// Cached even when the view has moved on, so the next request for this URL is a
				// hit.
				mCache.put(url, result);
				if (url.equals(mViews.get(imageView))) {
					imageView.setImageBitmap(result);
					if (fade) {
						AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
						fadeIn.setDuration(FADE_MS);
						imageView.startAnimation(fadeIn);
					}
				}
			}
		});
	}

	/**
	 * Without isFailedBm the view keeps whatever it showed.
	 */
	private void showFailed(ImageView imageView, boolean isFailedBm) {
		if (isFailedBm) {
			imageView.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.ic_menu_report_image));
		}
	}
}
