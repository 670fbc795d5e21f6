/*
 * Scales a particle from key frames in an AnimateConfig, given the current time in milliseconds.
 * The time since the particle started is turned into seconds and wrapped when the config repeats.
 * In smooth mode the two key frames around that time are blended linearly; in discrete mode one
 * frame's value is used. Each result is multiplied by the particle's initial size. Outside the
 * particle's life the scale is forced to 0. Missing key-frame times are filled in evenly by
 * writing into the config.
 */
package com.cmcm.particle.modifiers;

import android.view.animation.LinearInterpolator;

import com.cmcm.particle.model.Particle;
import com.cmcm.particle.model.ParticleSystemBean;

import java.util.ArrayList;

public class ScaleModifier implements ParticleModifier {


    /**
     * Values are size multipliers, times are fractions of duration, and duration is in seconds,
     * where 0 means the particle's life.
     */
    private ParticleSystemBean.AnimateConfig frames;

    public ScaleModifier(ParticleSystemBean.AnimateConfig frames) {
        this.frames = frames;
    }

    @Override
    public void apply(Particle particle, long currentTime) {

        if (frames.values == null || frames.values.size() == 0) {
            return;
        }

        float duration = frames.duration;
        // A zero duration stretches the frames over the particle's whole life.
        if (duration == 0) {
            duration = particle.mInitialLife;
        }
        if (frames.times == null || frames.times.size() == 0) {
            frames.times = new ArrayList<Float>();
            for (int i = 0; i < frames.values.size(); i++) {
                // Even spacing: four values get 0, 1/3, 2/3 and 1; a single value gets 0.
                frames.times.add(frames.values.size() > 1 ? i * 1.0f / (frames.values.size() - 1) : 0f);
            }
        }

        float interval = (currentTime - particle.mStartTime) / 1000f;
        // The wrapped time keeps its fractional part: 3.8 % 3 gives 0.8.
        if (interval > duration && frames.repeat) {
            interval = interval % duration;
        }

        if (!frames.discrete) {
            // These defaults span the first and last frames when the interval is past every frame
            // time.
            float currentTimeValue = frames.times.get(0) * duration;
            float nextTimeValue = frames.times.get(frames.times.size() - 1) * duration;
            float alphaCurrentTimeValue = frames.values.get(0);
            float alphaNextTimeValue = frames.values.get(frames.values.size() - 1);
            int currentIndex = 0;
            int size = frames.times.size();
            for (int i = 0; i < size; i++) {
                // Stops at the first frame at or after the interval; the frame before it is the
                // lower end of the blend.
                if (frames.times.get(i) * duration >= interval) {
                    // At or before the first frame both ends coincide and the blend below is
                    // skipped.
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

                    // The lower frame, whose value is alphaCurrentTimeValue.
                    currentIndex = i - 1 < 0 ? 0 : i - 1;
                    break;
                }
            }


            float diff = alphaNextTimeValue - alphaCurrentTimeValue;

            // Before the start and after the life end the scale is set to 0.
            if (currentTime < particle.mStartTime) {
                //not yet
                particle.mScale = 0;
            } else if (currentTime > particle.mStartTime + particle.mInitialLife * 1000) {
                //finish
                particle.mScale = 0.0f;
            } else {
                // Equal ends leave the scale unchanged and avoid a division by zero.
                if (nextTimeValue != currentTimeValue) {
                    float value = (interval - currentTimeValue) * 1.0f / Math.abs(nextTimeValue - currentTimeValue);
                    LinearInterpolator interpolator = new LinearInterpolator();
                    // Example: values 1, 2 at times 0, 1 with duration 4, interval 1 and initial
                    // size 10 give 10 × (1 + 1 × 0.25) = 12.5.
                    float alpha = particle.mInitialSize  * (frames.values.get(currentIndex) + diff * interpolator.getInterpolation(value));
                    particle.setScale(alpha);
                }
            }
        } else {
            for (int i = 0; i < frames.times.size(); i++) {
                // Past the last frame time no frame matches and the scale is not changed.
                if (frames.times.get(i) * duration > interval) {
                    particle.setScale(particle.mInitialSize * frames.values.get(i));
                    break;
                }
            }
        }
    }

}
