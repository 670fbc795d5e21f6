/*
 * Fades the miss overlay: each animator frame copies the animated float, which goes from 0 to 1
 * and back, into the fragment's atmosphereMiss alpha.
 */
package com.cmcm.milliondance.activity;

import android.animation.ValueAnimator;

final class MillionDanceFragment$3 implements ValueAnimator.AnimatorUpdateListener {
    final MillionDanceFragment fragment;

    MillionDanceFragment$3(MillionDanceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float value = ((Float)animator.getAnimatedValue()).floatValue();
        String.format("onAnimationUpdate: %f", new Object[] { Float.valueOf(value) });
        fragment.atmosphereMiss.setAlpha(value);
    }
}
