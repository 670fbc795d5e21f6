/*
 * Gives each particle a lifetime in seconds, either the base or a uniform draw around it. It also
 * stores the same value in milliseconds, the unit Particle.updateState compares ages against,
 * while the modifiers read the seconds value.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public class LifeInitializer implements ParticleInitializer {
    private final float base;
    private final float variance;

    public LifeInitializer(float baseLife, float varianceLife) {
        this.base = baseLife;
        this.variance = varianceLife;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        float life = this.base;
        if (this.variance != 0.0f) {
            // random value in [base - variance, base + variance)
            float min = this.base - this.variance;
            life = min + (this.variance + this.base - min) * random.nextFloat();
        }

        particle.lifeSeconds = life;
        // For example, 1.5 seconds becomes 1500.
        particle.lifeMillis = particle.lifeSeconds * 1000.0f;
    }
}
