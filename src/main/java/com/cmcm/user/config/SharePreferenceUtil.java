package com.cmcm.user.config;

import android.content.SharedPreferences;

/**
 * Writes a preference editor's changes in the background.
 */
public class SharePreferenceUtil {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
