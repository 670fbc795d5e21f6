/*
 * Sets each new particle's emission speed to velocity ± velocityRange, drawn uniformly per
 * particle; unlike opacity the result is not clamped, so any sign or size passes through.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public class EmitSpeedInitializer implements ParticleInitializer {
    private final float velocity, velocityRange;

    public EmitSpeedInitializer(float velocity, float velocityRange) {
        this.velocity = velocity;
        this.velocityRange = velocityRange;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        float velocity = this.velocity;
        // A zero range skips the random draw and keeps the fixed velocity.
        if (velocityRange != 0) {
            velocity = (this.velocity - this.velocityRange) +
                    random.nextFloat() * ((this.velocity + this.velocityRange) - (this.velocity - this.velocityRange));
        }
        particle.configVelocity(velocity);
    }
}
