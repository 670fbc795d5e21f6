/*
 * An ImageView that fetches a URL through Commons.preloadImage and shows the bitmap on the main
 * thread. loadImage shows the caller's placeholder and skips a URL it already loaded. setImageURL
 * always restarts with a fixed default image, and a successful load there also sets a transparent
 * background. Both paths drop a loaded bitmap unless its URL still equals imageUrl, checking once
 * in the loader callback and again in the posted task. A failed load leaves the placeholder in
 * place.
 */
package com.cm.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.KLog;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class AsyncImageView extends ImageView {

	private Context context;
	String imageUrl;
	Animation alphaAnim;
	private boolean ready = false;

	public AsyncImageView(Context context) {
		super(context);
		init(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		alphaAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_anim);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	final static String TAG = "AsyncImageView";
	/**
	 * An empty url only records itself and keeps the current image, but it clears the match:
	 * loadImage("a", r), loadImage("", r), loadImage("a", r) loads "a" twice. Calling
	 * loadImage("a", r) twice in a row makes the second call return at once.
	 */
	public final void loadImage(final String url, final int resId) {
		if (TextUtils.isEmpty(url)) {
			this.imageUrl = url;
			return;
		}
		if (url.equals(imageUrl)) {
			return;
		}

		setImageResource(resId);

		this.imageUrl = url;
		KLog.debug(TAG, "setImageURL url: " + url);

		Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
			// Set to false, so a successful load through this path only sets the bitmap.
			final boolean transparentBackground = false;

			@Override
			public void onLoaded(final String url, View view, final Bitmap bitmap) {
				KLog.debug(TAG, "setImageURL onLoadSuccess , mImageUrl : " + imageUrl + " , url : " + url);
				// Results for a null URL, or for a URL that has since been replaced, are dropped
				// before anything is posted.
				if (imageUrl == null || url == null || !url.equals(imageUrl)) {
					KLog.debug(TAG, "setImageURL onLoadSuccess, url not match.");
					return;
				}
				if (bitmap != null) {
					MainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// imageUrl may change between posting and running, so the match is
							// checked again on the main thread.
							if (!url.equals(imageUrl)) {
								return;
							}
							setImageBitmap(bitmap);

							if (transparentBackground)
								setBackgroundResource(R.drawable.transparent_drawable);
						}

					});

				}
			}

			// On failure the placeholder set earlier stays shown.
			@Override
			public void onFailed(String url, View view, FailReason failReason) {
			}
		}
		);
	}

	/**
	 * Unlike loadImage, this has no same-URL shortcut and always shows default_bmp first. An empty
	 * url returns without touching imageUrl.
	 */
	public final void setImageURL(final String url) {

		if (TextUtils.isEmpty(url)) {
			return;
		}
		setImageResource(R.drawable.default_bmp);
		this.imageUrl = url;
		KLog.debug(TAG, "setImageURL url: " + url);

		Commons.preloadImage(url, true, new Commons.preloadImageCallback() {
			// Set to true, so a successful load here also sets the background to
			// transparent_drawable.
			final boolean transparentBackground = true;

			@Override
			public void onLoaded(final String url, View view, final Bitmap bitmap) {
				KLog.debug(TAG, "setImageURL onLoadSuccess, url: " + url);
				if (bitmap != null) {
					if (imageUrl == null || url == null || !url.equals(imageUrl)) {
						KLog.debug(TAG, "setImageURL onLoadSuccess, url not match.");
						return;
					}
					MainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!url.equals(imageUrl)) {
								return;
							}
							setImageBitmap(bitmap);

							if (transparentBackground)
								setBackgroundResource(R.drawable.transparent_drawable);
						}

					});

				}
			}

			@Override
			public void onFailed(String url, View view, FailReason failReason) {
			}
		}
		);
	}
}
