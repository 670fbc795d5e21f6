// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's settings. a() is the shrunk
// getInstance(), a(key, value) / a(key) set and get a value, b(context) loads the saved ones (none are saved).
package com.appsflyer;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();
    private final Map<String, String> values = new HashMap<>();

    public static AppsFlyerProperties a() {
        return INSTANCE;
    }

    public synchronized void a(String key, String value) {
        values.put(key, value);
    }

    public synchronized String a(String key) {
        return values.get(key);
    }

    public void b(Context context) {
    }
}
