/*
 * Supplies danmaku speed and spacing from remote config through a lazily created singleton guarded
 * by a lock, and substitutes fixed defaults when a remote value falls out of range.
 */
package com.torrovex.cmvideo.chat;

import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;

public class DanmakuDefaultConfig implements DanmakuManager.IDanmakuConfig {

    private static final Object lock = new Object();
    private static DanmakuDefaultConfig instance;

    public static DanmakuDefaultConfig getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DanmakuDefaultConfig();
            }
            return instance;
        }
    }

    @Override
    public double getSpeed() {
        double speed = RemoteConfig.getDanmuSpeed();
        // Values below 0.01 or above 5, such as 0, fall back to 0.2.
        if (speed < 0.01 || speed > 5) {
            return 0.2;
        }
        return speed;
    }

    @Override
    public double getOffsetRatio() {
        double offset = RemoteConfig.getDanmuSpace();
        // Negative values or values above 5 fall back to 0.5; 0 itself is accepted.
        if (offset < 0 || offset > 5) {
            return 0.5;
        }

        return offset;
    }
}
