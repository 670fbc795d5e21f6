/*
 * Swaps a particle's bitmap by key frame: each key-frame value is an index into the image-name
 * list, and the bitmap with the matching name becomes the particle's current bitmap. Elapsed time
 * stays in milliseconds here and is compared with the fractional frame times scaled by the
 * duration in seconds × 1000. As in the other modifiers, missing times are filled in evenly in the
 * config and repeating configs wrap the elapsed time.
 */
package com.cmcm.particle.modifiers;

import com.cmcm.particle.model.Particle;
import com.cmcm.particle.model.ParticleBitmap;
import com.cmcm.particle.model.ParticleSystemBean;

import java.util.ArrayList;
import java.util.List;

public class FrameModifier implements ParticleModifier {

    private ParticleSystemBean.AnimateConfig frames;
    /**
     * Candidate bitmaps, searched by name.
     */
    private List<ParticleBitmap> bitmaps;
    /**
     * Maps a frame index to a bitmap name.
     */
    private List<String> images;


    public FrameModifier(ParticleSystemBean.AnimateConfig frames, List<ParticleBitmap> bitmaps, List<String> imageNames) {
        this.frames = frames;
        this.bitmaps = bitmaps;
        this.images = imageNames;
    }

    @Override
    public void apply(Particle particle, long currentTime) {

        if (frames.values == null || frames.values.size() == 0) {
            return;
        }

        // Milliseconds since the particle started, despite the name.
        long duration = currentTime - particle.mStartTime;


        float timeRange = frames.duration;
        if (timeRange == 0) {
            timeRange = particle.mInitialLife;
        }
        if (frames.times == null || frames.times.size() == 0) {
            frames.times = new ArrayList<Float>();
            for (int i = 0; i < frames.values.size(); i++) {
                frames.times.add(frames.values.size() > 1 ? i * 1.0f / (frames.values.size() -1) : 0f);

            }
        }

        // The cast drops any fractional milliseconds after wrapping.
        if (duration > timeRange * 1000 && frames.repeat) {
            duration = (long) (duration % (timeRange * 1000));
        }

        for (int i = 0; i < frames.times.size(); i++) {
            // Picks the first frame whose time is not earlier than the elapsed time.
            if (frames.times.get(i) * timeRange * 1000 >= duration) {
                float frame = frames.values.get(i);
                if (frames.autoreverse) {
                    // Autoreverse maps a value v to size - v; with four values, 1 becomes 3.
                    frame = frames.values.size() - frame;
                }
                // The index must be below the sizes of both lists; otherwise this call leaves the
                // bitmap unchanged.
                if (images.size() <= frame) {
                    break;
                }
                if (bitmaps.size() <= frame) {
                    break;
                }
                // The float frame value is truncated to an index.
                String bitmapName = images.get((int) frame);
                boolean found = false;
                for (ParticleBitmap bitmap: bitmaps) {
                    if (bitmap.name.equals(bitmapName)) {
                        particle.updateCurrentBitmap(bitmap);
                        found = true;
                        break;
                    }
                }
                // no bitmap with this name: try the next key frame
                if (!found) {
                    continue;
                }

                // Only the first frame that finds a bitmap is applied.
                break;
            }
        }
    }

}
