package com.cm.crash;

import java.io.Closeable;

/** Stream helpers. */
public class IOUtils {

    private IOUtils() {
    }

    /** Closes c, ignoring null and any error on closing. */
    public static void closeQuietly(Closeable c) {
        com.lib.utils.IoUtils.closeQuietly(c);
    }
}
