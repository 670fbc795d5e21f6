// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's dev-key holder (obfuscated name
// h$5).
package com.appsflyer;

public class h$5 {
    private static String devKey;

    public static void a(String key) {
        devKey = key;
    }
}
