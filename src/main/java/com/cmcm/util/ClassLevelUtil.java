/*
 * Builds the growth-intro web page address by appending the given uid as the uid query parameter.
 */
package com.cmcm.util;

import com.cmcm.shorts.utils.ServerAddressUtils;

public class ClassLevelUtil {
    public static final String growthIntroUrl = ServerAddressUtils.WEB_BASE_URL + "/app/growth-intro/?";
    public static String buildGrowthIntroUrl(final String uid) {
        return growthIntroUrl + "uid=" + uid;

    }
}
