/*
 * Sets a render target's scale from the keyframes in an animation config, as a multiple of the
 * target's initial size. It uses the same keyframe lookup as the alpha modifier, with three
 * differences: it does not clamp time past the duration for non-reverse configs, it uses a strict
 * comparison in fillAfter mode, and it caps interpolation progress at 1.
 */
package com.cmcm.bodydance.animation.modifier;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.cmcm.bodydance.animation.BaseAnimation;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;

import java.util.ArrayList;

public class ScaleModifier implements BaseModifier {
    private BaseAnimation.AnimationConfig config;

    public ScaleModifier(BaseAnimation.AnimationConfig config) {
        this.config = config;
    }

    @Override
    public final void modify(BodyRenderBean target, long projectCurrentPosition, long currentRealPosition) {
        if (config == null || config.values == null || config.values.size() == 0) {
            return;
        }
        if(!config.reverse) {
            if (projectCurrentPosition > target.getScaleEndTime()) {
                return;
            }
        }
        if (projectCurrentPosition < target.getScaleStartTime()) {
            return;
        }
        if (config.duration <= 0) {
            return;
        }
        final float animationDuration = config.duration;
        if (config.extraValues == null || config.extraValues.size() == 0) {
            config.extraValues = new ArrayList<>();
            for (int i = 0; i < config.values.size(); i++) {
                config.extraValues.add(config.values.size() > 1 ? i * 1f / (config.values.size() - 1) : 0f);
            }
        }
        float time = (projectCurrentPosition - target.getScaleStartTime()) / 1000f; // change to second
        // Only reverse configs wrap the time; otherwise the time may exceed the duration and is
        // left as is, which the progress cap below handles.
        if (time > animationDuration) {
            if (config.reverse) {
                time = time % animationDuration;
            }
        }
        if (config.fillAfter) {
            for (int i = 0; i < config.extraValues.size(); i++) {
                // Strict greater-than: at a time exactly on a keyframe, fillAfter takes the next
                // keyframe's value, and at or past the last keyframe time nothing is set.
                if (config.extraValues.get(i) * animationDuration > time) {
                    float size = target.getInitialSize();
                    target.setScale(size * config.values.get(i));
                    break;
                }
            }
        } else {
            // These defaults span the first to the last keyframe and stay in place when the time
            // is beyond every keyframe.
            float startTime = config.extraValues.get(0) * animationDuration;
            float endTime = config.extraValues.get(config.extraValues.size() - 1) * animationDuration;
            float startProgress = config.values.get(0);
            float endProgress = config.values.get(config.values.size() - 1);
            int startMatchIndex = 0;
            for (int i = 0; i < config.extraValues.size(); i++) {
                if (config.extraValues.get(i) * animationDuration >= time) {
                    if (i == 0) {
                        startTime = config.extraValues.get(i) * animationDuration;
                        endTime = config.extraValues.get(i) * animationDuration;
                        startProgress = config.values.get(i);
                        endProgress = config.values.get(i);
                    } else {
                        startTime = config.extraValues.get(i - 1) * animationDuration;
                        endTime = config.extraValues.get(i) * animationDuration;
                        startProgress = config.values.get(i - 1);
                        endProgress = config.values.get(i);
                    }
                    // startMatchIndex is the segment's start keyframe, so
                    // values.get(startMatchIndex) equals startProgress whenever a keyframe
                    // matched.
                    startMatchIndex = i - 1;
                    if (startMatchIndex < 0) {
                        startMatchIndex = 0;
                    }
                    break;
                }
            }
            float floatStartTime = time - startTime;
            float delta = endProgress - startProgress;
            if (endTime == startTime) {
                return;
            }
            float deltaTime = Math.abs(endTime - startTime);
            Interpolator interpolator = new LinearInterpolator();
            // Capping at 1 holds the final value once time passes the last keyframe: with values 1
            // and 2 and no match, progress is capped at 1 and the scale is initial × (1 + 1 × 1) =
            // 2 × initial.
            float progress = Math.min(1f, interpolator.getInterpolation(1f * floatStartTime / deltaTime));
            target.setScale(target.getInitialSize() * (config.values.get(startMatchIndex) + progress * delta));
        }
    }
}
