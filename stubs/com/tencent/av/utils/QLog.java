// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the SDK's logger; colour-level logging is off.
package com.tencent.av.utils;

public class QLog {
    public static boolean isColorLevel() {
        return false;
    }

    public static void d(String tag, int level, String msg) {
    }

    public static void e(String tag, int level, String msg, Throwable t) {
    }
}
