/*
 * Reports whether the Google Play services package is present with the system flag; a missing
 * package gives false.
 */
package com.cmcm.dmc.sdk.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils2 {

    /** Whether Google Play services is installed as a system app. */
    public static boolean isGmsPreinstalled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            // An updated system app keeps FLAG_SYSTEM, so an updated preinstalled copy still
            // counts.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
