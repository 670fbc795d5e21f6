/*
 * When the view's current animation ends, this releases that animator and starts a one-second
 * ease-in-out fade of the view's alpha from 1 to 0, whose end is handled by FadeEndListener.
 */
package com.cmcm.cmlive.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class PulseEndListener extends AnimatorListenerAdapter {
    final VideoForwardIconShapeView target;

    public PulseEndListener(VideoForwardIconShapeView target) {
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        VideoForwardIconShapeView target = this.target;
        target.animator.removeAllListeners();
        target.animator = null;
        target.animator = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        target.animator.setDuration(1000);
        target.animator.setInterpolator(new AccelerateDecelerateInterpolator());
        target.animator.start();
        // FadeEndListener reads target.animator, so it must be attached only after the fade
        // animator has been assigned to that field.
        target.animator.addListener(new FadeEndListener(target));
    }
}
