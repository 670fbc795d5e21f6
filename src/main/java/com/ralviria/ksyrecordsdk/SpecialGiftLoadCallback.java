/*
 * Carries one gift frame request through an image preload. It captures the gift id, start
 * position, level and url at creation and hands them back with the result to
 * GiftRenderer.onFrameLoaded.
 */
package com.ralviria.ksyrecordsdk;

import android.graphics.Bitmap;
import android.view.View;

import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

final class SpecialGiftLoadCallback implements Commons.preloadImageCallback {

    final SpecialGiftSurfaceView.GiftRenderer outer;
    final int id;
    final float startX;
    final float startY;
    final int level;
    final String url;

    SpecialGiftLoadCallback(SpecialGiftSurfaceView.GiftRenderer outer,int id, float startX, float startY, int level, String url) {
        this.outer = outer;
        this.id = id;
        this.startX = startX;
        this.startY = startY;
        this.level = level;
        this.url = url;
    }

    @Override
    public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
        outer.onFrameLoaded(id, startX, startY, level, url,loadedImage);
    }

    @Override
    public void onFailed(String imageUri, View view, FailReason failReason) {
        // Failure goes through the same method with a null bitmap, so the renderer handles both
        // outcomes in one place.
        outer.onFrameLoaded(id, startX, startY, level, url,null);
    }
}
