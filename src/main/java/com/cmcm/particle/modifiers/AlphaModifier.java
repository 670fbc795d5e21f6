/*
 * Animates a particle's alpha from the key frames in an AnimateConfig, given the current time in
 * milliseconds. Each call turns the time since the particle started into seconds and wraps it when
 * the config repeats. It then either blends linearly between the two key frames around that time
 * or, in discrete mode, jumps to one frame's value. Key-frame times are fractions of the duration;
 * missing times are filled in evenly by writing into the config, so later calls reuse them. Every
 * alpha set is scaled by the particle's initial alpha.
 */
package com.cmcm.particle.modifiers;

import android.view.animation.LinearInterpolator;

import com.cmcm.particle.model.Particle;
import com.cmcm.particle.model.ParticleSystemBean;

import java.util.ArrayList;

public class AlphaModifier implements ParticleModifier {

    private static final String tag = AlphaModifier.class.getSimpleName();
    /**
     * Values are alpha multipliers, times are fractions of duration, and duration is in seconds,
     * where 0 means the particle's life.
     */
    private ParticleSystemBean.AnimateConfig frames;

    public AlphaModifier(ParticleSystemBean.AnimateConfig frames) {
        this.frames = frames;
    }

    @Override
    public void apply(Particle particle, long currentTime) {

        // With no key frames the particle's alpha is left as it is.
        if (frames.values == null || frames.values.size() == 0) {
            return;
        }

        float duration = frames.duration;
        // A zero duration stretches the key frames over the particle's whole life.
        if (duration == 0) {
            duration = particle.mInitialLife;
        }
        if (frames.times == null || frames.times.size() == 0) {
            frames.times = new ArrayList<Float>();
            for (int i = 0; i < frames.values.size(); i++) {
                // Even spacing: three values get times 0, 0.5 and 1, and a single value gets 0,
                // which avoids dividing by zero.
                frames.times.add(frames.values.size() > 1 ? i * 1.0f / (frames.values.size() - 1) : 0f);
            }
        }

        // Elapsed seconds; negative before the particle starts.
        float interval = (currentTime - particle.mStartTime) / 1000f;
        if (interval > duration && frames.repeat) {
            // Keeps the fractional part, so 5.5 % 2 = 1.5.
            interval = interval % duration;
        }

        if (!frames.discrete) {
            // If no key frame is reached below, these defaults span the first and last frames.
            float currentTimeValue = frames.times.get(0) * duration;
            float nextTimeValue = frames.times.get(frames.times.size() - 1) * duration;
            float alphaCurrentTimeValue = frames.values.get(0);
            float alphaNextTimeValue = frames.values.get(frames.values.size() - 1);
            int currentIndex = 0;
            int size = frames.times.size();
            for (int i = 0; i < size; i++) {
                // Example: times 0, 0.5, 1 with duration 2, values 1, 0.5, 0 and interval 1.5 stop
                // at i = 2, so the blend runs from 0.5 at 1.0s to 0 at 2.0s.
                if (frames.times.get(i) * duration >= interval) {
                    // At or before the first frame both ends are the same frame, so the equality
                    // check further down skips the update.
                    if (i == 0) {
                        currentTimeValue = frames.times.get(i) * duration;
                        alphaCurrentTimeValue = frames.values.get(i);
                        nextTimeValue = frames.times.get(i) * duration;
                        alphaNextTimeValue = frames.values.get(i);
                    } else {
                        currentTimeValue = frames.times.get(i - 1) * duration;
                        alphaCurrentTimeValue = frames.values.get(i - 1);
                        nextTimeValue = frames.times.get(i) * duration;
                        alphaNextTimeValue = frames.values.get(i);
                    }

                    // The lower frame of the pair, so its value equals alphaCurrentTimeValue.
                    currentIndex = i - 1 < 0 ? 0 : i - 1;
                    break;
                }
            }


            float diff = alphaNextTimeValue - alphaCurrentTimeValue;

            if (currentTime < particle.mStartTime) {
                //not yet
                particle.mAlpha = 0;
            } else if (currentTime > particle.mStartTime + particle.mInitialLife * 1000) {
                //finish
                particle.mAlpha = 0.0f;
            } else {
                // Equal ends leave alpha unchanged and avoid a division by zero.
                if (nextTimeValue != currentTimeValue) {
                    // Continuing the example: (1.5 - 1.0) / 1.0 = 0.5, so alpha = initial alpha ×
                    // (0.5 - 0.5 × 0.5) = 0.25 × initial alpha.
                    float value = (interval - currentTimeValue) * 1.0f / (nextTimeValue - currentTimeValue);
                    // LinearInterpolator returns its input, so value itself is the blend factor.
                    LinearInterpolator interpolator = new LinearInterpolator();
                    float alpha = particle.mInitialAlpha  * (frames.values.get(currentIndex) + diff * interpolator.getInterpolation(value));
                    particle.setAlpha(alpha);
                }
            }
        } else {
            // Discrete mode takes the first key frame strictly later than interval.
            for (int i = 0; i < frames.times.size(); i++) {
                // When interval is past every frame time, the loop sets no alpha.
                if (frames.times.get(i) * duration > interval) {
                    particle.setAlpha(particle.mInitialAlpha * frames.values.get(i));
                    break;
                }
            }
        }
    }

}
