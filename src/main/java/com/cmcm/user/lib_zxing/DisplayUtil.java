/*
 * Static screen metrics, which stay 0 until start-up code assigns them; convertPxToDp reads the
 * density from the context instead.
 */
package com.cmcm.user.lib_zxing;

import android.content.Context;

/**
 * The screen's size and density, noted once at start-up.
 */
public class DisplayUtil {
    public static float density;
    public static int densityDpi;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenWidthDp;
    public static int screenHeightDp;

    public static int convertPxToDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round; 100 px at density 3 gives 33.83, so 33.
        return (int) (px / scale + 0.5f);
    }
}
