/*
 * Contract for per-update changes; now is the timeline position in milliseconds, compared against
 * particle.startTime.
 */
package com.cmcm.uiparticle.modifiers;

import com.cmcm.uiparticle.model.Particle;

public interface ParticleModifier {
    void apply(Particle particle, long now);
}
