// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): the device id (Settings.Secure.ANDROID_ID).
package com.ijinshan.cloudconfig.util;

import android.content.Context;
import android.provider.Settings;

public class UtilsHelper {
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
