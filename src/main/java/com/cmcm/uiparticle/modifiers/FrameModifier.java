/*
 * Switches a particle's bitmap over time using keyframes whose values are frame indices into the
 * names list. Age is kept in milliseconds from startTime and wrapped when looping. The first key
 * whose time is at or after the age selects a frame, and that frame's name is looked up among the
 * bitmaps. Missing key times are generated evenly and stored in the config. If the age is past
 * every key, the bitmap is left unchanged.
 */
package com.cmcm.uiparticle.modifiers;

import android.text.TextUtils;

import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleBitmap;
import com.cmcm.uiparticle.model.ParticleSystemBean;

import java.util.ArrayList;
import java.util.List;

public class FrameModifier implements ParticleModifier {
    private ParticleSystemBean.AnimateConfig config;
    private List<ParticleBitmap> bitmaps;
    private List<String> names;

    public FrameModifier(ParticleSystemBean.AnimateConfig config, List<ParticleBitmap> bitmaps, List<String> names) {
        this.config = config;
        this.bitmaps = bitmaps;
        this.names = names;
    }

    @Override
    public final void apply(Particle particle, long now) {
        if (this.config.values == null || this.config.values.size() == 0) {
            return;
        }
        long particleAge = now - particle.startTime;

        float animateDuration = this.config.duration;
        if (animateDuration == 0.0f) {
            animateDuration = particle.lifeSeconds;
        }
        if (this.config.keyTimes == null || this.config.keyTimes.size() == 0) {
            this.config.keyTimes = new ArrayList<>();
            for (int i = 0; i < this.config.values.size(); i++) {
                this.config.keyTimes.add(i * 1.0f / (this.config.values.size() - 1));
            }
        }
        float animatedAge = particleAge;
        // Wrapping is done in milliseconds, so with duration 1 s an age of 2300 ms becomes 300.
        if (animatedAge > (animateDuration * 1000.0f) && this.config.loop) {
            particleAge = (long) (animatedAge % (animateDuration * 1000.0f));
        }
        String nextBitmapName;
        ParticleBitmap nextBitmap;

        for (int i = 0; i < this.config.keyTimes.size(); i++) {
            // With keys 0, 0.5 and 1 over 1 second, age 300 ms selects key index 1 (at 500 ms).
            if (this.config.keyTimes.get(i) * animateDuration * 1000.0f >= particleAge) {
                float keyframeIndex = this.config.values.get(i);
                if (this.config.reverse) {
                    // Reverse counts from the end, so with 4 values frame 1 becomes 3.
                    keyframeIndex = (float) this.config.values.size() - keyframeIndex;
                }
                // An index outside either list stops the update and keeps the current bitmap.
                if (names.size() <= keyframeIndex) {
                    return;
                }
                if (bitmaps.size() <= keyframeIndex) {
                    return;
                }
                // The float frame value is truncated to an int index.
                nextBitmapName = names.get((int) keyframeIndex);
                nextBitmap = null;
                for (ParticleBitmap curBitmap : bitmaps) {
                    if (curBitmap.name.equals(nextBitmapName)) {
                        nextBitmap = curBitmap;
                        break;
                    }
                }
                // no bitmap carries this frame's name: try the next key frame
                if (nextBitmap == null) {
                    continue;
                }
                // A match with no loaded image or an empty name is ignored, but it still ends the
                // search.
                if (nextBitmap.bitmap != null && !TextUtils.isEmpty(nextBitmap.name)) {
                    particle.bitmap = nextBitmap;
                }
                return;
            }
        }
    }
}
