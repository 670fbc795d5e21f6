package com.cmcm.shorts.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Scaling of bitmaps. */
public class BitmapUtils {

    /** The longest side scaleDown leaves. */
    private static final int MAX_SIDE = 1080;

    private BitmapUtils() {
    }

    public static Bitmap scale(Bitmap bitmap, float scaleX, float scaleY) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        return scale(bitmap, scaleX, scaleY);
    }

    /** Shrinks the bitmap so that its longest side is at most MAX_SIDE; smaller ones stay. */
    public static Bitmap scaleDown(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= MAX_SIDE) {
            return bitmap;
        }
        float s = MAX_SIDE / (float) longest;
        return scale(bitmap, s, s);
    }
}
