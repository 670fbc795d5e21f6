/*
 * Shows the network-error toast at most once every 20 seconds, with the timing kept per instance;
 * getInstance hands out one shared instance.
 */
package com.cmcm.user;

import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

public class NetworkToastHelper {

    private long lastToastTime;

    private static NetworkToastHelper instance;

    public NetworkToastHelper() {
    }

    public static NetworkToastHelper getInstance() {
        synchronized (NetworkToastHelper.class) {
            if (instance == null) {
                synchronized (NetworkToastHelper.class) {
                    instance = new NetworkToastHelper();
                }
            }
            return instance;
        }

    }

    /**
     * 网络错误提示
     */
    public final void showNetworkErrorToast() {
        long now = System.currentTimeMillis();
        // lastToastTime starts at 0, so the first call shows the toast. A call 5 s after a shown
        // toast is skipped, while one 25 s after shows it and resets the time.
        if (now - this.lastToastTime >= 20000) {
            showToast(BloodEyeApplication.getInstance().getString(R.string.tips_network_error));
            this.lastToastTime = now;
        }
    }

    private static void showToast(String toastText) {
        Toast.makeText(BloodEyeApplication.getInstance(), toastText, Toast.LENGTH_LONG).show();
    }
}
