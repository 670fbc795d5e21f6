/*
 * Small shared helpers: an API-level check that AsyncTask uses to pick its default executor,
 * lenient string-to-long parsing, a CRC32 of a string, and a cached lookup of the app's version
 * name.
 */
package com.cm.common.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.zip.CRC32;

public class BaseUtils {
    private static String versionName = null;
    private static int versionCode = -1;

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** A null or non-numeric string gives 0. */
    public static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long crc32(String message) {
        if (message == null) {
            return 0;
        }
        CRC32 crc32 = new CRC32();
        // Uses the platform default charset, so the same text can give a different checksum where
        // that charset differs.
        crc32.update(message.getBytes());
        return crc32.getValue();
    }

    public static String getVersionName(Context context) {
        // Cached after the first successful lookup, which also stores versionCode. A failed lookup
        // returns null and leaves the cache empty, so a later call tries again.
        if (versionName == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return versionName;
    }
}
