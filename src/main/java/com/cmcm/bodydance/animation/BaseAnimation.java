/*
 * Shared base for the keyframe animations. Each one holds an AnimationConfig with duration, flags
 * and value lists, plus a public startTime that callers set after building it.
 */
package com.cmcm.bodydance.animation;

import java.util.ArrayList;
import java.util.List;

public class BaseAnimation {
    public static class AnimationConfig {
        public float duration;
        public boolean reverse;
        public boolean repeat;
        public boolean fillAfter;
        public List<Float> extraValues;
        public List<Float> values;

        public AnimationConfig() {
            super();
            this.duration = 0f;
            this.reverse = false;
            this.repeat = false;
            this.fillAfter = false;
            this.values = new ArrayList<>();
            this.extraValues = new ArrayList<>();
        }
    }

    public AnimationConfig config;
    public long startTime;

    /**
     * Package-private, so only this package creates instances. Config starts with zero duration,
     * all flags false and empty lists.
     */
    BaseAnimation() {
        super();
        this.config = new AnimationConfig();
    }

    public final BaseAnimation setDuration(float duration) {
        this.config.duration = duration;
        return this;
    }
}
