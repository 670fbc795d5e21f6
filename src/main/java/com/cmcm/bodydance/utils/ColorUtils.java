/*
 * Parses a color string with Color.parseColor and returns red, green, blue and alpha as floats in
 * 0..255, in that order.
 */
package com.cmcm.bodydance.utils;

import android.graphics.Color;

public class ColorUtils {
    public static float[] toRgbaFloats(String rgba) {
        float[] rgbaFloats = new float[4];
        int p = Color.parseColor(rgba);
        rgbaFloats[0] = (float) Color.red(p);
        rgbaFloats[1] = (float) Color.green(p);
        rgbaFloats[2] = (float) Color.blue(p);
        rgbaFloats[3] = (float) Color.alpha(p);
        return rgbaFloats;
    }
}
