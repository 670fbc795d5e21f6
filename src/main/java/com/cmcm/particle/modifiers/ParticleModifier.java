/*
 * Per-tick update applied to a particle at a time in milliseconds.
 */
package com.cmcm.particle.modifiers;

import com.cmcm.particle.model.Particle;

public interface ParticleModifier {

    public void apply(Particle particle, long currentTime);
}
