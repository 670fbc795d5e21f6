/*
 * Listens to an animation and sets the fragment's shareView to GONE when it ends, so the view no
 * longer takes layout space.
 */
package com.cmcm.cmlive.activity.fragment;

import android.view.View;
import android.view.animation.Animation;

public final class WatchShareFragment$2 implements Animation.AnimationListener {

    final WatchShareFragment fragment;

    public WatchShareFragment$2(WatchShareFragment fragment) {
        this.fragment = fragment;
    }

    public final void onAnimationStart(Animation animation) {
    }

    public final void onAnimationEnd(Animation animation) {
        fragment.shareView.setVisibility(View.GONE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }
}
