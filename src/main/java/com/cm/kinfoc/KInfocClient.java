/*
 * Gates, samples, encodes and routes analytics events. A lazily created singleton reads its cache
 * directory, common query parameters, product id and validity from config and passes them to the
 * batch manager. The static initialized flag is set only by InitThread, once reporting is allowed
 * and enabled, and report and flushBatch do nothing until it is true. report applies a per-user
 * sampling decision cached per table, then a per-event probability, and encodes the payload. The
 * encoded event is either posted at once (urgent) or appended to a batch file that is flushed
 * after a threshold count, while InitThread also registers network and timer receivers and a
 * repeating alarm.
 */
package com.cm.kinfoc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cm.kinfoc.base.InfocCommonBase;
import com.cm.kinfoc.base.InfocLog;
import com.cm.util.ArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KInfocClient {
    /**
     * Guards creation of the singleton and the parameter-rebuild retry in getInstance.
     */
    private static Object instanceLock = new Object();
    private static KInfocClient instance;
    Context context = null;
    String cacheDir = null;
    String commonParams = null;
    int productId = 0;
    private int errorCount = 0;
    private int pendingCount = 0;
    /**
     * Cleared by disable when setup fails or the common parameters are null; report and flushBatch
     * then do nothing.
     */
    boolean enabled = true;
    KInfocReporter reporter = null;
    KInfoControl control = null;
    /**
     * When false, report drops non-urgent events while still returning true, and flushBatch does
     * nothing; each InitThread run that gets past its flag check sets it back to true.
     */
    private static boolean reportAllowed = true;
    /**
     * Number of non-urgent events written since the last flush, guarded by batchLock and reset to
     * 0 when it reaches the batch threshold.
     */
    private int batchCount = 0;
    private Object batchLock = new Object();
    /**
     * Per-table result of the user sampling roll, guarded by probabilityLock, so each table is
     * decided once per client instance and later events for it get the same answer.
     */
    private Map<String, Boolean> probabilityCache = new ArrayMap<>();
    private Object probabilityLock = new Object();

    /**
     * Context may be null, in which case initialize is skipped and every field keeps its default,
     * so report returns false because cacheDir is null.
     */
    private KInfocClient(Context context) {
        this.context = context;
        if (this.context != null) {
            initialize();
        }
    }

    /**
     * Rebuilds the common parameters from current values; any exception leaves the previous string
     * in place.
     */
    public final void refreshParams() {
        try {
            this.commonParams = buildCommonParams();
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: control must exist before the reporter and the config reads, and the batch
     * manager gets the same params, product id and validity that report uses. A null params
     * string, or any exception, disables the client; on exception every field is reset and the
     * batch manager is initialized with empty values and product id -1.
     */
    private synchronized void initialize() {
        try {
            this.cacheDir = InfocCommonBase.getInstance().getDataDir().getAbsolutePath();
            this.commonParams = buildCommonParams();
            this.control = new KInfoControl();
            this.reporter = new KInfocReporter(this.context, this.control);
            // Product id and validity come from the common section of the loaded config,
            // defaulting to 0 when the config did not load.
            this.productId = this.control.loaded ? this.control.config.getInt("common", "product", 0) : 0;
            int validity = this.control.loaded ? this.control.config.getInt("common", "validity", 0) : 0;
            KInfocReporter kInfocReporter = this.reporter;
            kInfocReporter.validity = validity;
            KInfocBatchManager.getInstance().init(this.control, this.commonParams, this.productId, validity, this.cacheDir);
            if (this.commonParams == null) {
                disable();
            }
        } catch (Exception e) {
            this.cacheDir = null;
            KInfocBatchManager.getInstance().init(null, null, -1, 0, null);
            this.commonParams = null;
            this.control = null;
            this.reporter = null;
            this.productId = 0;
            disable();
        }
    }

    public static KInfocClient getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new KInfocClient(InfocCommonBase.getInstance().getContext());
            }
            // While either cached token is null, the params string is rebuilt with a growing
            // back-off: the wait after the last rebuild is retryAttempts times 5 seconds, so after
            // the first rebuild the next needs 5 s, after the second 10 s, with at most 6 rebuilds
            // in all. Nothing is rebuilt when params are already null.
            if (instance.commonParams != null && (cachedTokenA == null || cachedTokenB == null)
                    && retryAttempts * 5 * 1000 + lastRetryTime < System.currentTimeMillis() && retryAttempts < 6) {
                retryAttempts++;
                lastRetryTime = System.currentTimeMillis();
                instance.commonParams = buildCommonParams();
                InfocLog.log();
            }
            return instance;
        }
    }

    /**
     * Starts initialization on a new thread unless already initialized, and returns at once.
     */
    public static void startInitAsync() {
        if (!initialized) {
            new InitThread().start();
        }
    }

    /**
     * Runs InitThread on the calling thread, then polls the flag; class-level synchronization
     * makes concurrent callers wait their turn.
     */
    public static synchronized boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        new InitThread().run();
        // Trace: i goes 5, 4, 3, 2, 1, 0 and the sleep taken at 0 is the last, so the flag is
        // checked across up to six 100 ms sleeps, about 600 ms, before giving up. An interrupt
        // sets i to 0, ending the wait after that sleep.
        int i = 5;
        while (true) {
            if (initialized) {
                // Makes sure the singleton exists, and gets its parameter retry chance, before the
                // caller reports.
                getInstance();
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                i = 0;
            }
            int next = i - 1;
            if (i <= 0) {
                break;
            }
            i = next;
        }
        return false;
    }

    /**
     * Written only by InitThread and read without a lock.
     */
    static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    private void disable() {
        this.enabled = false;
        if (this.reporter != null) {
            this.reporter.enabled = false;
        }
    }

    /**
     * Returns key=value pairs joined by &, or null for an empty map, which makes initialize
     * disable the client.
     */
    private static String buildCommonParams() {
        Map<String, String> paramsMap = InfocCommonBase.getInstance().getCommonParams();
        StringBuilder stringBuilder = new StringBuilder();
        for (Iterator<String> iterator = paramsMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            stringBuilder.append(key).append("=").append(paramsMap.get(key));
            if (iterator.hasNext()) {
                stringBuilder.append("&");
            }
        }
        return joinParams(paramsMap);
    }

    /**
     * Returns false without caching when the table name is empty or there is no control. Otherwise
     * reads userprobability (default 10000, meaning always) from the table's config section: 0 or
     * a negative value caches false, 10000 or more caches true, and anything between is rolled
     * once and cached.
     */
    private boolean isUserSampled(String tableName) {
        if (!TextUtils.isEmpty(tableName) && this.control != null) {
            synchronized (this.probabilityLock) {
                Boolean bool = this.probabilityCache.get(tableName);
                if (bool != null) {
                    return bool.booleanValue();
                }
                int probability = this.control.loaded ? this.control.config.getInt(tableName, "userprobability", 10000) : 10000;
                if (probability != 0) {
                    if (probability < 10000) {
                        // The probability is on a 0 to 10000 scale and the sample is scaled by
                        // 100: with 2500, a sample of 30 gives 3000, which is at least 2500, so
                        // the table is refused; a sample of 20 gives 2000 and it is accepted.
                        if (InfocCommonBase.getInstance().nextSampleValue() * 100 >= probability || probability < 0) {
                            this.probabilityCache.put(tableName, false);
                            return false;
                        }
                    }
                    this.probabilityCache.put(tableName, true);
                    return true;
                }
                this.probabilityCache.put(tableName, false);
            }
        }
        return false;
    }

    private static String cachedTokenA;
    private static String cachedTokenB;
    private static long lastRetryTime;
    private static int retryAttempts;

    /**
     * Reports the service-active table at most once per interval and tells the callback how long
     * to wait. Returns false for null input or a service class without a canonical name.
     */
    public final boolean reportServiceActive(ServiceActiveData serviceActiveData) {
        if (serviceActiveData == null || serviceActiveData.service == null) {
            return false;
        }
        long currentTimeMillis;
        boolean checked;
        try {
            if (serviceActiveData.service.getClass().getCanonicalName() == null) {
                throw new NullPointerException("null name.");
            }
            // reported at most once every six hours
            long now = System.currentTimeMillis();
            // Remaining time of the window: with the last active time 2 hours ago this is 21600000
            // - 7200000 = 14400000 ms, so the callback gets onDelay(14400000) and nothing is sent.
            // Zero or less means the window has passed, and the last active time is moved to now
            // before reporting.
            currentTimeMillis = (InfocCommonBase.getInstance().getLastActiveTime() + 21600000L) - now;
            if (0 >= currentTimeMillis) {
                InfocCommonBase.getInstance().setLastActiveTime(now);
            }
            checked = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            currentTimeMillis = 0;
            checked = false;
        }
        if (!checked) {
            return false;
        }
        if (0 < currentTimeMillis) {
            if (serviceActiveData.callback == null) {
                return true;
            }
            serviceActiveData.callback.onDelay(currentTimeMillis);
            return true;
        }
        String tableName = serviceActiveData.service != null ? "shorts_0" : null;
        if (tableName == null) {
            return false;
        }
        // Sent as urgent, so it bypasses reportAllowed and the batch; on success the callback is
        // told to come back after a full interval, and when report returns false the callback is
        // not called.
        boolean report = report(tableName, joinParams(InfocCommonBase.getInstance().getServiceActiveParams()), true);
        if (!report || serviceActiveData.callback == null) {
            return report;
        }
        serviceActiveData.callback.onDelay(21600000L);
        return report;
    }

    /**
     * Null values are written as the text null, and pair order follows the map's key iteration
     * order.
     */
    private static String joinParams(Map<String, String> paramsMap) {
        if (paramsMap == null || paramsMap.isEmpty()) {
            return null;
        }
        Set<String> keys = paramsMap.keySet();
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        ArrayList<String> arrayList = new ArrayList<>(keys.size());
        for (String key : keys) {
            arrayList.add(key + "=" + String.valueOf(paramsMap.get(key)));
        }
        return TextUtils.join("&", arrayList);
    }

    /**
     * Returns false only when the client is not ready (not initialized, disabled or missing setup)
     * or encoding fails. Events dropped by reportAllowed or sampling still return true, so the
     * result says whether the client could take the event, not whether it was sent.
     */
    final boolean report(String tableName, String dataString, boolean urgent) {
        if (initialized
                && this.enabled
                && this.cacheDir != null
                && this.commonParams != null
                && this.control != null
                && this.reporter != null) {
            if (!reportAllowed && !urgent) {
                return true;
            }
            if (!isUserSampled(tableName)) {
                return true;
            }
            // Per-event probability from the table's config section, on the same 0 to 10000 scale
            // as userprobability but rolled for every event instead of cached.
            int probability = this.control.loaded ? this.control.config.getInt(tableName, "probability", 10000) : 10000;
            if (probability == 0) {
                return true;
            }
            if (probability < 10000) {
                if (InfocCommonBase.getInstance().nextSampleValue() * 100 >= probability || probability < 0) {
                    return true;
                }
            }
            if (KInfocUtil.debug) {
                new StringBuilder("tableName: ").append(tableName).append(" dataString: ").append(dataString);
            }
            InfocCommonBase.getInstance();
            // encodeData turns any encoder exception into null.
            byte[] bytes = encodeData(tableName, dataString, this.commonParams, this.productId, this.cacheDir);
            if (bytes != null) {
                // Urgent events skip the batch: with a network they are posted at once with a
                // retry count of 0; without one they are saved to the reporter cache when caching
                // is enabled, and otherwise dropped.
                if (urgent) {
                    KInfocReporter kInfocReporter = this.reporter;
                    if (kInfocReporter.context != null && tableName != null) {
                        if (bytes == null) {
                            return true;
                        }
                        if (KInfocCommon.isNetworkConnected(kInfocReporter.context)) {
                            KHttpData httpData = new KHttpData();
                            httpData.data = bytes;
                            httpData.tableName = tableName;
                            httpData.urgent = urgent;
                            httpData.createTime = 0L;
                            httpData.extra = null;
                            KHttpPoster poster;
                            if (urgent) {
                                httpData.retryCount = 0;
                                poster = kInfocReporter.poster;
                            } else {
                                if (!KInfocCommon.isWifiConnected(kInfocReporter.context)) {
                                    return true;
                                }
                                httpData.retryCount = 0;
                                poster = kInfocReporter.poster;
                            }
                            poster.post(httpData, kInfocReporter.serverConfig.getUrl(), kInfocReporter.postCallback);
                            return true;
                        }
                        if (kInfocReporter.cacheEnabled && urgent) {
                            kInfocReporter.saveCache(bytes, tableName, urgent, 0);
                            return true;
                        }
                    }
                    return true;
                }
                // Non-urgent events are appended to the batch file whose path is built from the
                // common params, product id and data directory.
                this.reporter.saveBatchData(bytes, KInfocUtil.getBatchFilePath(this.commonParams, this.productId, InfocCommonBase.getInstance().getDataDir().getAbsolutePath()), tableName, false);
                boolean asBoolean = false;
                // The counter changes under batchLock but the flush runs outside it, so the upload
                // does not block other reporters. With a threshold of 10, the tenth call resets
                // the count to 0 and that caller flushes.
                synchronized (this.batchLock) {
                    int count = this.batchCount + 1;
                    this.batchCount = count;
                    if (count >= KInfocBatchManager.batchThreshold) {
                        this.batchCount = 0;
                        asBoolean = true;
                    }
                }
                if (asBoolean) {
                    flushBatch();
                }
                return true;
            }
            InfocCommonBase.getInstance();
            new File("/sdcard/__test_infoc__").exists();
        }
        return false;
    }

    /**
     * Asks the batch manager to send queued batch files; does nothing before initialization, when
     * disabled, or when reportAllowed is false.
     */
    public final void flushBatch() {
        if (initialized && this.enabled && reportAllowed) {
            InfocCommonBase.getInstance();
            KInfocBatchManager.getInstance().reportBatch();
        }
    }

    static byte[] encodeData(String tableName, String dataString, String commonParams, int productId, String cacheDir) {
        try {
            return InfocDataEncoder.encode(tableName, dataString, commonParams, productId, cacheDir);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decides whether reporting is allowed and, if so, sets up periodic uploads. The static lock
     * makes runs serial, a run that finds the flag already set returns early, and only a run that
     * leaves the flag true registers receivers and the alarm.
     */
    static final class InitThread extends Thread {
        private static Object lock = new Object();
        private boolean started = false;

        public InitThread() {
            this.started = false;
        }

        @Override
        public final void run() {
            synchronized (lock) {
                if (KInfocClient.isInitialized()) {
                    return;
                }
                KInfocClient.reportAllowed = true;
                try {
                    // If the common base cannot be obtained, the flag stays as it was and nothing
                    // is registered.
                    InfocCommonBase.getInstance();
                } catch (Exception e) {
                    return;
                }
                if (!KInfocUtil.isInfocAllowed(InfocCommonBase.getInstance().getContext())) {
                    KInfocClient.initialized = false;
                    return;
                }
                if (InfocCommonBase.getInstance().isInfocEnabled()) {
                    KInfocClient.initialized = true;
                } else {
                    KInfocClient.initialized = false;
                }
            }
            // Outside the lock; getInstance creates the client here if it does not exist yet.
            if (KInfocClient.isInitialized()) {
                InfocCommonBase.getInstance();
                KInfocClient client = KInfocClient.getInstance();
                if (client.reporter != null) {
                    KInfocReporter kInfocReporter = client.reporter;
                    if (kInfocReporter.context != null) {
                        try {
                            // Listens for connectivity changes and for its own timer broadcast,
                            // whose action is reused for the PendingIntent the alarm fires. Any
                            // failure here is only printed, and the initialized flag stays set.
                            kInfocReporter.networkFilter = new IntentFilter();
                            kInfocReporter.networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                            kInfocReporter.context.registerReceiver(kInfocReporter.networkReceiver, kInfocReporter.networkFilter);
                            kInfocReporter.timerFilter = new IntentFilter();
                            kInfocReporter.timerFilter.addAction("com.ijinshan.common.kinfoc.ActivityTimer");
                            kInfocReporter.context.registerReceiver(kInfocReporter.timerReceiver, kInfocReporter.timerFilter);
                            kInfocReporter.timerIntent = new Intent();
                            kInfocReporter.timerIntent.setAction("com.ijinshan.common.kinfoc.ActivityTimer");
                            kInfocReporter.timerPendingIntent = PendingIntent.getBroadcast(kInfocReporter.context, 0, kInfocReporter.timerIntent, 0);
                            kInfocReporter.alarmManager = (AlarmManager) kInfocReporter.context.getSystemService("alarm");
                            long repeatInterval = KInfocReporter.getRepeatInterval();
                            if (KInfocReporter.debug) {
                                KInfocReporter.log("INIT  =" + System.currentTimeMillis() + " DELAY =20000 REPEAT : " + repeatInterval);
                            }
                            // Type 1 is AlarmManager.RTC, so the alarm does not wake the device;
                            // it first fires 20 seconds from now and then repeats at the
                            // reporter's interval.
                            kInfocReporter.alarmManager.setRepeating(1, System.currentTimeMillis() + 20000, repeatInterval, kInfocReporter.timerPendingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
