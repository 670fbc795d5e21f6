/*
 * Answers questions about the device's active network through ConnectivityManager: is one
 * available or connected, is it Wi-Fi or mobile, and which DNS servers does it use. The three
 * checks that take a context share activeInfo, which turns a null context, a missing service or a
 * thrown exception into null, so each check reads false or -1. The DNS methods use the application
 * context instead, and getDnsIp cuts its answer from getDnsInfo's joined string.
 */
package com.cmcm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.cmcm.BloodEyeApplication;

import java.net.InetAddress;
import java.util.List;

/**
 * Network state. getNetworkType answers 0 for mobile data, 1 for Wi-Fi and -1 for none, as
 * com.cm.common.http.KNetUtils does.
 */
public class NetworkUtil {

    private NetworkUtil() {}

    private static NetworkInfo activeInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        // A failing query is treated the same as having no network.
        try {
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        // Connecting but not yet connected counts as no network, so this returns -1 even when
        // isNetworkAvailable is true.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type other than Wi-Fi, such as ethernet, is reported as 0 as well.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /** The DNS servers of the active network, comma separated; "" if unknown. */
    public static String getDnsInfo() {
        Context context = BloodEyeApplication.getContext();
        if (context == null) {
            return "";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }
        try {
            Network network = cm.getActiveNetwork();
            // No active network, or a network without link properties, gives "" rather than an
            // error.
            LinkProperties props = network == null ? null : cm.getLinkProperties(network);
            if (props == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            List<InetAddress> servers = props.getDnsServers();
            for (InetAddress address : servers) {
                // The comma goes before every address but the first, so two servers give "a,b"
                // with no trailing comma.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(address.getHostAddress());
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The first DNS server of the active network; "" if unknown. */
    public static String getDnsIp() {
        String info = getDnsInfo();
        int comma = info.indexOf(',');
        return comma < 0 ? info : info.substring(0, comma);
    }
}
