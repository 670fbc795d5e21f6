/*
 * Listens to an animation and makes the fragment's shareView visible when it ends; start and
 * repeat are ignored.
 */
package com.cmcm.cmlive.activity.fragment;

import android.view.View;
import android.view.animation.Animation;

public final class WatchShareFragment$1 implements Animation.AnimationListener {

    final WatchShareFragment fragment;

    public WatchShareFragment$1(WatchShareFragment fragment) {
        this.fragment = fragment;
    }

    public final void onAnimationStart(Animation animation) {
    }

    public final void onAnimationEnd(Animation animation) {
        fragment.shareView.setVisibility(View.VISIBLE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }
}
