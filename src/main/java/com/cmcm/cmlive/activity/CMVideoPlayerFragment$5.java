/*
 * Click listener that forwards a click to CMVideoPlayerFragment.onBeamClick with index 1; the $4
 * listener passes 0.
 */
package com.cmcm.cmlive.activity;

import android.view.View;

final class CMVideoPlayerFragment$5 implements View.OnClickListener {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$5(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    @Override
    public final void onClick(View view) {
        this.playerFragment.onBeamClick(1);
    }
}
