/*
 * Final stage of the view's pulse-then-fade sequence: when the fade ends, the view is hidden with
 * GONE and its shared animator field is released and cleared.
 */
package com.cmcm.cmlive.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class FadeEndListener extends AnimatorListenerAdapter {
    final VideoForwardIconShapeView target;

    FadeEndListener(VideoForwardIconShapeView target) {
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        target.setVisibility(View.GONE);
        target.animator.removeAllListeners();
        target.animator = null;
    }
}
