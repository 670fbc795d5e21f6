/*
 * Sets a particle's launch speed, either the base value or a uniform draw around it, which
 * PathModifier later combines with the particle's two angles to move it. The value is not clamped,
 * so base 1 with variance 3 can store a negative speed.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public class EmitSpeedInitializer implements ParticleInitializer {
    private final float base;
    private final float variance;

    public EmitSpeedInitializer(float base, float variance) {
        this.base = base;
        this.variance = variance;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        float emitSpeed = this.base;
        if (this.variance != 0.0f) {
            // random value in [base - variance, base + variance)
            float min = this.base - this.variance;
            emitSpeed = min + (this.variance + this.base - min) * random.nextFloat();
        }
        particle.emitSpeed = emitSpeed;
    }

}
