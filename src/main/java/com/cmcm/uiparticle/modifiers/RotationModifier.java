/*
 * Animates a particle's rotation from keyframes in an AnimateConfig and adds initialRotation to
 * each result. Age is measured in seconds from startTime, wrapped when looping, then either
 * snapped to the next key or linearly interpolated between the keys around it. The interpolation
 * fraction is capped at 1. Missing key times are generated evenly over the duration, which
 * defaults to the particle's lifetime, and stored back into the config.
 */
package com.cmcm.uiparticle.modifiers;

import android.view.animation.LinearInterpolator;

import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleSystemBean;

import java.util.ArrayList;

public class RotationModifier implements ParticleModifier {

    private ParticleSystemBean.AnimateConfig config;

    public RotationModifier(ParticleSystemBean.AnimateConfig config) {
        this.config = config;
    }

    @Override
    public final void apply(Particle particle, long now) {
        if (this.config.values == null || this.config.values.size() == 0) {
            return;
        }

        float animateDuration = this.config.duration;
        if (animateDuration == 0.0f) {
            animateDuration = particle.lifeSeconds;
        }
        if (this.config.keyTimes == null || this.config.keyTimes.size() == 0) {
            this.config.keyTimes = new ArrayList<>();
            for (int i = 0; i < this.config.values.size(); i++) {
                // Three values give keys 0, 0.5 and 1; a single value gives one key at 0.
                this.config.keyTimes.add(this.config.values.size() > 1 ? i * 1.0f / (this.config.values.size() - 1) : 0.0f);
            }
        }
        float particleAge = (now - particle.startTime) / 1000.0f;
        if (particleAge > animateDuration && this.config.loop) {
            particleAge = particleAge % animateDuration;
        }

        // Discrete mode uses the first key strictly after the age; past the last key the rotation
        // is left unchanged.
        if (this.config.discrete) {
            int i;
            for (i = 0; i < this.config.keyTimes.size(); i++) {
                if (this.config.keyTimes.get(i) * animateDuration > particleAge) {
                    particle.rotation = this.config.values.get(i) + particle.initialRotation;
                    return;
                }
            }
            return;
        }
        int i;
        float keytimeStart = this.config.keyTimes.get(0) * animateDuration;
        float keytimeEnd = this.config.keyTimes.get(this.config.keyTimes.size() - 1) * animateDuration;
        float valueStart = this.config.values.get(0);
        float valueEnd = this.config.values.get(this.config.values.size() - 1);
        int keyIndex = -1;
        // Finds the first key at or after the age. keyIndex stays -1 past every key.
        for (i = 0; i < this.config.keyTimes.size(); i++) {
            if (this.config.keyTimes.get(i) * animateDuration >= particleAge) {
                keyIndex = i;
                break;
            }
        }
        // Past every key, the start keeps the first key and value while the end keeps the last, so
        // the capped fraction of 1 below yields the last value.
        if (i == this.config.keyTimes.size()) {
            valueStart = this.config.values.get(0);
        } else if (keyIndex == 0) {
            keytimeEnd = this.config.keyTimes.get(i) * animateDuration;
            valueEnd = this.config.values.get(i);
            keytimeStart = keytimeEnd;
            valueStart = valueEnd;
        } else {
            keytimeStart = this.config.keyTimes.get(i - 1) * animateDuration;
            valueStart = this.config.values.get(i - 1);
            keytimeEnd = this.config.keyTimes.get(i) * animateDuration;
            valueEnd = this.config.values.get(i);
        }
        // i is the start key's index; in the past-every-key case it falls back to 0, whose value
        // is also valueStart.
        i = keyIndex - 1;
        if (i < 0) {
            i = 0;
        }
        float valueDelta = valueEnd - valueStart;
        // Outside the lifetime the rotation is left as it was.
        if (now >= particle.startTime) {
            if (now < particle.startTime + (1000.0f * particle.lifeSeconds)) {
                if (keytimeEnd == keytimeStart) {
                    return;
                }
                // For example, keys 0, 0.5 and 1 over 2 s with values 0, 90 and 180 at age 1.5 s
                // use keys at 1 s and 2 s; the fraction is 0.5, so the rotation is 135 plus
                // initialRotation.
                float interpolatedValue = new LinearInterpolator().getInterpolation(Math.min(1.0f, (particleAge - keytimeStart) * 1.0f / Math.abs(keytimeEnd - keytimeStart)));
                particle.rotation = this.config.values.get(i).floatValue() + (interpolatedValue * valueDelta);
                particle.rotation = particle.rotation + particle.initialRotation;
            }
        }
    }
}
