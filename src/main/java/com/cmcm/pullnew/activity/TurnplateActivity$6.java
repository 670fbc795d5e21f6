/*
 * Watches the chest animation's progress. At fraction 1 it unregisters itself, so the hand-off
 * runs once, and calls onSpinFinished to show the wheel result.
 */
package com.cmcm.pullnew.activity;

import android.animation.ValueAnimator;

public final class TurnplateActivity$6 implements ValueAnimator.AnimatorUpdateListener
{
    final TurnplateActivity activity;

    public TurnplateActivity$6(TurnplateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator)
    {
        if (animator.getAnimatedFraction() >= 1.0F)
        {
            activity.chestAnimation.removeUpdateListener(this);
            activity.onSpinFinished();
        }
    }
}
