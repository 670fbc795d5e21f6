package com.torrovex.cmvideo.chat.util;

/*
 * Log工具类
 */
public class CRLog {
    /**
     * Empty body; calling it has no effect.
     */
    public static void print() {}

    private static final CRLog instance = new CRLog();

    public static CRLog getInstance() {
        return instance;
    }

    /**
     * Empty body, like print.
     */
    public static void log() {}

    /**
     * Empty body, like print.
     */
    public static void trace() {}
}
