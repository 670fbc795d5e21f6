/*
 * Runs on the main thread with the loaded cover bitmap and settles coverState: null means failed
 * (3), anything else means ready (2). When the track is also finished, the loading view is hidden.
 * The dialog step runs only if the track is ready (bgmState 2), so the last of cover and track to
 * finish triggers it.
 */
package com.cmcm.gethermusic;

import android.graphics.Bitmap;

import com.cmcm.gethermusic.msg.GatherMusicBean;

final class CoverLoadRunnable implements Runnable {
    final CoverLoadListener listener;
    final Bitmap bitmap;

    CoverLoadRunnable(CoverLoadListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (bitmap == null) {
            // markDownloadFailed posts another task that sets 3 again and applies the shared
            // finished checks, including the toast when the track has failed.
            listener.activity.coverState = 3;
            listener.activity.markDownloadFailed(false);
            return;
        }
        listener.activity.coverState = 2;
        if (bitmap.getByteCount() > 104857.6) {
            float scale = bitmap.getByteCount() / 
                    314572.8F;
            int width = (int) (bitmap.getWidth() / scale);
            int height = (int) (bitmap.getHeight() / scale);
            Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        final GatherMusicBean bean = listener.activity.musicBean;
        if (listener.activity.bgmState > 1 && listener.activity.coverState > 1) {
            listener.activity.hideLoading();
        }
        if (!listener.activity.isFinishing() && !listener.activity.isDestroyed() && listener.activity.bgmState == 2 && listener
                .showChoiceOnLoad) {
            listener.activity.showChoiceDialog();
        }
    }
}
