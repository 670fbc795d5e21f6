/*
 * Caches the active network's kind in static flags. The first query triggers updateNetwork through
 * ensureChecked. Later queries return the cached flags until updateNetwork is called again.
 */
package com.ralviria.recordlib.service.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cm.common.runtime.ApplicationDelegate;

/**
 * The kind of network the device is on, read again by updateNetwork().
 */
public class NetworkMonitor {
    /**
     * Written only by updateNetwork; volatile so reads on other threads see its latest values.
     */
    private static volatile boolean sWifi;
    private static volatile boolean sMobile;
    private static volatile boolean sFastMobile;
    private static volatile boolean sChecked;

    public static void updateNetwork() {
        Context context = ApplicationDelegate.getContext();
        boolean wifi = false;
        boolean mobile = false;
        boolean fast = false;
        // Without a context, every flag stays false, but the state is still marked checked, so no
        // later query retries by itself.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifi = true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobile = true;
                    fast = isFastSubtype(info.getSubtype());
                }
            }
        }
        sWifi = wifi;
        sMobile = mobile;
        sFastMobile = fast;
        sChecked = true;
    }

    /** 3G and faster. */
    private static boolean isFastSubtype(int subtype) {
        // Only the listed 2G subtypes and UNKNOWN count as slow; any other subtype, including ones
        // added later, counts as fast.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * There is no lock here, so two first calls on different threads may both read the network.
     */
    private static void ensureChecked() {
        if (!sChecked) {
            updateNetwork();
        }
    }

    public static boolean wifiNetwork() {
        ensureChecked();
        return sWifi;
    }

    public static boolean mobileNetwork() {
        ensureChecked();
        return sMobile;
    }

    /** On a mobile network of 3G or faster. */
    public static boolean isFastNetDataNetWork() {
        ensureChecked();
        // Fast only counts on mobile; on wifi this is false.
        return sMobile && sFastMobile;
    }
}
