/*
 * Click listener that forwards a click to CMVideoPlayerFragment.onBeamClick with index 0; the $5
 * listener passes 1.
 */
package com.cmcm.cmlive.activity;

import android.view.View;

final class CMVideoPlayerFragment$4 implements View.OnClickListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$4(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onClick(View view) {
        this.playerFragment.onBeamClick(0);
    }
}
