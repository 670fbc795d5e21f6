package com.torrovex.push.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrovex.push.push.gcm.sdk.GCMRegistrar;

/**
 * The push settings kept on the device: the topics last reported to the push server (channel,
 * version, language, country...), the push token and the user it was reported for.
 */
public class PushConfigManager {

    private static final String PREFS = "push_config";
    private static PushConfigManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PushConfigManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PushConfigManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new PushConfigManager(context);
        }
        return instance;
    }

    /** The device language, which the push server takes as it is. */
    public static String getSupportedLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** The push token this device holds. */
    public String getGcmId() {
        return GCMRegistrar.getRegistrationId(context);
    }

    public String getUserId() {
        return prefs.getString("user_id", "");
    }
}
