/*
 * Builds an 800 ms accelerating animation that moves a view upward while fading it out. The
 * animation is returned unstarted, so the caller must start it.
 */
package com.cmcm.game.voice.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class VoteCountAnimation
{
    public static ValueAnimator createVoteAnimator(final View view, final float offsetX, final float offsetY) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 1000);
        valueAnimator.setDuration(800);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // Maps the animated integer from 0 to 1000 onto a fraction. For example, 500 gives
                // 0.5, which moves the view up by half of offsetY and sets alpha to 0.5.
                float perc = value * 1.0f / 1000;
                // On the first frame the view is shifted right by offsetX plus a quarter of its
                // width (integer division) and made fully opaque.
                if (value == 0) {
                    view.setTranslationX(offsetX + view.getWidth() / 4);
                    view.setAlpha(1.0f);
                }
                view.setTranslationY(-offsetY * perc);
                view.setAlpha(1.0f - perc);
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        return valueAnimator;
    }
}
