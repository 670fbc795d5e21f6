/*
 * Gives null-tolerant helpers for checking connectivity and closing streams. Both network queries
 * go through activeNetwork, which returns null for a null context or a missing
 * ConnectivityManager. In that case they report no network instead of throwing.
 */
package com.cmcm.dmc.sdk.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils2 {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The active network must also be connected; one that is still connecting counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /** The active network's type name ("WIFI", "MOBILE"...), or "" with none. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException from close is swallowed; any other exception still propagates to
            // the caller.
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
