// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the GL version of the device (from its
// configuration info; 1 when there is none).
package com.tencent.av.opengl.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class Utils {
    public static int getGLVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        if (info == null || info.reqGlEsVersion == 0) {
            return 1;
        }
        return info.reqGlEsVersion >= 0x20000 ? 2 : 1;
    }
}
