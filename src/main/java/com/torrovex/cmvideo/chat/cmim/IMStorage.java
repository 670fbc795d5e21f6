/*
 * Persists IM client values as key-value pairs in a private SharedPreferences file named
 * "IMStorage", through one lazily created shared instance that implements IMClient.IStorage.
 */
package com.torrovex.cmvideo.chat.cmim;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmim.logic.IMClient;
import com.cmcm.user.config.SharePreferenceUtil;

public class IMStorage implements IMClient.IStorage {
    private static IMStorage instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Resolved when the instance is constructed, so BloodEyeApplication.getInstance() must already
     * return the application object by the first getInstance call.
     */
    public SharedPreferences preferences = BloodEyeApplication.getInstance().getSharedPreferences("IMStorage", Context.MODE_PRIVATE);
    public static IMStorage getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new IMStorage();
            }
            return instance;
        }
    }
    public final void putLong(final String key, final long value) {
        SharePreferenceUtil.apply(this.preferences.edit().putLong(key, value));
    }

    public final void putBoolean(final String key, final boolean value) {
        SharePreferenceUtil.apply(this.preferences.edit().putBoolean(key, value));
    }

    /**
     * Returns 0 for a key that was never stored.
     */
    public final long getLong(final String key) {
        return this.preferences.getLong(key, 0);
    }
}
