/*
 * Sets a render target's alpha from the keyframes in an animation config, as a multiple of the
 * target's initial alpha. modify turns the project position into seconds since the target's alpha
 * start time and wraps or clamps that time to the config duration. It then either snaps to a
 * keyframe value or interpolates linearly between the two keyframes around that time.
 */
package com.cmcm.bodydance.animation.modifier;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.cmcm.bodydance.animation.BaseAnimation;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;

import java.util.ArrayList;

public class AlphaModifier implements BaseModifier {
    /**
     * Shared config: values are the alpha factors, and extraValues are their times as fractions of
     * duration, which is compared against seconds.
     */
    private BaseAnimation.AnimationConfig config;

    public AlphaModifier(BaseAnimation.AnimationConfig config) {
        this.config = config;
    }

    @Override
    public final void modify(BodyRenderBean target, final long projectCurrentPosition, long currentRealPosition) {
        if (config == null || config.values == null || config.values.size() == 0) {
            return;
        }
        // The end-time cutoff applies only to non-reverse configs; reverse ones keep looping past
        // the target's alpha end time.
        if(!config.reverse) {
            if (projectCurrentPosition > target.getAlphaEndTime()) {
                return;
            }
        }
        if (projectCurrentPosition < target.getAlphaStartTime()) {
            return;
        }
        if (config.duration <= 0) {
            return;
        }
        final float animationDuration = config.duration;
        if (config.extraValues == null || config.extraValues.size() == 0) {
            // Missing keyframe times are spread evenly and written back into the config: three
            // values give 0, 0.5 and 1, and one value gives 0.
            config.extraValues = new ArrayList<>();
            for (int i = 0; i < config.values.size(); i++) {
                config.extraValues.add(config.values.size() > 1 ? i * 1f / (config.values.size() - 1) : 0f);
            }
        }
        float time = (projectCurrentPosition - target.getAlphaStartTime()) / 1000f; // change to second
        // Past the duration, reverse wraps the time (duration 2 s and time 5 s give 1 s);
        // otherwise the time is held at the duration.
        if (time > animationDuration) {
            if (config.reverse) {
                time = time % animationDuration;
            } else {
                time = animationDuration;
            }
        }
        float startTime = 0;
        float endTime = 0;
        float startValue = 0;
        float endValue = 0;
        float floatStartTime = 0;
        float floatEndTime = 0;
        if (config.fillAfter) {
            for (int i = 0; i < config.extraValues.size(); i++) {
                // fillAfter takes the first keyframe at or after the current time and applies its
                // value without interpolation.
                if (config.extraValues.get(i) * animationDuration >= time) {
                    float alpha = target.getInitialAlpha();
                    target.setAlpha(config.values.get(i) * alpha);
                    break;
                }
            }
        } else {
            startTime = config.extraValues.get(0) * animationDuration;
            endTime = config.extraValues.get(config.extraValues.size() - 1) * animationDuration;
            startValue = config.values.get(0);
            endValue = config.values.get(config.values.size() - 1);
            int startMatchIndex = 0;
            for (int i = 0; i < config.extraValues.size(); i++) {
                if (config.extraValues.get(i) * animationDuration >= time) {
                    // A match at index 0 makes a zero-length segment, so the equal-times check
                    // below returns without setting alpha.
                    if (i == 0) {
                        startTime = config.extraValues.get(i) * animationDuration;
                        endTime = config.extraValues.get(i) * animationDuration;
                        startValue = config.values.get(i);
                        endValue = config.values.get(i);
                    } else {
                        startTime = config.extraValues.get(i - 1) * animationDuration;
                        endTime = config.extraValues.get(i) * animationDuration;
                        startValue = config.values.get(i - 1);
                        endValue = config.values.get(i);

                    }
                    startMatchIndex = i - 1;
                    if (startMatchIndex < 0) {
                        startMatchIndex = 0;
                    }
                    break;
                }
            }
            floatStartTime = time - startTime;
            float delta = endValue - startValue;
            // Also reached with a single value once time passes 0, since both default ends then
            // sit at time 0.
            if (endTime == startTime) {
                return;
            }
            float deltaTime = endTime - startTime;
             Interpolator interpolator = new LinearInterpolator();
            float progress = interpolator.getInterpolation(1f * floatStartTime / deltaTime);
            float alpha = target.getInitialAlpha();
            // Example: values 0, 1 and 0.5 over 2 s at time 1.5 s match index 2, giving the
            // segment 1 s to 2 s and progress 0.5, so alpha is initial × (1 + 0.5 × -0.5) = 0.75 ×
            // initial.
            target.setAlpha(alpha * (config.values.get(startMatchIndex) + progress * delta));
        }
    }

}
