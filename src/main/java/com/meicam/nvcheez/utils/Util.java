package com.meicam.nvcheez.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers of the editor screens: files, times, bitmaps, screen size.
 */
public class Util {

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Milliseconds as "mm:ss".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Microseconds as "mm:ss".
     */
    public static String formatTimeStrWithUs(long us) {
        return formatTime(us / 1000);
    }

    /**
     * The bitmap scaled to fit inside width x height, keeping its aspect; null for null.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
