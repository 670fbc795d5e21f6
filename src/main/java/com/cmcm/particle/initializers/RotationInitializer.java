/*
 * Gives each new particle a starting rotation of rotation ± rotationRange, drawn uniformly and
 * passed unclamped to Particle.configRotation.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public class RotationInitializer implements ParticleInitializer {
    private final float rotation;
    private final float rotationRange;

    public RotationInitializer(float rotation, float rotationRange) {
        this.rotation = rotation;
        this.rotationRange = rotationRange;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        float rotation = this.rotation;
        if (rotationRange != 0) {
            // Example: rotation 90 with range 30 yields a value from 60 up to just under 120.
            rotation = (this.rotation - this.rotationRange) +
                    random.nextFloat() * ((this.rotation + this.rotationRange) - (this.rotation - this.rotationRange));
        }
        particle.configRotation(rotation);
    }
}
