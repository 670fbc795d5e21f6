/*
 * Animation listener for a LiveShareFragment that sets its shareView to GONE only when the
 * animation ends; start and repeat events are ignored, so the panel stays visible until the
 * animation finishes.
 */
package com.cmcm.cmlive.activity.fragment;

import android.view.View;
import android.view.animation.Animation;

public final class LiveShareFragment$2 implements Animation.AnimationListener {
    final LiveShareFragment fragment;

    public LiveShareFragment$2(LiveShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.fragment.shareView.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
