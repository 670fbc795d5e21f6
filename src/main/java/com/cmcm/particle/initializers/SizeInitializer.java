/*
 * Gives each new particle a starting size of size ± sizeRange; Particle.configSize converts it
 * from dp to pixels and turns it into a scale against the bitmap height.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public class SizeInitializer implements ParticleInitializer {
    private final float size;
    private final float sizeRange;

    public SizeInitializer(float size, float sizeRange) {
        this.size = size;
        this.sizeRange = sizeRange;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        float size = this.size;
        if (sizeRange != 0) {
            size = (this.size - this.sizeRange) +
                    random.nextFloat() * ((this.size + this.sizeRange) - (this.size - this.sizeRange));
        }
        particle.configSize(size);
    }
}
