/*
 * When the life-lost scale animation ends, removes the icon at index lifeCount from both the
 * layout and lifeViews. lifeCount is decremented before the animation starts. With three icons and
 * lifeCount now 2, index 2, the last icon, is removed.
 */
package com.cmcm.milliondance.activity;

import android.view.View;
import android.view.animation.Animation;

final class MillionDanceFragment$2 implements Animation.AnimationListener {
    final MillionDanceFragment fragment;

    MillionDanceFragment$2(MillionDanceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        fragment.lifeLayout.removeView((View)fragment.lifeViews.get(fragment.lifeCount));
        fragment.lifeViews.remove(fragment.lifeCount);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
