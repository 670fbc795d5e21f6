package com.cmcm.util;

public class LogUtils {
    /**
     * The body is empty, so calling it has no effect.
     */
    public static void debug() {
    }

    /** Like debug(): a marker that logs nothing. */
    public static void log() {
    }

    public static void trace() {
    }
}
