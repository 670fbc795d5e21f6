package com.cmcm.orion.picks.impl;

import android.content.Context;

public class DisplayUtils {

    /** Pixels per dp on this screen. */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
