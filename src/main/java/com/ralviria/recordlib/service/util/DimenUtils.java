package com.ralviria.recordlib.service.util;

import android.content.Context;

/**
 * Screen sizes for the recorder's overlays (watermarks, stickers).
 */
public class DimenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
