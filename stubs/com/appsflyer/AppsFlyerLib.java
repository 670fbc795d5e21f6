// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the tracker. Nothing is sent anywhere: events
// are dropped, as a tracker that was never given a working dev key does. trackEventInternal(...) is the foreground
// report, foregroundListener the lifecycle listener, timeEnteredForeground the time the app last came to the
// foreground.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public AppsFlyerLib$5 foregroundListener;
    public long timeEnteredForeground;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public void trackEventInternal(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
