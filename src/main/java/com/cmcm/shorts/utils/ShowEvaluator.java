package com.cmcm.shorts.utils;

import android.animation.TypeEvaluator;

public class ShowEvaluator implements TypeEvaluator {
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Float. The multiplier is 0 at fraction 0 and exactly 1 at fraction
        // 1.
        Float start = (Float)startValue;
        Float end = (Float)endValue;

        // Overshoots the end value by about 29% before settling on it.
        return (end - start) * (fraction * 3.8125f - 2.8125f * fraction * fraction) + start;
    }
}
