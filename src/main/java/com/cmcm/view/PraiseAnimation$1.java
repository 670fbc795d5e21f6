/*
 * Animates one view upward in three phases, driven by a ValueAnimator whose value is a Float
 * timeline that ends its last phase at 3000. In the first phase the view grows and rises, in the
 * second it sways sideways while rising, and in the third it keeps drifting and fades out. On its
 * first frame, each phase reads its start position from the view and stores it, with random
 * offsets, in the shared PraiseAnimation fields, where zero means "not yet captured". Later phases
 * start from the values that earlier phases left there.
 */
package com.cmcm.view;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

import com.cm.crash.Commons;

public final class PraiseAnimation$1 implements ValueAnimator.AnimatorUpdateListener {
    /**
     * State read and written on every frame; its zero-valued fields mark start points that have
     * not been captured yet.
     */
    final PraiseAnimation animation;
    final View view;
    /**
     * Only the value 9 adds the leftward drift during the first phase.
     */
    final int mode;

    public PraiseAnimation$1(PraiseAnimation animation, View view, int mode) {
        this.animation = animation;
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float animatedValue = (Float) valueAnimator.getAnimatedValue();
        new IntEvaluator();
        // The view's tag must be a Boolean, because unboxing a null tag throws. When it is true,
        // the view is brought to the front and drawn at alpha 0.8 instead of 0.4.
        if ((Boolean) this.view.getTag()) {
            this.view.bringToFront();
        }
        // 第一阶段：缩放并上移
        if (animatedValue >= 0.0f && animatedValue < 1000.0f) {
            // This scale stays unclamped for positioning but is clamped to 0.1–1.2 for drawing.
            // For example, value 300 gives 0.6, and value 800 gives 1.6 but is drawn at 1.2.
            float scale = animatedValue / 500.0f;
            if (((double) scale) < 0.1d) {
                this.view.setScaleX(0.1f);
                this.view.setScaleY(0.1f);
            } else if (((double) scale) <= 0.1d || ((double) scale) >= 1.2d) {
                this.view.setScaleX(1.2f);
                this.view.setScaleY(1.2f);
            } else {
                this.view.setScaleX(scale);
                this.view.setScaleY(scale);
            }
            this.view.setAlpha(((Boolean) this.view.getTag()).booleanValue() ? 0.8f : 0.4f);
            if (this.mode == 9) {
                if (animation.startX == 0) {
                    animation.startX = (int) this.view.getX();
                    // The view drifts 80 px left, since x = startX - 80 * scale / 2, so it reaches
                    // targetX as scale nears 2 at value 1000.
                    animation.targetX = (int) (((float) animation.startX) + -80.0f);
                    animation.deltaX = animation.targetX - animation.startX;
                }
                this.view.setX(((float) animation.startX) + animation.deltaX * scale / 2.0f);
            }
            if (animation.startY == 0) {
                animation.startY = (int) this.view.getY();
                // With startY 700, midY becomes 600 and yStep becomes 700 / 7 / 2 = 50. So y = 700
                // - 50 * scale reaches midY as scale nears 2, which is where the second phase
                // starts.
                animation.midY = (animation.startY * 6) / 7;
                animation.yStep = animation.startY / 7;
                animation.yStep /= 2;
            }
            this.view.setY(((float) animation.startY) - (((float) animation.yStep) * scale));
        }
        // 第二阶段：随机向左或向右摆动
        if (animatedValue > 1000.0f && animatedValue < 2600.0f) {
            if (animation.swayStartX == 0) {
                animation.swayStartX = (int) this.view.getX();
                animation.swayBaseY = animation.midY;
                // The parity of the random offset picks the direction: an even offset sways right
                // and an odd one sways left.
                float xOffset = Commons.nextRandomInt(65) + 45;
                animation.swayRight = xOffset % 2.0f == 0.0f;
                animation.swayTargetX = (int) (animation.swayRight ? xOffset + animation.swayStartX : ((float) animation.swayStartX) - xOffset);
                // The end height is 4/7 of the phase's start height minus a random amount; for
                // example, midY 600 gives 342 minus that amount.
                animation.riseBaseY = ((animation.swayBaseY * 4) / 7) - Commons.nextRandomInt(41);
                animation.xDelta = animation.swayTargetX - animation.swayStartX;
                animation.yDelta = animation.riseBaseY - animation.swayBaseY;
            }
            if (((double) animatedValue) < 1600.0d) {
                // Shrinks from 1.2 at value 1000 to 1.0 at 1600, carrying on from the first
                // phase's final drawn scale; at value 1300 it is 1 + 300 / 3000 = 1.1.
                float scale = (float) ((0.0003333333333333334d * ((double) (1600.0f - animatedValue))) + 1.0d);
                this.view.setScaleX(scale);
                this.view.setScaleY(scale);
            } else {
                this.view.setScaleX(1.0f);
                this.view.setScaleY(1.0f);
            }
            this.view.setAlpha(((Boolean) this.view.getTag()).booleanValue() ? 0.8f : 0.4f);
            // Progress runs from 0 to 1 over values 1000–2600 and moves the view in a straight
            // line from (swayStartX, swayBaseY) to (swayTargetX, riseBaseY).
            float progress = (animatedValue - 1000.0f) / 1600.0f;
            this.view.setY(((float) animation.swayBaseY) + (((float) animation.yDelta) * progress));
            this.view.setX((((float) animation.swayStartX) + (progress * ((float) animation.xDelta))) + 0.0f);
        }
        // 第三阶段：继续上移并淡出
        if (animatedValue > 2600.0f) {
            if (animation.swayOffset == 0) {
                // The same parity rule applies: an even random offset keeps the sideways drift
                // positive and an odd one makes it negative.
                animation.swayOffset = Commons.nextRandomInt(61) + 60;
                animation.amplitudePositive = animation.swayOffset % 2 == 0;
                animation.swayOffset = animation.amplitudePositive ? animation.swayOffset * 1 : animation.swayOffset * -1;
                int riseOffset = animation.riseBaseY / 7;
                // The extra rise is a random amount plus one seventh of riseBaseY.
                animation.riseHeight = Commons.nextRandomInt(61) + riseOffset;
            }
            // Reaches 1 at value 3000, by which point the view has moved swayOffset sideways and
            // riseHeight up from the second phase's end point.
            float f = (animatedValue - 2600.0f) / 400.0f;
            this.view.setX((f * ((float) animation.swayOffset)) + ((float) animation.swayTargetX));
            this.view.setY(((float) animation.riseBaseY) - (f * ((float) animation.riseHeight)));
            // Alpha falls linearly from its base (0.8 or 0.4) to 0 at value 3000.
            this.view.setAlpha((((Boolean) this.view.getTag()).booleanValue() ? 0.8f : 0.4f) - (((Boolean) this.view.getTag()).booleanValue() ? f * 0.8f : f * 0.4f));
        }
    }
}
