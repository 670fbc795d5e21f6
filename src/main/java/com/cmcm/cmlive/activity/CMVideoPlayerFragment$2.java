/*
 * One-shot layout listener on the small video-call mask view. After the mask's first layout, it
 * copies the mask's bounds into the watch-live chat fragment's touch rectangle.
 */
package com.cmcm.cmlive.activity;

import android.graphics.Rect;
import android.view.View;

import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;

final class CMVideoPlayerFragment$2 implements View.OnLayoutChangeListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$2(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing itself first makes this run only once. Later relayouts of the mask leave
        // touchRect unchanged.
        this.playerFragment.vcallSmallMask.removeOnLayoutChangeListener(this);
        Rect rect = new Rect(this.playerFragment.vcallSmallMask.getLeft(), this.playerFragment.vcallSmallMask.getTop(), this.playerFragment.vcallSmallMask.getRight(), this.playerFragment.vcallSmallMask.getBottom());
        // A null chat fragment, or any type other than ChatFraWatchLive, leaves the rectangle
        // unset.
        if (!(this.playerFragment.chatFragment == null || !(this.playerFragment.chatFragment instanceof ChatFraWatchLive))) {
            ((ChatFraWatchLive) this.playerFragment.chatFragment).touchRect = rect;
        }
    }
}
