/*
 * Sets a particle's rotation from key frames in an AnimateConfig, given the current time in
 * milliseconds. Elapsed seconds since start are wrapped when the config repeats, then either
 * blended linearly between the surrounding key frames or, in discrete mode, snapped to one frame.
 * Unlike alpha and scale, the frame value is added to the particle's initial rotation rather than
 * multiplied. Missing key-frame times are written into the config, evenly spaced, so later calls
 * reuse them.
 */
package com.cmcm.particle.modifiers;

import android.view.animation.LinearInterpolator;

import com.cmcm.particle.model.Particle;
import com.cmcm.particle.model.ParticleSystemBean;

import java.util.ArrayList;

public class RotationModifier implements ParticleModifier {


    /**
     * Values are rotation offsets, times are fractions of duration, and duration is in seconds,
     * where 0 means the particle's life.
     */
    private ParticleSystemBean.AnimateConfig frames;

    public RotationModifier(ParticleSystemBean.AnimateConfig frames) {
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
                // A single value gets time 0; n values get i/(n-1), for example 0, 0.5, 1.
                frames.times.add(frames.values.size() == 1 ? 0f : i * 1.0f / (frames.values.size() - 1));
            }
        }

        float interval = (currentTime - particle.mStartTime) / 1000f;
        if (interval > duration && frames.repeat) {
            // Wraps the elapsed time into the duration.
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
                // Finds the first frame at or after the interval and pairs it with the previous
                // frame.
                if (frames.times.get(i) * duration >= interval) {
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

                    // The index of the lower frame, whose value is alphaCurrentTimeValue.
                    currentIndex = i - 1 < 0 ? 0 : i - 1;
                    break;
                }
            }

            float diff = alphaNextTimeValue - alphaCurrentTimeValue;

            // Outside the life window the rotation is left unchanged; the window includes the
            // start and excludes the end.
            if (currentTime >= particle.mStartTime && currentTime < particle.mStartTime + particle.mInitialLife * 1000) {
                // Equal ends, at or before the first frame, skip the update and avoid dividing by
                // zero.
                if (nextTimeValue != currentTimeValue) {
                    float value = (interval - currentTimeValue) * 1.0f / Math.abs(nextTimeValue - currentTimeValue);
                    LinearInterpolator interpolator = new LinearInterpolator();
                    // Example: values 0, 90 at times 0, 1 with duration 2 and interval 0.5 give
                    // initial rotation + 22.5.
                    float r = particle.mInitialRotation + (frames.values.get(currentIndex) + diff * interpolator.getInterpolation(value));
                    particle.setRotation(r);
                }
            }
        } else {
            for (int i = 0; i < frames.times.size(); i++) {
                // A frame is taken only when its time is strictly later than the interval; past
                // the last frame no rotation is set.
                if (frames.times.get(i) * duration > interval) {
                    particle.setRotation(particle.mInitialRotation + frames.values.get(i));
                    break;
                }
            }
        }
    }

}
