/*
 * Single-instance enum holding mutable crash-handler settings, most starting at null or -1 until
 * assigned.
 */
package com.alterel.base.crash;

public enum CrashHandlerSDK {

    INSTANCE;

    String appVersion = null;
    int versionCode = -1;
    String channel = null;

    boolean debugEnabled = false;
    String userId = "";
    boolean uploadEnabled = true;

    String logSubDir = null;
    String loggerName = null;
    String reportUrl = null;

    int maxLogCount = -1;

}
