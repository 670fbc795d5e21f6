package com.raldetix.mojif.bqlive.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldetix.mojif.bqlive.BQLive;

/**
 * The SDK's own settings (device id, token, report times), kept in shared preferences.
 */
public class Preferences {
    private static final String NAME = "bqlive_preferences";

    private static SharedPreferences prefs() {
        return BQLive.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** null when not set. */
    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** 0 when not set. */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** 0 when not set. */
    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
