package com.example.cmfaciallandmark.api;

import android.graphics.Bitmap;

/** Image helpers for the landmark tracker. */
public class CMUtils {

    private CMUtils() {
    }

    /**
     * The bitmap's pixels, one int each (0xAARRGGBB), row after row; in little-endian memory that
     * is the BGRA byte order the native tracker reads.
     */
    public static int[] getBGRAImageByte(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }
}
