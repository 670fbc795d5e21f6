/*
 * Initializes the Orion ad SDK for the given context, using this class's app id and an init config
 * built from that context.
 */
package com.cmcm.pullnew.util;

import android.content.Context;

import com.cmcm.orion.adsdk.OrionSdk;

public class LieHuAdInitUtil {

    private static String appId = "YOUR_ORION_APP_ID";

    public static void init(Context context) {
        OrionSdk.initialize(context, appId, "", false,
                OrionSdk.buildInitConfig(context, true));
    }
}
