/*
 * Animates a particle's opacity from keyframes in an AnimateConfig, multiplying each keyframe
 * value by the particle's initialAlpha. Age is measured in seconds from startTime and wrapped when
 * looping. It is then either snapped to the next key in discrete mode or linearly interpolated
 * between the two keys around it. Key times are fractions of the duration, which defaults to the
 * particle's lifetime; when absent they are generated evenly and written back into the config, so
 * later calls reuse them.
 */
package com.cmcm.uiparticle.modifiers;

import android.view.animation.LinearInterpolator;

import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleSystemBean;

import java.util.ArrayList;

public class AlphaModifier implements ParticleModifier {
    private static final String TAG = "AlphaModifier";
    private ParticleSystemBean.AnimateConfig config;

    public AlphaModifier(ParticleSystemBean.AnimateConfig mConfig) {
        this.config = mConfig;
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
        // Three values give keys 0, 0.5 and 1; a single value gives one key at 0, because the
        // divisor is at least 1.
        if (this.config.keyTimes == null || this.config.keyTimes.size() == 0) {
            this.config.keyTimes = new ArrayList<>();
            for (int i = 0; i < this.config.values.size(); i++) {
                this.config.keyTimes.add(i * 1.0f / Math.max(1, this.config.values.size() - 1));
            }
        }
        float particleAge = (now - particle.startTime) / 1000.0f;
        // Only ages past the duration wrap, so duration 2 with age 5 becomes 1.
        if (particleAge > animateDuration && this.config.loop) {
            particleAge = particleAge % animateDuration;
        }
        // Discrete mode takes the first key strictly after the age. With keys 0, 0.5 and 1 over 2
        // seconds, age 0.7 picks index 1 (at 1 second). Past the last key the alpha is left
        // unchanged.
        if (this.config.discrete) {
            int i;
            for (i = 0; i < this.config.keyTimes.size(); i++) {
                if (this.config.keyTimes.get(i) * animateDuration > particleAge) {
                    particle.setAlpha(this.config.values.get(i) * particle.initialAlpha);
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
        // Finds the first key at or after the age. keyIndex stays -1 when the age is past every
        // key.
        for (i = 0; i < this.config.keyTimes.size(); i++) {
            if (this.config.keyTimes.get(i) * animateDuration >= particleAge) {
                keyIndex = i;
                break;
            }
        }
        // Past every key the alpha is set to the last value, and start and end are made equal, so
        // the code below changes nothing more unless the particle is outside its lifetime.
        if (i == this.config.keyTimes.size()) {
            keytimeStart = keytimeEnd;
            valueStart = valueEnd;
            particle.setAlpha(valueEnd * particle.initialAlpha);
        } else if (keyIndex == 0) {
            keytimeStart = this.config.keyTimes.get(i) * animateDuration;
            valueStart = this.config.values.get(i);
            keytimeEnd = keytimeStart;
            valueEnd = valueStart;
        } else {
            keytimeStart = this.config.keyTimes.get(i - 1) * animateDuration;
            valueStart = this.config.values.get(i - 1);
            keytimeEnd = this.config.keyTimes.get(i) * animateDuration;
            valueEnd = this.config.values.get(i);
        }
        // i is now the start key's index, so values.get(i) equals valueStart in the interpolating
        // case.
        i = keyIndex - 1;
        if (i < 0) {
            i = 0;
        }
        float valueDelta = valueEnd - valueStart;
        // Outside the span from startTime to startTime plus the lifetime, the particle is made
        // fully transparent, overriding any value set above.
        if (now < particle.startTime) {
            particle.setAlpha(0.0f);
            return;
        } else if (now > ((float) particle.startTime) + (particle.lifeSeconds * 1000.0f)) {
            particle.setAlpha(0.0f);
            return;
        } else if (keytimeEnd == keytimeStart) {
            return;
        } else {
            // For example, keys at 1 s and 2 s with values 0.2 and 1.0 at age 1.5 give a fraction
            // of 0.5, so the value is 0.6, then multiplied by initialAlpha.
            float interpolatedValue = new LinearInterpolator().getInterpolation((particleAge - keytimeStart) * 1.0f / (keytimeEnd - keytimeStart));
            particle.setAlpha((this.config.values.get(i) + interpolatedValue * valueDelta) * particle.initialAlpha);
            return;
        }
    }
}
