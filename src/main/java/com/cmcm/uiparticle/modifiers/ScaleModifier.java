/*
 * Animates a particle's size from keyframes whose values are multipliers of initialSize, passed
 * through setScale so the stored scale stays relative to the bitmap height. Age is measured in
 * seconds from startTime, wrapped when looping, and either snapped to the next key or interpolated
 * linearly with the fraction capped at 1. Missing key times are generated evenly and stored in the
 * config, and the duration defaults to the lifetime.
 */
package com.cmcm.uiparticle.modifiers;

import android.view.animation.LinearInterpolator;

import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleSystemBean;

import java.util.ArrayList;

public class ScaleModifier implements ParticleModifier {
    private ParticleSystemBean.AnimateConfig config;

    public ScaleModifier(ParticleSystemBean.AnimateConfig config) {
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
                // Three values give keys 0, 0.5 and 1; one value gives a single key at 0.
                this.config.keyTimes.add(this.config.values.size() > 1 ? i * 1.0f / (this.config.values.size() - 1) : 0.0f);
            }
        }
        float particleAge = (now - particle.startTime) / 1000.0f;
        if (particleAge > animateDuration && this.config.loop) {
            particleAge = particleAge % animateDuration;
        }
        // Discrete mode uses the first key strictly after the age; past the last key the scale is
        // unchanged.
        if (this.config.discrete) {
            int i;
            for (i = 0; i < this.config.keyTimes.size(); i++) {
                if (this.config.keyTimes.get(i) * animateDuration > particleAge) {
                    particle.setScale(this.config.values.get(i) * particle.initialSize);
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
        // Past every key the capped fraction of 1 below moves from the first value to the last,
        // yielding the last multiplier.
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
        i = keyIndex - 1;
        if (i < 0) {
            i = 0;
        }
        float valueDelta = valueEnd - valueStart;
        // Outside the lifetime the scale is set to 0 directly, bypassing setScale.
        if (now < particle.startTime) {
            particle.scale = 0.0f;
        } else if (now > particle.startTime + (particle.lifeSeconds * 1000.0f)) {
            particle.scale = 0.0f;
        } else if (keytimeEnd != keytimeStart) {
            // For example, multipliers 1 and 2 at 0 s and 1 s at age 0.25 give 1.25; with
            // initialSize 40 and bitmapHeight 20 that is 50 pixels, so the scale is 2.5.
            float interpolatedValue = new LinearInterpolator().getInterpolation(Math.min(1.0f, (particleAge - keytimeStart) * 1.0f / Math.abs(keytimeEnd - keytimeStart)));
            particle.setScale((this.config.values.get(i).floatValue() + (interpolatedValue * valueDelta)) * particle.initialSize);
        }
    }
}
