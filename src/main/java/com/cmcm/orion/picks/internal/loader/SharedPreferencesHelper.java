/*
 * Opens the named preferences file once, private to the app, and hands out the file or a new
 * editor for it.
 */
package com.cmcm.orion.picks.internal.loader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file of the ad SDK, with its editor.
 */
public class SharedPreferencesHelper {

    private final SharedPreferences preferences;

    public SharedPreferencesHelper(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    /**
     * apply commits to memory at once and writes to disk in the background, reporting no failure.
     */
    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
