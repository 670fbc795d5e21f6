/*
 * Connectivity checks that read system services through the application context held by
 * ApplicationDelegate. Each check treats a missing context as having no connection. Availability
 * looks at the active network, a wifi connection needs the radio on and an assigned address, and
 * getNetworkType checks mobile before wifi.
 */
package com.cm.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cm.common.runtime.ApplicationDelegate;

public class KNetUtils {
    public static boolean isNetworkAvailable() {
        Context context = ApplicationDelegate.getApplication();
        if (context == null) {
            return false;
        }
        // "connectivity" is the name of the connectivity system service.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (cm == null) {
            return false;
        }
        try {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A null active network means no connection at all.
            if (ni == null || !ni.isAvailable()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiConnected() {
        Context context = ApplicationDelegate.getApplication();
        if (context == null) {
            return false;
        }
        WifiManager wm = (WifiManager) context.getSystemService("wifi");
        try {
            WifiInfo info = wm.getConnectionInfo();
            int ip = 0;
            if (info != null) {
                ip = info.getIpAddress();
            }
            // An address of 0, which is also the value kept when info is null, counts as not
            // connected even while wifi is switched on.
            if (!wm.isWifiEnabled() || ip == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 0 = mobile, 1 = wifi, -1 = none or unknown
    public static int getNetworkType() {
        Context context = ApplicationDelegate.getApplication();
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm != null) {
                NetworkInfo networkInfo = null;
                try {
                    // Type 0 is the mobile network. It is checked first, so a device with both
                    // mobile and wifi up reports 0, and a mobile link that is still connecting
                    // already counts.
                    networkInfo = cm.getNetworkInfo(0);
                } catch (Exception e) {
                }
                if (networkInfo != null) {
                    NetworkInfo.State gprs = networkInfo.getState();
                    if (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING) {
                        return 0;
                    }
                }
                networkInfo = null;
                try {
                    // Type 1 is wifi; here too, a connecting state counts as connected.
                    networkInfo = cm.getNetworkInfo(1);
                } catch (SecurityException e2) {
                }
                if (networkInfo != null) {
                    NetworkInfo.State wifi = networkInfo.getState();
                    if (wifi == NetworkInfo.State.CONNECTED) {
                        return 1;
                    }
                    if (wifi == NetworkInfo.State.CONNECTING) {
                        return 1;
                    }
                }
            }
        }
        return -1;
    }
}
