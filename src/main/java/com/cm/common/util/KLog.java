/*
 * Writes debug messages to the Android log under a prefixed tag.
 */
package com.cm.common.util;

import android.util.Log;

public class KLog {
    private static int level = Log.VERBOSE;
    private static boolean enabled = false;
    private static boolean tracing = false;

    public static int debug(String tag, String msg) {
        int result = 0;
        // level starts at VERBOSE, which is below DEBUG, so messages are logged; otherwise 0 is
        // returned.
        if (level <= Log.DEBUG) {
            if (msg == null) msg = "";
            result = Log.d("NEWS_SDK: " + tag, msg);
        }

        return result;
    }
}
