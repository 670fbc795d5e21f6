/*
 * Picks the texture for a new particle: an index around imageIndex ± imageRange selects a name
 * from the image list, and that name is matched against the loaded bitmaps, falling back to the
 * first bitmap when none matches.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;
import com.cmcm.particle.model.ParticleBitmap;

import java.util.List;
import java.util.Random;

public class ImageInitializer implements ParticleInitializer {
    private final int imageIndex;
    private final int imageRange;
    private List<String> images;
    private List<ParticleBitmap> mBitmaps;

    /**
     * Float settings are truncated to int, so 2.7 becomes 2.
     */
    public ImageInitializer(float imageIndex, float imageRange, List<String> images, List<ParticleBitmap> bitmaps) {
        this.imageIndex = (int) imageIndex;
        this.imageRange = (int) imageRange;
        this.images = images;
        this.mBitmaps = bitmaps;
    }

    @Override
    public void initParticle(Particle particle, Random random) {
        // A missing or empty list leaves the particle's image unset.
        if (mBitmaps == null || images == null || mBitmaps.size() == 0 || images.size() == 0) return;
        int index = this.imageIndex;
        if (imageRange != 0) {
            // Example: index 3, range 1 gives 2 + nextInt(2), so 2 or 3; nextInt throws when its
            // bound is not positive, so imageRange must be positive here.
            index = (this.imageIndex - this.imageRange) +
                    random.nextInt((this.imageIndex + this.imageRange) - (this.imageIndex - this.imageRange));
        }
        if (index < 0) {
            index = 0;
        } else if (index >= images.size() - 1) {
            index = images.size() - 1;
        }
        String imageName = images.get(index);
        ParticleBitmap particleBitmap = null;
        for (ParticleBitmap pb : mBitmaps) {
            if (imageName.equals(pb.name)) {
                particleBitmap = pb;
                break;
            }
        }
        if (particleBitmap == null) {
            particleBitmap = mBitmaps.get(0);
        }
        particle.configImage(index, particleBitmap);
    }
}
