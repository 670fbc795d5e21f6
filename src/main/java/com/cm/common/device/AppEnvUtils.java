package com.cm.common.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

/**
 * What the app reports about the device it runs on.
 */
public class AppEnvUtils {

    private AppEnvUtils() {
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /** The Android id, or "" when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
