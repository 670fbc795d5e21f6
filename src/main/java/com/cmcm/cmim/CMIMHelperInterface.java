/*
 * Base for the IM module's helper: a static, replaceable singleton (`instance`) supplies settings
 * through abstract getters, and the base turns them into file paths, app version data, a cache key
 * and network details. The default `instance` is an anonymous no-op subclass, so `getInstance()`
 * returns non-null until `setInstance(null)` is called. `attachApplication` must run first: every
 * path and version method returns null or 0 while no live Application is attached. The log and
 * database directories are created beneath the directory that `getCachePath` prepares.
 * `fetchMessageMonitorConfig` shares the object's monitor with the `userId`, `deviceId` and
 * `cacheKey` accessors, and it passes throttled HTTP results to `CMIMCore`.
 */
package com.cmcm.cmim;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cmcm.cmhttp.CMHttpClient;
import com.cmcm.cmhttp.CMHttpHelper;
import com.cmcm.cmhttp.CMHttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 帮助类接口
 */
public abstract class CMIMHelperInterface {
    public interface CMIMQueryTokenListener {
    }

    public interface CMIMQueryPrivateMessageListListener {
        /**
         * CMIMPrivateMessageListResponseListener calls this with code 0 and a non-empty body on
         * success; otherwise it passes null with -101, -102 or the HTTP client's errorCode.
         */
        void onResult(int code, String privateMessageList);
    }

    public interface CMIMQueryConfigListener {
        void onResult(int code, String cfg);
    }

    // 是否准备好了
    protected boolean ready = false;
    // 是否启用了消息拉取
    protected boolean enabled = false;

    /**
     * Held weakly so this helper does not keep the Application alive; it is null until
     * `attachApplication` gets a non-null app.
     */
    private WeakReference<Application> appRef;
    public String productName;

    /**
     * The default keeps `getInstance()` non-null before any `setInstance` call: it performs no
     * queries or reports, `isDatabaseDisabled()` is true so `getDbPath()` gives null, and
     * `isInitialized()` is false.
     */
    protected static CMIMHelperInterface instance = new CMIMHelperInterface() {
        @Override
        public final boolean queryConfig(String uri_config_path, CMIMQueryConfigListener listener) {
            return false;
        }

        @Override
        public final void reportEvent(int eventTypeGlobal, String eventNameGlobal, String eventTypeLocal, int eventTid, int eventSubid, String eventNameLocal, String eventSummary, int eventResult) {
        }

        @Override
        public final void reportDetailedEvent(String eventTypeGlobal, long eventBeginTime, long eventEndTime, long eventDuration, long eventBytesSent, long eventBytesRecv, long avgTraffic, long avgSpeed, String destServerInfo, String ispInfo, long timestamp_local, long timestamp_ntp, long timestamp_device, long counter, long length, long loss, long protocol, String appvers, int hookstate, String diagnosis, String extParam) {
        }

        @Override
        public final void setExtra(String extraName, String extraValue) {
        }

        @Override
        public final void setExtras(Map<String, String> extra) {
        }

        @Override
        public final void reset() {
        }

        @Override
        public final Map<String, String> getExtras() {
            return null;
        }

        @Override
        public final boolean isTest() {
            return false;
        }

        @Override
        public final boolean isDebug() {
            return false;
        }

        @Override
        public final String getLocale() {
            return null;
        }

        @Override
        public final String getServerUrl() {
            return null;
        }

        @Override
        public final boolean isDatabaseDisabled() {
            return true;
        }

        @Override
        public final String getDbName() {
            return "";
        }

        @Override
        public final String getSecretKey() {
            return "";
        }

        @Override
        public final boolean isInitialized() {
            return false;
        }
        
        @Override
        public final String getKeySuffix() {
            // With this suffix, `getCacheKey()` never builds a key on the default instance,
            // because it needs a non-empty suffix.
            return "";
        }
    };

    /**
     * 设置帮助类实例
     *
     * @param cmimHelper 实例
     */
    public static void setInstance(CMIMHelperInterface cmimHelper) {
        // Null is stored as is, so after `setInstance(null)` the `getInstance()` method returns
        // null rather than the default.
        instance = (null == cmimHelper ? null : cmimHelper);
    }

    /**
     * 获取帮助类实例
     *
     * @return 实例
     */
    public static CMIMHelperInterface getInstance() {
        return instance;
    }

    /**
     * 附加Android应用
     *
     * @param app Android应用
     */
    public void attachApplication(Application app) {
        // A null app clears the reference and returns early, so the logging state and the
        // CMIMCache path are left untouched.
        if (null == app) {
            appRef = null;
            return;
        }
        appRef = new WeakReference<>(app);
        // Order matters here: `appRef` is set on the line above, so `getCachePath()` can see the
        // app; called before it, `getCachePath()` would return null.
        CMIMCore.setLogState(false);
        CMIMCache.setCachePath(getCachePath());
    }

    /**
     * 获取Android应用（Application）
     *
     * @return Application实例
     */
    public final Application getApplication() {
        // Null both when no app was attached and when the weakly held Application has been garbage
        // collected.
        return (null == appRef ? null : appRef.get());
    }

    /**
     * 获取缓存路径
     *
     * @return 缓存路径
     */
    public final String getCachePath() {
        Application app = getApplication();
        if (null == app)
            return null;

        String path = null;

        // 如果SD卡存在，则使用其的Caches目录
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                (!Environment.isExternalStorageRemovable())) {
            // The external cache dir is tried only when storage is mounted and not removable; a
            // null dir or a path that does not exist leaves path null so the internal cache is
            // used.
            File cacheDir = app.getExternalCacheDir();
            path = (null == cacheDir ? null : cacheDir.getPath());

            if ((null != path) && (!path.isEmpty())) {
                File file = new File(path);

                if (!file.exists()) {
                    path = null;
                }
            }
        }

        // 使用系统缓存路径
        if ((null == path) || (path.isEmpty())) {
            // Fallback to the internal cache dir, with the same existence check; if this also
            // fails, null is returned.
            File cacheDir = app.getCacheDir();
            if (null != cacheDir) {
                path = cacheDir.getPath();
            }

            if ((null != path) && (!path.isEmpty())) {
                File file = new File(path);

                if (!file.exists()) {
                    path = null;
                }
            }
        }

        // 检测路径
        if ((null != path) && (!path.isEmpty())) {
            // For example, a base cache dir `<cache>` becomes `<cache>/cmim`, which becomes the
            // root for the "logs" and "dbs" subfolders.
            path = path + "/cmim";

            File file = new File(path);

            // A plain file occupying the name is deleted so the directory can be created.
            if (file.exists() && file.isFile()) {
                if (!file.delete()) {
                    // If the delete fails, the file still exists, so the mkdir branch below is
                    // skipped and null is returned.
                    path = null;
                }
            }

            if (!file.exists()) {
                // Only the last level is created; the parent cache dir was checked for existence
                // above.
                if (!file.mkdir()) {
                    return null;
                }
            }
        }

        return path;
    }

    /**
     * 获取日志路径
     *
     * @return 日志路径
     */
    public final String getLogPath() {
        // Null when there is no cache path, so callers must handle a null log path.
        String cache_path = getCachePath();
        String log_path = null;

        if (null != cache_path) {
            if (cache_path.isEmpty()) {
                return null;
            }

            // For example, `<cache>/cmim` gives `<cache>/cmim/logs`.
            log_path = cache_path + "/logs";

            File dir = new File(log_path);

            // A non-directory with that name is removed before creation.
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    dir.delete();
                }
            }

            if (!dir.exists()) {
                // The results of delete and mkdirs are not checked, so the returned path is given
                // whether or not the directory now exists.
                dir.mkdirs();
            }
        }

        return log_path;
    }

    /**
     * 获取数据库路径
     *
     * @return 路径地址
     */
    public final String getDbPath() {
        // Each failed step returns null: database disabled, empty or null name, no cache path, or
        // a dbs directory that cannot be cleared or created.
        if (isDatabaseDisabled())
            return null;

        String db_name = getDbName();

        if (null == db_name)
            return null;
        if (db_name.isEmpty())
            return null;

        String cache_path = getCachePath();

        if (null == cache_path)
            return null;
        if (cache_path.isEmpty())
            return null;

        String db_path = cache_path + "/dbs";

        File dir = new File(db_path);

        // A file in the way is deleted, and null is returned if that fails.
        if (dir.exists() && (!dir.isDirectory())) {
            if (!dir.delete())
                return null;
        }

        if (!dir.exists()) {
            if (!dir.mkdirs())
                return null;
        }

        // For example, name "chat" under `<cache>/cmim` gives `<cache>/cmim/dbs/chat.db`.
        return (db_path + "/" + db_name + ".db");
    }

    /**
     * 消息拉取是否可用
     *
     * @return 是、否
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * 获取是否已经准备好了
     *
     * @return 如果已经准备好了返回true，否则返回false
     */
    public final boolean isReady() {
        return ready;
    }

    /**
     * 获取环境
     *
     * @return 环境名称
     */
    public static String getEnvironment() {
        // Constant result that does not consult `isTest()` or `isDebug()`.
        return "test";
    }

    /**
     * 获取Key的前缀部分
     *
     * @return 前缀名称
     */
    public String getKeyPrefix() {
        // Not final, so a subclass can change the prefix that `getCacheKey()` puts in front of the
        // suffix.
        return "liveme";
    }

    /**
     * 获取Key的后缀（为null或空时不生成Key）
     *
     * @return 后缀名称
     */
    public abstract String getKeySuffix();

    /**
     * 获取密钥
     *
     * @return 密钥
     */
    public abstract String getSecretKey();

    /**
     * 获取设备当前应用版本的名字
     *
     * @return 版本名字
     */
    public final String getVersionName() {
        Application app = getApplication();

        if (null == app)
            return null;

        PackageInfo pack_info = null;

        try {
            PackageManager pack_manager = app.getPackageManager();

            if (null == pack_manager)
                return null;

            // Flag 0 requests only the basic package data needed for versionName; any exception
            // below yields null.
            pack_info = pack_manager.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pack_info = null;
        } catch (Exception e) {
            e.printStackTrace();
            pack_info = null;
        } catch (Throwable t) {
            t.printStackTrace();
            pack_info = null;
        }

        if (null == pack_info)
            return null;

        return pack_info.versionName;
    }

    /**
     * 获取设备当前应用版本的代码
     */
    public final long getVersionCode() {
        Application app = getApplication();

        if (null == app)
            return 0;

        PackageInfo pack_info = null;

        try {
            PackageManager pack_manager = app.getPackageManager();

            if (null == pack_manager)
                return 0;

            pack_info = pack_manager.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pack_info = null;
        } catch (Exception e) {
            e.printStackTrace();
            pack_info = null;
        } catch (Throwable t) {
            t.printStackTrace();
            pack_info = null;
        }

        if (null == pack_info)
            return 0;

        // The int versionCode field is widened to long; 0 also stands for every failure above.
        return pack_info.versionCode;
    }

    /**
     * 获取语言
     *
     * @return 语言
     */
    public abstract String getLocale();

    /**
     * 获取服务器地址
     *
     * @return 服务器地址
     */
    public abstract String getServerUrl();


    /**
     * 获取是否不需要数据库
     *
     * @return 是与否
     */
    public abstract boolean isDatabaseDisabled();

    /**
     * 获取数据库名
     *
     * @return 数据库名
     */
    public abstract String getDbName();


    /**
     * 获取缓存的Key
     *
     * @return Key
     */
    public final String getCacheKey() {
        // Lazy, double-checked build under the object's lock. The key stays null while the suffix
        // is null or empty, so later calls try again.
        if ((null == cacheKey) || cacheKey.isEmpty()) {
            synchronized (this) {
                if ((null == cacheKey) || cacheKey.isEmpty()) {
                    String keySuffix = getKeySuffix();

                    if ((null != keySuffix) && (!keySuffix.isEmpty())) {
                        // For example, suffix "42" gives the prefix followed by "42".
                        cacheKey = getKeyPrefix() + keySuffix;
                    }
                }
            }
        }

        return cacheKey;
    }

    /**
     * 获取网络类型
     *
     * @return 网络类型
     */
    public static int getNetworkType() {
        CMIMNetworkHelper.CMIMNetworkInfo netInfo = CMIMNetworkHelper.getNetworkInfo();
        // 0 when no network info is available or the network is not available; otherwise the
        // helper's type value.
        return (null == netInfo ? 0 : (netInfo.isAvailable() ? netInfo.type : 0));
    }

    public final String getUserId() {
        // These use the same monitor as `getCacheKey` and `fetchMessageMonitorConfig`, so id reads
        // and writes are serialized with them.
        synchronized (this) {
            return userId;
        }
    }

    public final void setUserId(String userId) {
        synchronized (this) {
            this.userId = userId;
        }
    }

    public final String getDeviceId() {
        synchronized (this) {
            return deviceId;
        }
    }

    public final void setDeviceId(String deviceId) {
        synchronized (this) {
            this.deviceId = deviceId;
        }
    }

    /**
     * 是否测试模式
     *
     * @return 是与否
     */
    public abstract boolean isTest();

    /**
     * 是否调试模式
     *
     * @return 是与否
     */
    public abstract boolean isDebug();

    /**
     * Starts the HTTP-DNS node lookup the core waits for (CMIMCore.getUnCompleteHttpDnsNodeUrl).
     *
     * @return true when a lookup was started; this base starts none
     */
    public boolean isTest2() {
        // Returns false here; it is not final, so a subclass may override it.
        return false;
    }

    protected String cacheKey;
    protected String userId;
    protected String deviceId;
    /**
     * Epoch milliseconds before which a new config fetch is refused; it is set 30 s after the
     * start of each accepted request.
     */
    protected volatile long nextAllowedTime = 0;
    /**
     * True while a config fetch is in flight. The HTTP callbacks clear it outside the lock, and
     * volatile makes that write visible to the next locked check.
     */
    protected volatile boolean requesting = false;

    /**
     * 获取消息监控配置
     *
     * @param url 配置地址
     * @return 0表示已发起请求，负数为错误码
     */
    public final int fetchMessageMonitorConfig(String url) {
        // Return codes: -1 bad url, -2 already requesting, -3 cooling down, -10 request not
        // started, 0 started.
        if ((null == url) || (url.isEmpty())) {
            return -1; // 参数错误
        }

        long curTime = System.currentTimeMillis();

        // The check and the marking happen under one lock, so two concurrent callers cannot both
        // start a request.
        synchronized (this) {
            if (requesting) {
                return -2;   // 正在请求服务器
            }

            if (curTime < nextAllowedTime) {
                return -3;  // 正在冷却请求
            }

            requesting = true;
            // The cooldown counts from the start of the request, so it applies even when the
            // request fails. For example, a start at t=1000 ms refuses calls until t=31000 ms.
            nextAllowedTime = curTime + 30000L;
        }

        // Builds a time-bucket string of the form year_month_day_hour_quarter. For example, at
        // 14:47 the last two fields are "14_3" (47/15 = 3), so every request within one quarter
        // hour carries the same value.
        StringBuilder builder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();

        if (null != calendar) {
            builder.append(calendar.get(Calendar.YEAR) + "_");
            builder.append((1 + calendar.get(Calendar.MONTH)) + "_");   // 注意：月份从0月起计算
            builder.append(calendar.get(Calendar.DAY_OF_MONTH) + "_");
            builder.append(calendar.get(Calendar.HOUR_OF_DAY) + "_");
            builder.append(calendar.get(Calendar.MINUTE) / 15);
        } else {
            // Fallback bucket of whole seconds since the epoch.
            builder.append(curTime / 1000L);
        }

        Map<String, String> headerFields = new HashMap<>();

        // The bucket is sent as the "dldt" request header.
        headerFields.put("dldt", builder.toString());

        if (!CMHttpHelper.request(url, headerFields, new CMHttpClient.CMHttpEventListener() {
            @Override
            public final void onSuccess(CMHttpResponse httpResponse) {
                // The body, or null when there is no response, is handed to CMIMCore before the
                // in-flight flag is cleared.
                CMIMCore.updateMessageMonitorConfig((null == httpResponse ? null : httpResponse.getBody()));
                requesting = false;
            }

            @Override
            public final void onFailure(CMHttpResponse httpResponse) {
                requesting = false;
            }
        })) {
            // The request did not start, so the flag is cleared here; the 30 s cooldown set above
            // still applies.
            requesting = false;
            return -10;
        }

        return 0;
    }

    /**
     * 执行getprop
     *
     * @param getprop 命令（仅检查是否为空）
     * @return 进程
     */
    private static Process execGetprop(String getprop) {
        // Only checked for emptiness, and a null argument would throw NullPointerException; the
        // command run is always "getprop".
        if (getprop.isEmpty())
            return null;

        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        return process;
    }

    /**
     * 消除进程
     *
     * @param process 进程
     */
    private static void destroyProcess(Process process) {
        if (null == process)
            return;

        try {
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 获取DNS服务器
     *
     * @return DNS服务器地址
     */
    public static String getDnsServers() {
        Process process;

        // Null when the process cannot be started.
        process = execGetprop("getprop");

        if (null == process) {
            return null;
        }

        InputStream inputStream = process.getInputStream();

        if (null == inputStream) {
            destroyProcess(process);
            return null;
        }

        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            inputStreamReader = null;
        } catch (Throwable t) {
            t.printStackTrace();
            inputStreamReader = null;
        }

        BufferedReader reader = null;

        if (null != inputStreamReader) {
            try {
                reader = new BufferedReader(inputStreamReader);
            } catch (Exception e) {
                e.printStackTrace();
                reader = null;
            } catch (Throwable t) {
                t.printStackTrace();
                reader = null;
            }
        }

        StringBuilder servers = new StringBuilder();

        if (null != reader) {
            while (true) {
                String line;

                try {
                    line = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable t) {
                    t.printStackTrace();
                    break;
                }

                // Keeps each line that contains "dns" or "DNS" in either case form, one per line.
                if ((null != line) && (line.contains("dns") || line.contains("DNS"))) {
                    servers.append(line);
                    servers.append('\n');
                }

                // Reading stops at end of stream or at the first empty line, so lines after a
                // blank one are not scanned.
                if ((null == line) || line.isEmpty()) {
                    break;
                }
            }

            // The reader, the stream reader and the raw stream are closed in turn, and the process
            // is destroyed last; each close swallows its own failure.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (null != inputStreamReader) {
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        destroyProcess(process);

        // Trimming drops the final newline, so an empty string means getprop ran but no DNS lines
        // matched, while null means it could not run.
        return servers.toString().trim();
    }

    /**
     * 查询配置
     *
     * @param uri_config_path 配置路径
     * @param queryConfig     查询配置的响应器
     * @return 如果可以查询，则返回true，否则返回false
     */
    public abstract boolean queryConfig(String uri_config_path, CMIMQueryConfigListener queryConfig);

    /**
     * 设置本地事件状态报告
     */
    public abstract void reportEvent(
            int eventTypeGlobal,
            String eventNameGlobal,
            String eventTypeLocal,

            int eventTid,
            int eventSubid,
            String eventNameLocal,
            String eventSummary,
            int eventResult);

    /**
     * 上传事件状态报告
     */
    public abstract void reportDetailedEvent(
            String eventTypeGlobal,
            long eventBeginTime,
            long eventEndTime,
            long eventDuration,
            long eventBytesSent,
            long eventBytesRecv,
            long avgTraffic,
            long avgSpeed,
            String destServerInfo,
            String ispInfo,

            long timestamp_local,
            long timestamp_ntp,
            long timestamp_device,
            long counter,
            long length,
            long loss,

            long protocol,
            String appvers,
            int hookstate,
            String diagnosis,
            String extParam);

    /**
     * 设置元数据
     *
     * @param extraName  元数据名称
     * @param extraValue 元数据值
     */
    public abstract void setExtra(String extraName, String extraValue);

    /**
     * 批量设置元数据
     *
     * @param extra 元数据表对象
     */
    public abstract void setExtras(Map<String, String> extra);

    /**
     * 获取元数据表对象
     *
     * @return 返回元数据表对象
     */
    public abstract Map<String, String> getExtras();

    /**
     * 重置接口
     */
    public abstract void reset();

    /**
     * 获取是否已初始化
     *
     * @return 是与否
     */
    public abstract boolean isInitialized();
}
