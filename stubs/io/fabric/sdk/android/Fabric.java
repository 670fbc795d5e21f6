// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry; the first commit calls it both by real
// and by shrunk member names): the kit registry. with keeps the kits,
// isInitialized() tells whether it was set up, b() (shrunk) is called after a failed start (it does nothing).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Object> kits = new HashMap<>();
    private static boolean initialized;

    public static synchronized void with(Context context, Object... kitList) {
        for (Object kit : kitList) {
            kits.put(kit.getClass(), kit);
        }
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void b() {
    }

    public static synchronized <T> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
