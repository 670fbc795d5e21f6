/*
 * Per-frame listener that moves an image along a PointF path while fading, spinning and growing it
 * in step with the animation's progress.
 */
package com.cmcm.game.christmas;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.widget.ImageView;

public final class TempletGameAnimator$6 implements ValueAnimator.AnimatorUpdateListener {
    final TempletGameAnimator gameAnimator;
    final ImageView image;

    public TempletGameAnimator$6(TempletGameAnimator gameAnimator, ImageView imageView) {
        this.gameAnimator = gameAnimator;
        this.image = imageView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        PointF point = (PointF) animation.getAnimatedValue();
        this.image.setX(point.x);
        this.image.setY(point.y);
        // At fraction 0.5 the image is half transparent, rotated 180 degrees and scaled 0.85; at
        // the end it is invisible, one full turn round and scaled 1.2.
        this.image.setAlpha(1.0f - animation.getAnimatedFraction());
        this.image.setRotation(360.0f * animation.getAnimatedFraction());
        this.image.setScaleX((animation.getAnimatedFraction() * 0.7f) + 0.5f);
        this.image.setScaleY((animation.getAnimatedFraction() * 0.7f) + 0.5f);
    }
}
