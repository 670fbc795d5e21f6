/*
 * Reads the remote CMIM switches and holds a timer task that brings IMWrapper's connection in line
 * with them, refreshing its switches and connecting or disconnecting the client as needed.
 */
package com.torrovex.cmvideo.chat.cmim;

import android.text.TextUtils;

import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;

import java.util.TimerTask;

public class IMSwitchMonitor {

    public static boolean isCloudEnabled() {
        return RemoteConfig.isCmimSwitchOn();
    }

    public static boolean isCloudKeyEnabled(String key) {
        // A null or empty key is treated as off without asking the remote config.
        return !TextUtils.isEmpty(key) && RemoteConfig.isSwitchOn(key);
    }


    private static final Object lock = new Object();

    private boolean switchOn = false;

    private TimerTask monitorTask = new TimerTask() {
        @Override
        public final void run() {
            // Acts only when the cloud flag and the wrapper's running flag differ; otherwise it
            // just refreshes the switches.
            if (isCloudEnabled() != IMWrapper.getInstance().running) {
                IMWrapper wrapper = IMWrapper.getInstance();
                if (true != wrapper.running) {
                    wrapper.refreshSwitches();

                    // After the refresh, a stopped wrapper with a started client is disconnected,
                    // and a running wrapper with an idle client is connected.
                    if (!wrapper.running && wrapper.client.mStarted) {
                        wrapper.disconnect(new Exception("Cloud switch changed."));
                        return;
                    }
                    if (wrapper.running && !wrapper.client.mStarted) {
                        wrapper.connect();
                        return;
                    }
                }
            } else {
                IMWrapper.getInstance().refreshSwitches();
            }

        }
    };

}
