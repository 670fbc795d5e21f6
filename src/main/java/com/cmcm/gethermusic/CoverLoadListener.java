/*
 * Tracks the cover image that recording needs. A load start sets coverState to 1, and a cancel or
 * failure marks the cover failed. A finished load hands the bitmap to CoverLoadRunnable on the
 * main thread, which sets the final state.
 */
package com.cmcm.gethermusic;

import android.graphics.Bitmap;
import android.view.View;

import com.cm.common.run.MainThreadHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

final class CoverLoadListener implements ImageLoadingListener {
    final GatherMusicActivity activity;
    /**
     * Always true here, so a finished cover may run the choice dialog step once the track is
     * ready.
     */
    final boolean showChoiceOnLoad;

    CoverLoadListener(GatherMusicActivity activity) {
        this.activity = activity;
        showChoiceOnLoad = true;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        activity.markDownloadFailed(false);
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        MainThreadHandler.post(new CoverLoadRunnable(this, bitmap));
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        activity.markDownloadFailed(false);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        activity.coverState = 1;
    }
}
