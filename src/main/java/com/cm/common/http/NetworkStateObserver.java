/*
 * A broadcast receiver that logs each connectivity change along with the current active network. A
 * static check reports whether that network is wifi-like. The static listener list is guarded by a
 * shared lock object, and onReceive walks the list while holding that lock.
 */
package com.cm.common.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cm.common.util.KLog;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateObserver extends BroadcastReceiver {
    /**
     * An empty array that serves only as the monitor guarding listeners.
     */
    private static Integer[] lock = new Integer[0];
    private static List<NetworkStateListener> listeners = new ArrayList();
    private static NetworkStateObserver instance;

    public interface NetworkStateListener {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KLog.debug("NetworkStateObserver", "Network status changed.");
        KLog.debug("NetworkStateObserver", "networkInfo:" + getNetworkInfo(context));
        synchronized (lock) {
            for (NetworkStateListener listener : listeners) {
            }
        }
    }

    /**
     * A null context gives null, and so does a device with no active network.
     */
    private static NetworkInfo getNetworkInfo(Context c) {
        if (c == null) {
            return null;
        }
        return ((ConnectivityManager) c.getSystemService("connectivity")).getActiveNetworkInfo();
    }

    // True for wifi, bluetooth and ethernet connections
    public static boolean isWifiOrEthernet(Context c) {
        NetworkInfo info = getNetworkInfo(c);
        if (info == null) {
            return false;
        }
        switch (info.getType()) {
            case 1:
            case 7:
            case 9:
                return true;
            default:
                return false;
        }
    }
}
