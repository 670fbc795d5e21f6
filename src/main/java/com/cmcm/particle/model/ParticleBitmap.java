/*
 * Pairs a loaded bitmap with its texture name and the image name that ImageInitializer matches
 * against.
 */
package com.cmcm.particle.model;

import android.graphics.Bitmap;

public class ParticleBitmap {

    public Bitmap bitmap;
    public String textureName;
    public String name;

    @Override
    public String toString() {
        return "Bitmap: " + bitmap + " , textureName: " + textureName + "   name:" + name;
    }
}
