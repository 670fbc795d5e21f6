/*
 * Sets a particle's emission direction as two angles in degrees, longitude and latitude, each
 * fixed or drawn around its own base. PathModifier converts them to radians and turns them into
 * horizontal and vertical velocity.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public class LocationInitializer implements ParticleInitializer {
    private final float baseX;
    private final float baseY;
    private final float varianceX;
    private final float varianceY;

    public LocationInitializer(float baseX, float baseY, float varianceX, float varianceY) {
        this.baseX = baseX;
        this.baseY = baseY;
        this.varianceX = varianceX;
        this.varianceY = varianceY;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        float longitude = this.baseX;
        float latitude = this.baseY;
        // Each axis makes its own draw, so X and Y vary independently, and an axis with zero
        // variance takes no number from the Random.
        if (this.varianceX != 0.0f) {
            // random value in [base - variance, base + variance)
            float min = this.baseX - this.varianceX;
            longitude = min + (this.baseX + this.varianceX - min) * random.nextFloat();
        }
        if (this.varianceY != 0.0f) {
            float min = this.baseY - this.varianceY;
            latitude = min + (this.varianceY + this.baseY - min) * random.nextFloat();
        }
        particle.longitude = longitude;
        particle.latitude = latitude;
    }
}
