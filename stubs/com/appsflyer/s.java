// Stand-in for the AppsFlyer attribution SDK (com.appsflyer; the served 4.8.13 AAR cannot be used since the first
// commit imports its obfuscated internals, which javac refuses): the SDK's foreground tracker (obfuscated
// name s). a() makes the activity lifecycle callbacks (field a) that the app registers, b() the tracker whose
// field b holds the listener; the callbacks report nothing.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class s {
    private static final s INSTANCE = new s();

    public static Application.ActivityLifecycleCallbacks a;

    public AppsFlyerLib$5 b;

    public static void a() {
        if (a == null) {
            a = new Application.ActivityLifecycleCallbacks() {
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

    public static s b() {
        return INSTANCE;
    }
}
