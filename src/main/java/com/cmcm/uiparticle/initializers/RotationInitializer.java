/*
 * Sets a particle's starting angle, fixed or drawn uniformly around the base, into both
 * initialRotation and the current rotation. RotationModifier later adds its keyframe values to
 * initialRotation, so this value acts as a per-particle offset.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public class RotationInitializer implements ParticleInitializer {
    private final float base;
    private final float variance;

    public RotationInitializer(float rotation, float rotationVariance) {
        this.base = rotation;
        this.variance = rotationVariance;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        float rotation = this.base;
        if (this.variance != 0.0f) {
            // random value in [base - variance, base + variance)
            float min = this.base - this.variance;
            rotation = min + (this.variance + this.base - min) * random.nextFloat();
        }
        particle.initialRotation = rotation;
        // Copying the value here means the particle shows this angle even before any modifier
        // runs.
        particle.rotation = particle.initialRotation;
    }
}
