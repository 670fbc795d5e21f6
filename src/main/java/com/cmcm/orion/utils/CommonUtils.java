/*
 * Network check for the ad SDK, answered by NetworkUtils.
 */
package com.cmcm.orion.utils;

import android.content.Context;

public class CommonUtils {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
