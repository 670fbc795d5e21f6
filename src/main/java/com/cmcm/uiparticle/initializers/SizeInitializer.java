/*
 * Sets a particle's initial size from a dp value, fixed or drawn around the base, converted to
 * whole pixels and stored as initialSize. That size is then passed to setScale, which divides it
 * by the bitmap height. ImageInitializer and ScaleModifier also derive scale from initialSize.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public class SizeInitializer implements ParticleInitializer {
    private final float base;
    private final float variance;

    public SizeInitializer(float baseSize, float varianceSize) {
        this.base = baseSize;
        this.variance = varianceSize;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        float size = this.base;
        if (this.variance != 0.0f) {
            // random value in [base - variance, base + variance)
            float min = this.base - this.variance;
            size = min + (this.variance + this.base - min) * random.nextFloat();
        }
        new StringBuilder("   configSize: ").append(size).append("   dip2px(size):").append(particle.dip2px(size));
        // For example, 20 dp at density 2 stores 40 pixels.
        particle.initialSize = particle.dip2px(size);
        particle.setScale(particle.initialSize);
    }
}
