/*
 * Logger base whose static log methods take no arguments and do nothing.
 */
package com.cmcm.cmim;

/**
 * 日志接口
 */
public abstract class CMIMLoggerInterface {
    public static void logDebug() {
    }

    public static void logInfo() {
    }

    public static void logError() {
    }

    private static CMIMLoggerInterface instance = new CMIMLoggerInterface() {};
}
