package com.cmcm.bodydance.utils;

import android.util.Log;

/**
 * Log lines of the body-tracking SDK helpers.
 */
public class STLogUtils {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
