/*
 * Sets a particle's starting opacity, either the fixed base or a uniform draw around it from the
 * given Random. The value is stored both as initialAlpha, which AlphaModifier later multiplies its
 * keyframe values by, and as the current alpha.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public class AlphaInitializer implements ParticleInitializer {
    private final float base;
    private final float variance;

    public AlphaInitializer(float base, float variance) {
        this.base = base;
        this.variance = variance;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        float alpha = this.base;
        if (this.variance != 0.0f) {
            // random value in [base - variance, base + variance)
            float min = this.base - this.variance;
            alpha = min + (this.variance + this.base - min) * random.nextFloat();
        }
        // The value is clamped to 0..1 before it is stored, so base 0.9 with variance 0.3 can draw
        // up to 1.2 but stores 1.0.
        particle.initialAlpha = alpha <= 0.0f ? 0.0f : alpha >= 1.0f ? 1.0f : alpha;
        particle.setAlpha(particle.initialAlpha);
    }
}
