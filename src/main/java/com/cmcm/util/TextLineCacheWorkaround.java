package com.cmcm.util;

import java.lang.reflect.Field;

/**
 * android.text.TextLine keeps a few recycled instances in a static array, and those hold on to
 * the last text laid out, so a destroyed screen's spans (and through them its views) stay
 * reachable. Emptying that array when a screen goes lets them be collected.
 */
public class TextLineCacheWorkaround {

    private TextLineCacheWorkaround() {
    }

    public static void clear() {
        try {
            Field field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            field.setAccessible(true);
            Object cached = field.get(null);
            if (cached instanceof Object[]) {
                Object[] array = (Object[]) cached;
                synchronized (array) {
                    for (int i = 0; i < array.length; i++) {
                        array[i] = null;
                    }
                }
            }
        } catch (Throwable e) {
            // not there on this Android version: nothing to clear
        }
    }

    public static void clearCache() {
        clear();
    }

    public static void release() {
        clear();
    }
}
