/*
 * Contract for steps that each set one starting property on a new particle.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public interface ParticleInitializer {

	void initParticle(Particle particle, Random random);
}
