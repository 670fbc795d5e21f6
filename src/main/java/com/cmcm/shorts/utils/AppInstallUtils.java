/*
 * Reports whether a package is installed by asking the package manager of the application context
 * for its info. A null context, a null name or an unknown package gives false.
 */
package com.cmcm.shorts.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cmcm.BloodEyeApplication;

/** Whether another app is on the device. */
public class AppInstallUtils {

    private AppInstallUtils() {
    }

    public static boolean isAppInstalled(String packageName) {
        Context context = BloodEyeApplication.getContext();
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
