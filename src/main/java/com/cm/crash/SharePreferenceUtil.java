/*
 * Writes SharedPreferences edits: the four apply-style names update memory at once and write to
 * disk in the background, while commitEditor writes on the calling thread and returns whether it
 * succeeded.
 */
package com.cm.crash;

import android.content.SharedPreferences;

/** Writes SharedPreferences edits: apply in the background, or commit at once. */
public class SharePreferenceUtil {

    private SharePreferenceUtil() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void saveEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean commitEditor(SharedPreferences.Editor editor) {
        // Blocks until the write finishes, unlike apply, so the result reflects the disk write.
        return editor.commit();
    }
}
