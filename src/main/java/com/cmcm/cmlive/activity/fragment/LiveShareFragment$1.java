/*
 * Animation listener for a LiveShareFragment that makes its shareView visible only when the
 * animation ends; start and repeat events are ignored, so the panel stays hidden while the
 * animation runs.
 */
package com.cmcm.cmlive.activity.fragment;

import android.view.View;
import android.view.animation.Animation;

public final class LiveShareFragment$1 implements Animation.AnimationListener {
    final LiveShareFragment fragment;

    public LiveShareFragment$1(LiveShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.fragment.shareView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
