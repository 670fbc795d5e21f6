package com.cm.crash;

import android.content.Context;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.File;

/** Where the app lives and how it names itself in the crash files. */
public class Env {

    private Env() {
    }

    /** The app's private files folder. */
    public static File getBaseDir() {
        return ApplicationDelegate.getApplication().getFilesDir();
    }

    /** The version code of the app. */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** "<version code>_<android id>": tells the uploads of one install apart. */
    public static String getClientTag(Context context) {
        return getVersion(context) + "_" + SystemUtils.getAndroidId(context);
    }

    /** The APK the app runs from. */
    public static String getModuleFileName(Context context) {
        return context.getApplicationInfo().sourceDir;
    }
}
