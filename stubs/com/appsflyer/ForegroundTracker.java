// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's foreground tracker (obfuscated
// name s). createLifecycleCallbacks() makes the activity lifecycle callbacks (lifecycleCallbacks) that the app
// registers, getInstance() the tracker whose field listener holds the listener; the callbacks report nothing.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundTracker {
    private static final ForegroundTracker INSTANCE = new ForegroundTracker();

    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public AppsFlyerLib$5 listener;

    public static void createLifecycleCallbacks() {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            };
        }
    }

    public static ForegroundTracker getInstance() {
        return INSTANCE;
    }
}
