/*
 * Contract for setting one property of a new particle using the given Random.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;

import java.util.Random;

public interface ParticleInitializer {
    void initialize(Particle particle, Random random);
}
