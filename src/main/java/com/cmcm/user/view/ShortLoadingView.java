/*
 * TextView that can run a looping pulse, stretching itself twentyfold horizontally while fading
 * out, repeating every 500 ms. The animation is built only by the constructors that take an
 * AttributeSet. stopLoading ends it when the public loading flag is set, and detaching from the
 * window calls stopLoading.
 */
package com.cmcm.user.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import java.util.ArrayList;

public class ShortLoadingView extends TextView {

    public boolean loading = false;
    public AnimatorSet animatorSet;
    private ArrayList<Animator> animators;

    /**
     * Builds no animators, so animatorSet stays null here.
     */
    public ShortLoadingView(Context context) {
        super(context);
    }

    public ShortLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAnimators();
    }

    public ShortLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimators();
    }

    private void initAnimators() {

        animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<>();
        // The property names resolve to setScaleX and setAlpha; RESTART makes each repeat jump
        // back to full size and opacity.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "ScaleX", 1f, 20f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.RESTART);
        scaleX.setDuration(500);
        animators.add(scaleX);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "Alpha", 1f, 0f);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatMode(ObjectAnimator.RESTART);
        alpha.setDuration(500);
        animators.add(alpha);
        animatorSet.playTogether(animators);
    }

    /**
     * Does nothing unless loading is true, which keeps a view built without animators from
     * touching its null animatorSet as long as the flag stays false.
     */
    public final void stopLoading() {
        if (loading) {
            animatorSet.end();
            loading = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }
}
