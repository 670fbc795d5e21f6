package com.cm.crash;

import android.content.Context;

import com.alterel.base.crash.BaseDependence;

/** Device facts for the crash reports. */
public class SystemUtils {

    private SystemUtils() {
    }

    public static String getAndroidId(Context context) {
        return BaseDependence.getAndroidId(context);
    }

    public static String getDeviceId(Context context) {
        return BaseDependence.getAndroidId(context);
    }

    /** The name of the home screen app; "" when it is the system chooser, null when unknown. */
    public static String getLauncherName(Context context) {
        return BaseDependence.getLauncherLabel(context);
    }
}
