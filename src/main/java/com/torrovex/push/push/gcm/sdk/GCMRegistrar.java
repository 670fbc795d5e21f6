package com.torrovex.push.push.gcm.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the push registration id this device got (stand-in of the push service's registrar).
 */
public class GCMRegistrar {

    private static final String PREFS = "gcm_registrar";
    private static final String KEY_REG_ID = "regId";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    public static boolean isRegistered(Context context) {
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    /** Forgets the id when it is the one stored. */
    public static void clearRegistrationId(Context context, String regId) {
        if (regId == null || regId.equals(getRegistrationId(context))) {
            prefs(context).edit().remove(KEY_REG_ID).apply();
        }
    }
}
