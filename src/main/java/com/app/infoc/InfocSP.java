/*
 * Wraps one private preferences file as a process-wide singleton that holds the channel ids and a
 * first-run marker. Construction reads the marker into firstInstall and then sets it, so only the
 * first construction ever made on a device reports a first install. Every write uses commit, which
 * writes synchronously before returning.
 */
package com.app.infoc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class InfocSP {
    private static InfocSP instance;

    private SharedPreferences preferences;
    public boolean firstInstall = false;
    /**
     * Returned by getChannelId while no channel id is stored, and ChannelUtils treats it as "not
     * yet set".
     */
    public final static int DEFAULT_CHANNEL = 200001;

    public final static String KEY_CHANNEL_ID = "infoc_channel_id", KEY_UNSECONDARY_CHANNEL_ID = "infoc_channel_id2";
    private final static String KEY_INSTALL_RUN = "infoc_first_install_run";
    private final static String SHARED_PREFERENCE_BASE_NAME = "infoc";

    /**
     * The first caller's context creates the instance, and later contexts are ignored. Only its
     * application context is kept.
     */
    public static synchronized InfocSP getInstance(Context context) {
        InfocSP infocSP;
        synchronized (InfocSP.class) {
            if (instance == null) {
                instance = new InfocSP(context);
            }
            infocSP = instance;
        }
        return infocSP;
    }

    private InfocSP(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCE_BASE_NAME, Context.MODE_PRIVATE);
        // True only when the marker is missing or 0, which happens on the first construction after
        // install or after the data is cleared.
        this.firstInstall = getInt(KEY_INSTALL_RUN, 0) == 0;
        // Set right after reading, so later constructions in later launches report false.
        putInt2(KEY_INSTALL_RUN, 1);
    }

    final String getString(String key) {
        return this.preferences.getString(key, null);
    }

    final int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    final long getLong(String key) {
        return this.preferences.getLong(key, 0);
    }

    private void putString2(String key, String value) {
        this.preferences.edit().putString(key, value).commit();
    }

    final void putInt2(String key, int value) {
        this.preferences.edit().putInt(key, value).commit();
    }

    final void putLong2(String key, long value) {
        this.preferences.edit().putLong(key, value).commit();
    }

    public final String getChannel2() {
        return getString(KEY_UNSECONDARY_CHANNEL_ID);
    }

    public final int getChannelId() {
        return getInt(KEY_CHANNEL_ID, DEFAULT_CHANNEL);
    }

    public final void saveChannelId2(String channelId) {
        // Writes only when the key is unset or empty, so a stored secondary id is never replaced.
        if (TextUtils.isEmpty(getString(KEY_UNSECONDARY_CHANNEL_ID))) {
            putString2(KEY_UNSECONDARY_CHANNEL_ID, channelId);
        }
    }
}
