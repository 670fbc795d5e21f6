/*
 * Preload callback that reports to GiftRenderer.onTypedFrameLoaded with the id, level, bitmap and
 * a type fixed at construction. Success and failure both go through that one method.
 */
package com.ralviria.ksyrecordsdk;

import android.graphics.Bitmap;
import android.view.View;

import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;

final class SpecialGiftLoadCallbackExtended implements Commons.preloadImageCallback {

    final SpecialGiftSurfaceView.GiftRenderer outer;
    final int id;
    final float startX;
    final float startY;
    final int level;
    final String url;
    final String secondUrl;
    final int type;

    SpecialGiftLoadCallbackExtended(SpecialGiftSurfaceView.GiftRenderer outer,int id, float startX, float startY, int level, String url,String secondUrl,int type) {
        this.outer = outer;
        this.id = id;
        this.startX = startX;
        this.startY = startY;
        this.level = level;
        this.url = url;
        this.secondUrl = secondUrl;
        this.type = type;
    }

    @Override
    public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
        outer.onTypedFrameLoaded(id, level, loadedImage,type);
    }

    @Override
    public void onFailed(String imageUri, View view, FailReason failReason) {
        // A failed load sends a null bitmap with the same id, level and type, so the renderer can
        // still match it to its request.
        outer.onTypedFrameLoaded(id, level, null,type);
    }
}
