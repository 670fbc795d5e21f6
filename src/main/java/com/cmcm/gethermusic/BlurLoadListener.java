/*
 * Fills the blurred header image from the cover load. A loaded bitmap is shown as the image, while
 * a null bitmap or a failed load falls back to the default background drawable. Start and cancel
 * events leave the view unchanged.
 */
package com.cmcm.gethermusic;

import android.graphics.Bitmap;
import android.view.View;

import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

final class BlurLoadListener implements ImageLoadingListener {
    final GatherMusicActivity activity;

    BlurLoadListener(GatherMusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // A null bitmap is treated like a failed load.
        if (bitmap == null) {
            activity.blurView.setBackgroundResource(R.drawable.music_default_background_img);
            return;
        }
        activity.blurView.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        activity.blurView.setBackgroundResource(R.drawable.music_default_background_img);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }
}
