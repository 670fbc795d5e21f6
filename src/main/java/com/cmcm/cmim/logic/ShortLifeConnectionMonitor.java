/*
 * Counts how many connections in a row broke within 30 seconds of connecting. onInfo is fed
 * connect and break events, stamps each with the monotonic SystemClock.elapsedRealtime clock, and
 * updates the streak under stateLock. getShortLifeCount reads the streak and clears it once the
 * current connection has outlived the window. The single shared instance is created lazily under a
 * separate lock.
 */
package com.cmcm.cmim.logic;

import android.os.SystemClock;

public class ShortLifeConnectionMonitor implements IIMInfoListener {
    /**
     * The window in milliseconds, compared against elapsedRealtime differences.
     */
    private static final long SHORT_LIFE_TIME = 30000L;
    private static ShortLifeConnectionMonitor instance;
    private static final Object instanceLock = new Object();
    private final Object stateLock = new Object();
    private int shortLifeCount;
    private long lastConnectTime;
    private long lastBreakTime;

    public static ShortLifeConnectionMonitor getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ShortLifeConnectionMonitor();
            }
            return instance;
        }
    }

    @Override
    public final void onInfo(Info info, long code, long roomId, String uid, String domain, Object arg0, 
                        Object arg1, Object arg2) {
        if (info == null) {
            return;
        }
        long nowTime = SystemClock.elapsedRealtime();
        switch (info) {
            case CONNECT_SUCC: {
                synchronized (stateLock) {
                    lastConnectTime = nowTime;
                }
                break;
            }
            case CONNECT_BREAK: {
                synchronized (stateLock) {
                    lastBreakTime = nowTime;
                    // A break 15000 ms after its connect is below 30000, so the count goes up; a
                    // break 45000 ms after resets it to 0. Before any connect, lastConnectTime is
                    // 0, so time since boot is measured.
                    if (nowTime - lastConnectTime < SHORT_LIFE_TIME) {
                        shortLifeCount++;
                    } else {
                        shortLifeCount = 0;
                    }
                }
                break;
            }
        }
    }

    public final int getShortLifeCount() {
        long nowTime = SystemClock.elapsedRealtime();
        synchronized (stateLock) {
            // A break time older than the connect time means the link is still up; if it has been
            // up 30000 ms or more, the streak is stale and is cleared on read.
            if (lastConnectTime > 0
                    && lastBreakTime < lastConnectTime
                    && nowTime - lastConnectTime >= SHORT_LIFE_TIME) {
                shortLifeCount = 0;
            }
            return shortLifeCount;
        }
    }
}
