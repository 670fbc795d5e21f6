/*
 * Maps a null or empty string to an empty string and returns any other string unchanged.
 */
package com.torrovex.push.notification;

import android.text.TextUtils;

public final class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    public static String orEmpty(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }
}
