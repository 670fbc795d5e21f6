/*
 * Keeps per-host values, each with an expiry time, in a process-wide singleton and uses the
 * measured speed to pick the highest video quality a host can sustain. start launches a background
 * handler thread that runs every 10 seconds. Each run drops expired entries and wipes the table
 * when the network identity changes, and stop ends that thread and clears the table. hostInfoMap
 * is guarded by rwLock: getHostValue reads under the read lock, while expiry and clearing take the
 * write lock. Per-level speed thresholds live in static tables shared by all callers.
 */
package com.cmcm.kewlplayer.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoQualityManager {
    public enum HostInfoKey {
        Speed,
        Block
    };
    public Context context;
    /**
     * Keys come from buildHostKey, so one host has a separate entry for each HostInfoKey.
     */
    public HashMap<String, HostInfoValue> hostInfoMap = new HashMap<String, HostInfoValue>();
    /**
     * Holds the network key last seen by start or the update task. A differing fresh key signals a
     * network switch.
     */
    private String currentNetworkKey = "";
    public ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    public boolean started = false;

    private HandlerThread updateThread;
    private Handler updateHandler;
    // Drops expired host infos and clears all of them when the network changes.
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            rwLock.writeLock().lock();
            // Expired keys are gathered first and removed after the loop, since removing from the
            // map while iterating its keySet would throw ConcurrentModificationException.
            HashSet<String> expire = new HashSet();
            long v = SystemClock.elapsedRealtime();
            for (String key: hostInfoMap.keySet()) {
                HostInfoValue value = hostInfoMap.get(key);
                // expireTime is compared with elapsedRealtime, so it is a boot-relative
                // millisecond time that wall-clock changes do not affect.
                if (value.expireTime <= v) {
                    expire.add(key);
                }
            }

            for (String key: expire) {
                hostInfoMap.remove(key);
            }
            rwLock.writeLock().unlock();

            if (VideoQualityManager.this.context != null) {
                String newNetworkKey = getNetworkKey(VideoQualityManager.this.context);
                // An empty key (no connected network) counts as a network too, so going offline or
                // coming back also clears the table while started.
                if (!newNetworkKey.equals(currentNetworkKey)) {
                    currentNetworkKey = newNetworkKey;
                    if (VideoQualityManager.this.started) {
                        VideoQualityManager.this.clearHostInfos();
                    }
                }
            }
            // Reposting itself keeps the task running every 10 seconds. stop nulls updateHandler
            // so that a run after stop schedules nothing more.
            if (updateHandler != null) {
                updateHandler.postDelayed(this, 10000);
            }
        }
    };

    private VideoQualityManager()
    {
    }

    /**
     * Returns the map's keys in ascending order of value, e.g. {a=3, b=1, c=2} gives [b, c, a].
     * Collections.sort is stable, so equal values keep the map's iteration order.
     */
    public static <K, V extends Comparable<? super V>> List<K> sortByValue( Map<K, V> map )
    {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>( map.entrySet() );
        Collections.sort( list, new Comparator<Map.Entry<K, V>>()
        {
            @Override
            public int compare( Map.Entry<K, V> o1, Map.Entry<K, V> o2 )
            {
                return ( o1.getValue() ).compareTo( o2.getValue() );
            }
        } );

        List<K> result = new LinkedList<K>();
        for (Map.Entry<K, V> entry: list) {
            result.add(entry.getKey());
        }
        return result;
    }

    /**
     * Repeated calls while started do nothing. The first update runs 10 seconds after start, not
     * immediately.
     */
    public final synchronized void start() {
        if (!started) {
            started = true;
            clearHostInfos();
            if (context != null) {
                currentNetworkKey = getNetworkKey(context);
            }
            updateThread = new HandlerThread("VideoQualityManager.updater");
            updateThread.start();
            updateHandler = new Handler(updateThread.getLooper());
            updateHandler.postDelayed(updateTask, 10000);
        }
    }

    public final synchronized void stop() {
        if (started) {
            started = false;
            updateHandler = null;
            if (updateThread != null) {
                // quitSafely lets messages that are already due finish but drops delayed ones, so
                // the pending update task does not run again.
                updateThread.quitSafely();
                updateThread = null;
            }
            clearHostInfos();
        }
    }

    private static String getNetworkKey(Context context) {
        String key = "";
        // The do/while(false) lets each failed check break out and return the empty key.
        do {
            if (context == null) {
                break;
            }

            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                break;
            }

            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                break;
            }

            int type = info.getType();
            String sub = "";
            if (type == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null) {
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    if (wifiInfo != null) {
                        // A Wi-Fi key joins the network id, BSSID and SSID with underscores after
                        // type 1. A mobile key appends the SIM operator code to type 0, and other
                        // connected types yield just the type number.
                        sub = wifiInfo.getNetworkId() + "_" + wifiInfo.getBSSID() + "_" + wifiInfo.getSSID();
                    }
                }
            }
            else
            if (type == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    sub = manager.getSimOperator();
                }
            }

            key = type + sub;
        } while (false);

        return key;
    }

    public static String getHost2(String urlStr) {
        String host2 = null;
        try
        {
            URL url = new URL(urlStr);
            // Any parse failure, including a null or relative URL, is swallowed and null is
            // returned.
            host2 = url.getHost();
        }
        catch(Exception e)
        {

        }
        return host2;
    }

    public static String buildHostKey(String host, HostInfoKey key) {
        // e.g. host "h" with Speed gives "Speed:h".
        return key + ":" + host;
    }

    public final Long getHostValue(String host, HostInfoKey key) {
        rwLock.readLock().lock();
        HostInfoValue value = hostInfoMap.get(buildHostKey(host, key));
        rwLock.readLock().unlock();
        // A missing entry reads as 0 rather than null.
        return value != null ? value.value : 0L;
    }

    /**
     * The best level of the video that the measured speed of its host reaches (lowerBounds);
     * Low when the host has no speed yet.
     */
    public final VideoQualityUrl.QualityLevel getQualityLevel(VideoQualityUrl videoUrl) {
        VideoQualityUrl.QualityLevel best = VideoQualityUrl.QualityLevel.Unknown;
        for (VideoQualityUrl.QualityLevel level : videoUrl.qualityUrls.keySet()) {
            Long lower = lowerBounds.get(level);
            long speed = getHostValue(getHost2(videoUrl.qualityUrls.get(level)), HostInfoKey.Speed);
            // Low's bound is Long.MIN_VALUE, so Low qualifies whenever it is offered, even at
            // speed 0. High needs at least 1024*1800 = 1,843,200, so a host measured at 2,000,000
            // picks High and one at 1,000,000 picks Low. Levels missing from lowerBounds are never
            // chosen.
            if (lower != null && speed >= lower && level.ordinal() > best.ordinal()) {
                best = level;
            }
        }
        return best == VideoQualityUrl.QualityLevel.Unknown ? VideoQualityUrl.QualityLevel.Low : best;
    }

    final void clearHostInfos() {
        rwLock.writeLock().lock();
        hostInfoMap.clear();
        rwLock.writeLock().unlock();
    }
    public static final class HostInfoValue {
        public long value;
        public long expireTime;

        private HostInfoValue() {
        }
    }
    private static VideoQualityManager instance;
    /**
     * Indexed by level. getQualityLevel treats a level's lower bound as the minimum host speed
     * that level needs.
     */
    public static HashMap<VideoQualityUrl.QualityLevel, Long> lowerBounds = new HashMap<VideoQualityUrl.QualityLevel, Long>();
    public static HashMap<VideoQualityUrl.QualityLevel, Long> upperBounds = new HashMap<VideoQualityUrl.QualityLevel, Long>();
    static {
        lowerBounds.put(VideoQualityUrl.QualityLevel.Low, Long.MIN_VALUE);
        lowerBounds.put(VideoQualityUrl.QualityLevel.High, (long)(1024 * 1800));
        upperBounds.put(VideoQualityUrl.QualityLevel.Low, Long.MAX_VALUE);
        upperBounds.put(VideoQualityUrl.QualityLevel.High, (long) 0);
    }
    private final static Object LOCK = new Object();
    /**
     * Lazily creates the single instance under LOCK, so concurrent first calls get the same
     * object. The context field is set separately, and network tracking only happens once it is
     * non-null.
     */
    public static VideoQualityManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new VideoQualityManager();
            }
            return instance;
        }
    }
}
