/*
 * Gives each new particle a starting opacity drawn uniformly from alpha ± alphaRange, clamped to
 * 0..1, and hands it to the particle.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public class AlphaInitializer implements ParticleInitializer {
    private final float alpha;
    private final float alphaRange;

    public AlphaInitializer(float alpha, float alphaRange) {
        this.alpha = alpha;
        this.alphaRange = alphaRange;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        float alpha = this.alpha;
        if (alphaRange != 0) {
            // Example: alpha 0.8 with range 0.3 yields 0.5 up to just under 1.1, and the clamp
            // below pins anything past 1 at 1.
            alpha = (this.alpha - this.alphaRange) +
                    random.nextFloat() * ((this.alpha + this.alphaRange) - (this.alpha - this.alphaRange));
        }
        if (alpha <= 0) {
            alpha = 0;
        }
        if (alpha >= 1) {
            alpha = 1;
        }
        particle.configAlpha(alpha);
    }
}
