/*
 * Pairs a loaded image with the name that ImageInitializer and FrameModifier match against their
 * frame-name lists, plus a texture name.
 */
package com.cmcm.uiparticle.model;

import android.graphics.Bitmap;

public class ParticleBitmap {
    public String textureName;
    public Bitmap bitmap;
    public String name;

    @Override
    public String toString() {
        return "Bitmap: " + bitmap + " , textureName: " + textureName + "   name:" + name;
    }
}
