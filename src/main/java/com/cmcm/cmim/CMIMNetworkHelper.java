package com.cmcm.cmim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.cmcm.BloodEyeApplication;

/**
 * The device's active network as the IM code reads it. type: 0 none, 1 Wi-Fi, 2..1999 mobile
 * (2 + the radio's network type), 2000 + the connectivity type for any other link.
 */
public final class CMIMNetworkHelper {

    public static class CMIMNetworkInfo {
        public int type;
        /** Wi-Fi signal level 0..4 (with details). */
        public int signal;
        /** Connect timeout in ms that suits a mobile link (with details). */
        public int timeout;
        boolean available;
        boolean connected;

        public final boolean isAvailable() {
            return available;
        }

        public final boolean isUsable() {
            return available && connected;
        }
    }

    public static CMIMNetworkInfo getNetworkInfo() {
        return getNetworkInfo(false);
    }

    /**
     * The active network; null when there is none or it can't be read. With details, the Wi-Fi
     * signal level or the mobile link's timeout is filled in too.
     */
    public static CMIMNetworkInfo getNetworkInfo(boolean details) {
        Context context = BloodEyeApplication.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
            if (active == null) {
                return null;
            }
            CMIMNetworkInfo info = new CMIMNetworkInfo();
            info.available = active.isAvailable();
            info.connected = active.isConnected();
            if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                info.type = 1;
                if (details) {
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
                    if (wifiInfo != null) {
                        info.signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                    }
                }
            } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                info.type = 2 + active.getSubtype();
                if (details) {
                    info.timeout = mobileTimeout(active.getSubtype());
                }
            } else {
                info.type = 2000 + active.getType();
            }
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int mobileTimeout(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 15000;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 5000;
            default:
                return 10000;
        }
    }
}
