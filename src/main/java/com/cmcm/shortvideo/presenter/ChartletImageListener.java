/*
 * Relays image-loader events for one chartlet to the presenter's activity callback. That callback
 * is read afresh at each event, so events are dropped while it is null. A start maps to
 * onLoadStart, and failure, cancellation and completion each end with onLoadEnd. A completed load
 * first delivers an enlarged copy of the bitmap, tagged with this listener's url and index.
 */
package com.cmcm.shortvideo.presenter;

import android.graphics.Bitmap;
import android.view.View;

import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public final class ChartletImageListener implements ImageLoadingListener {

	final ChartletPresenter presenter;
	final String url;
	final int index;

	public ChartletImageListener(final ChartletPresenter presenter, final String url, final int index) {
		this.presenter = presenter;
		this.url = url;
		this.index = index;
	}

	@Override
	public final void onLoadingStarted(String imageUri, View view) {
		if (presenter.activityCallback != null) {
			presenter.activityCallback.onLoadStart();
		}
	}

	@Override
	public final void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
		if (presenter.activityCallback != null) {
			presenter.activityCallback.onLoadEnd();
		}
	}

	@Override
	public final void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedBitmap) {
		if (presenter.activityCallback != null) {
			if (loadedBitmap != null) {
				// 要将图片的大小放大到两倍
				final Bitmap bigPic = Bitmap.createScaledBitmap(loadedBitmap, loadedBitmap.getWidth() * 2, loadedBitmap.getHeight() * 2, true);
				// Doubling each side quadruples the pixel count, e.g. 100x80 becomes 200x160. The
				// source bitmap is recycled right away, so it cannot be drawn after this point.
				loadedBitmap.recycle();
				final WrapBitmap bitmap = new WrapBitmap(bigPic);
				bitmap.setUrl(url);
				bitmap.setIndex(index);
				// The bitmap is delivered before onLoadEnd; a null bitmap skips straight to
				// onLoadEnd.
				presenter.activityCallback.onBitmapLoaded(bitmap);
			}
			presenter.activityCallback.onLoadEnd();
		}
	}

	@Override
	public final void onLoadingCancelled(String imageUri, View view) {
		if (presenter.activityCallback != null) {
			presenter.activityCallback.onLoadEnd();
		}
	}
}
