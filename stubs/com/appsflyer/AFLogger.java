// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's logger; it logs nothing.
package com.appsflyer;

public class AFLogger {
    public static void d(String message) {
    }

    public static void e(String message) {
    }

    /** Restarts the clock the log's time stamps count from (nothing is logged here). */
    public static void resetDeltaTime() {
    }
}
