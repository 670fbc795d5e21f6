/*
 * Static helpers that read device and connectivity state through Android system services, each
 * returning false or null for a null context.
 */
package com.cm.kinfoc;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class KInfocCommon {
    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
        }
        // Wi-Fi counts as connected only when it is enabled and has a nonzero IP address; a failed
        // connection query counts as no address.
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ipAddress != 0;
    }

    public static String getAppVersion(Context context, Class<?> cls) {
        String versionCode = null;
        if (!(context == null || cls == null)) {
            ComponentName componentName = new ComponentName(context, cls);
            try {
                // Returns the package's versionCode as text, or null when either argument is null
                // or the lookup fails.
                versionCode = Integer.toString(context.getPackageManager().getPackageInfo(componentName.getPackageName(), 0).versionCode);
            } catch (Exception e) {
            }
        }
        return versionCode;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        } catch (SecurityException e) {
        }
        return connected;
    }

    public static String getMcc(Context context) {
        String mcc = null;
        if (context == null) {
            return null;
        }
        String simOperator = ((TelephonyManager) context.getSystemService("phone")).getSimOperator();
        // The mobile country code is the first three characters of the SIM operator string; a null
        // or shorter value gives null.
        if (simOperator != null && simOperator.length() >= 3) {
            mcc = new StringBuilder().append(simOperator, 0, 3).toString();
        }
        return mcc;
    }

}
