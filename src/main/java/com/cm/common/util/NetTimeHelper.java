/*
 * Keeps a network-time offset measured against the device's elapsed-realtime clock. start creates
 * a background HandlerThread that runs syncTask, which queries the NTP hosts in order until one
 * answers, stores the offset and reschedules itself. currentTimeMillis and convert add that offset
 * to a realtime reading and return -1 until the first sync succeeds. stop cancels the task and
 * ends the thread, but the offset stays for later calls.
 */
package com.cm.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;

public class NetTimeHelper {
    private NetTimeHelper() {
    }

    private Handler handler;
    private HandlerThread thread;
    private boolean started;
    private long interval;
    /**
     * volatile because it is written on the sync thread and read by callers on any thread.
     */
    private volatile long offset = -1;
    private volatile boolean synced = false;
    private static NetTimeHelper instance;
    private static final Object lock;
    private static ArrayList<String> ntpServers = new ArrayList<String>();

    /**
     * time must be a SystemClock.elapsedRealtime() value, the same base the offset was measured
     * against.
     */
    private long applyOffset(final long time) {
        if (synced) {
            return time + offset;
        } else {
            return -1;
        }
    }

    private static NetTimeHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetTimeHelper();
            }
            return instance;
        }
    }

    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copy of this task so the repost below does not leave two queued.
            handler.removeCallbacks(this);
            SntpClient client = new SntpClient();
            boolean updated = false;
            for (String ntpHost : ntpServers) {
                if ((updated = client.requestTime(ntpHost))) {
                    break;
                }
            }

            long interval;
            if (updated) {
                StringBuilder sb = new StringBuilder();
                sb.append("ntpTime:").append(client.ntpTime).append(", ntpTimeRef:").append(client.ntpTimeRef);

                // ntpTimeRef is the realtime reading taken when the reply arrived, so realtime +
                // offset gives the current network time.
                offset = client.ntpTime - client.ntpTimeRef;
                synced = true;
                NetTimeHelper.this.interval = 500;
                // After a success the next sync runs in five minutes and the retry delay resets to
                // 500 ms.
                interval = 300000;
            } else {
                // On failure the task waits the current delay, then grows it by 500 ms up to 30
                // seconds: 500, 1000, 1500, and so on up to 30000.
                interval = NetTimeHelper.this.interval;
                NetTimeHelper.this.interval = Math.min(30000, 500 + NetTimeHelper.this.interval);
            }
            if (interval > 0) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public static void start() {
        NetTimeHelper netTimeHelper = NetTimeHelper.getInstance();
        if (!netTimeHelper.started) {
            netTimeHelper.interval = 500;
            netTimeHelper.thread = new HandlerThread("NetTimeHelper.updateThread");
            netTimeHelper.thread.start();
            netTimeHelper.started = true;
            netTimeHelper.handler = new Handler(netTimeHelper.thread.getLooper());
            // The first sync is posted 10 ms after the thread starts.
            netTimeHelper.handler.postDelayed(netTimeHelper.syncTask, 10);
        }
    }

    public static void stop() {
        NetTimeHelper netTimeHelper = NetTimeHelper.getInstance();
        if (netTimeHelper.started && netTimeHelper.thread != null) {
            netTimeHelper.handler.removeCallbacks(netTimeHelper.syncTask);
            netTimeHelper.thread.quitSafely();
            netTimeHelper.started = false;
        }
    }

    public static long currentTimeMillis() {
        return NetTimeHelper.getInstance().applyOffset(SystemClock.elapsedRealtime());
    }

    public static long convert(final long timeRef) {
        return NetTimeHelper.getInstance().applyOffset(timeRef);
    }

    static {
        ntpServers.add("pool.ntp.org");
        ntpServers.add("north-america.pool.ntp.org");
        ntpServers.add("europe.pool.ntp.org");
        lock = new Object();
    }
}
