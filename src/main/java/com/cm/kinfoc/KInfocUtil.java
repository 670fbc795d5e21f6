package com.cm.kinfoc;

import android.content.Context;

import com.cm.crash.Md5Util;

import java.io.File;

/** Helpers of the report client. */
public class KInfocUtil {

    public static boolean debug = false;

    private KInfocUtil() {
    }

    /** Reports are sent only from a process with a context. */
    public static boolean isInfocAllowed(Context context) {
        return context != null;
    }

    /** One batch file per product and set of common columns (they change with the version). */
    public static String getBatchFilePath(String commonParams, int productId, String dataDir) {
        return new File(dataDir, "batch_" + productId + "_" + Md5Util.stringMd5(commonParams) + ".dat").getAbsolutePath();
    }
}
