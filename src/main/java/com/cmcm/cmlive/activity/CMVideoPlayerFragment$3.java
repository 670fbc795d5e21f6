/*
 * Stepped animation interpolator; it keeps a reference to the player fragment but never reads it.
 */
package com.cmcm.cmlive.activity;

import android.view.animation.Interpolator;

final class CMVideoPlayerFragment$3 implements Interpolator {
    final CMVideoPlayerFragment playerFragment;

    CMVideoPlayerFragment$3(CMVideoPlayerFragment cMVideoPlayerFragment) {
        this.playerFragment = cMVideoPlayerFragment;
    }

    // Steps the animation in nine discrete frames
    @Override
    public final float getInterpolation(float input) {
        // The int cast floors input*9. For example, 0.5 gives 4/9, about 0.444, and only input 1.0
        // reaches 1.
        return (int) (input * 9.0f) / 9.0f;
    }
}
