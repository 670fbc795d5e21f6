/*
 * Sets each new particle's direction of travel as a longitude and latitude pair, each drawn
 * independently and uniformly from its base value ± its own range.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public class LocationInitializer implements ParticleInitializer {
    private final float longitude, latitude, loRange, laRange;

    public LocationInitializer(float longitude, float latitude, float loRange, float laRange) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.loRange = loRange;
        this.laRange = laRange;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        float longitude = this.longitude;
        float latitude = this.latitude;
        // Each axis consumes a random number only when its range is non-zero, so zeroing loRange
        // shifts which draw latitude receives from a seeded Random.
        if (loRange != 0) {
            longitude = (this.longitude - this.loRange) + random.nextFloat() * ((this.longitude + this.loRange) - (this.longitude - this.loRange));
        }
        if (laRange != 0) {
            latitude = (this.latitude - this.laRange) + random.nextFloat() * ((this.latitude + this.laRange) - (this.latitude - this.laRange));
        }
        particle.configDirection(longitude, latitude);
    }
}
