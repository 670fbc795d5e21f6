/*
 * Device helpers: the build model and fingerprint in lower case, captured at class load;
 * manufacturer and API-level checks; density-based dp-to-pixel conversion; and launching the
 * system installer for an APK file.
 */
package com.cm.common.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.cm.common.io.FileUtils;

import java.io.File;

public class DeviceUtils {
    public static String model = Build.MODEL.toLowerCase();
    public static String fingerprint = Build.FINGERPRINT.toLowerCase();

    /**
     * Plain API level numbers; of these, this class reads only lollipopMr1 (22).
     */
    static final class ApiLevel {
        static int froyo = 8;
        static int gingerbread = 9;
        static int honeycomb = 11;
        static int honeycombMr1 = 12;
        static int iceCreamSandwich = 14;
        static int jellyBean = 16;
        static int jellyBeanMr1 = 17;
        static int lollipopMr1 = 22;
    }

    public static boolean isHtc() {
        if (TextUtils.isEmpty("htc")) {
            return false;
        }
        if (TextUtils.isEmpty(Build.MANUFACTURER)) {
            return false;
        }
        return Build.MANUFACTURER.equalsIgnoreCase("htc");
    }

    public static int dipToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.0 and 10.3 dp give
        // 20.6 + 0.5 = 21.1, so 21.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static boolean isLollipopMr1() {
        return Build.VERSION.SDK_INT == ApiLevel.lollipopMr1;
    }

    /**
     * Does nothing when the file is missing. From Android N the APK is passed as a FileProvider
     * content URI with a read grant; older releases pass a file URI and start the installer in a
     * new task.
     */
    public static void installApk(Context context, String apkPath) {
        boolean exist = FileUtils.exists(apkPath);
        if (exist) {
            File file = new File(apkPath);
            Intent installIntent = new Intent();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setAction("android.intent.action.INSTALL_PACKAGE");
                // The authority must match a FileProvider the app declares, and the file must lie
                // under a path that provider exposes, or getUriForFile throws.
                uri = FileProvider.getUriForFile(context, "com.cmcm.shorts.fileprovider", file);
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setAction("android.intent.action.VIEW");
            }
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(installIntent);
        }
    }
}
