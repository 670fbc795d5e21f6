package com.lib.utils;

import java.io.Closeable;

/** Stream helpers. */
public class IoUtils {

    private IoUtils() {
    }

    /** Closes c, ignoring null and any error on closing. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
