/*
 * Chooses the image a new particle starts with and sizes it. A frame index, fixed or drawn around
 * a base, is clamped into the names list, and the name at that index is looked up among the
 * bitmaps. The particle then gets that bitmap, its pixel dimensions and a scale that maps the
 * bitmap's height onto the particle's initial size. Because it reads initialSize, that field must
 * already be set, as SizeInitializer does.
 */
package com.cmcm.uiparticle.initializers;

import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleBitmap;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ImageInitializer implements ParticleInitializer {
    private final int frameBase;
    private final int frameVariance;
    private List<String> names;
    private List<ParticleBitmap> bitmaps;

    public ImageInitializer(float base, float variance, List<String> names, List<ParticleBitmap> bitmaps) {
        // Float settings are truncated toward zero, so base 2.7 becomes frame 2.
        this.frameBase = (int) base;
        this.frameVariance = (int) variance;
        this.names = names;
        this.bitmaps = bitmaps;
    }

    @Override
    public final void initialize(Particle particle, Random random) {
        // With no names or no bitmaps the particle keeps whatever image fields it already had.
        if (this.bitmaps == null || this.names == null || this.bitmaps.size() == 0 ||
                this.names.size() == 0) {
            return;
        }
        int frameIndex = this.frameBase;
        if (this.frameVariance != 0) {
            // random index in [base - variance, base + variance)
            int min = this.frameBase - this.frameVariance;
            // The offset comes from nextInt(2 * variance) added to min, so base 3 with variance 2
            // gives indices 1 to 4.
            frameIndex = min + random.nextInt(this.frameBase + this.frameVariance - min);
        }
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        // This caps the index at the last name; together with the check above, the index always
        // stays inside the names list.
        if (frameIndex >= this.names.size() - 1) {
            frameIndex = this.names.size() - 1;
        }
        String imageName = this.names.get(frameIndex);
        ParticleBitmap bitmap = null;
        Iterator<ParticleBitmap> iterator = this.bitmaps.iterator();
        while(iterator.hasNext()) {
            ParticleBitmap particleBitmap = iterator.next();
            if (imageName.equals(particleBitmap.name)) {
                bitmap = particleBitmap;
                break;
            }
        }
        // If no bitmap carries the chosen name, the first bitmap is used.
        if (bitmap == null) {
            bitmap = this.bitmaps.get(0);
        }
        particle.imageIndex = frameIndex;
        particle.bitmap = bitmap;
        particle.bitmapWidth = particle.bitmap.bitmap.getWidth();
        particle.bitmapHeight = particle.bitmap.bitmap.getHeight();
        // Scale is initialSize divided by the bitmap height, so initialSize 60 with a
        // 30-pixel-tall bitmap gives 2.
        particle.scale = particle.initialSize / particle.bitmapHeight;
        new StringBuilder(" configImage   mScale:").append(particle.scale).append("   mInitialSize:")
                .append(particle.initialSize).append("   mBitmapHeight:").append(particle.bitmapHeight);
    }
}
