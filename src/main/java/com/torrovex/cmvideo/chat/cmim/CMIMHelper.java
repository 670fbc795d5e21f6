/*
 * Adapts the CMIM chat core to this app. It supplies account-based identity: the current uid is
 * both the key suffix and the database name, and the country code is the secret key. It also
 * supplies server addresses, the common parameters added to every CMHttpHelper request, and
 * tracer-based telemetry. Two background queries, one for the chat token and one for the chat
 * config, follow the same pattern. A running flag admits one caller through compareAndSet, a retry
 * time grows linearly with the fail count, and a cache file is tried before a Runnable is posted
 * to BackgroundThread to do the HTTP request. isTest2 runs a similar one-at-a-time HTTP DNS lookup
 * spaced five seconds apart and passes the result to CMIMCore.
 */
package com.torrovex.cmvideo.chat.cmim;

import android.app.Application;
import android.location.Location;
import android.text.TextUtils;

import com.app.infoc.InfoCommonImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmhttp.CMHttpClient;
import com.cmcm.cmhttp.CMHttpHelper;
import com.cmcm.cmhttp.CMHttpResponse;
import com.cmcm.cmim.CMIMCache;
import com.cmcm.cmim.CMIMCore;
import com.cmcm.cmim.CMIMHelperInterface;
import com.cmcm.cmim.CMIMLoggerInterface;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LocationUtil;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.push.push.gcm.sdk.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CMIM基本配置的接口类
 */

public class CMIMHelper extends CMIMHelperInterface {

    /**
     * Counts token query failures since the last success. Every failure path adds one, a success
     * or cache hit sets it back to 0, and isTest uses it to size the retry delay.
     */
    private volatile long tokenFailCount = 0;
    /**
     * Time in epoch ms before which isTest refuses to start another token query. It starts at 0,
     * so the first call is always past it.
     */
    private volatile long tokenRetryTime = 0;
    /**
     * Set by the caller that isTest admits, and held until the cached token is applied or the
     * posted request ends by any path. compareAndSet lets only one caller through at a time.
     */
    private volatile AtomicBoolean tokenQueryRunning = new AtomicBoolean(false);
    private volatile CMIMQueryTokenListener tokenListener = null;
    /**
     * Config counterpart of tokenFailCount, used by queryConfig for its backoff and reset to 0 on
     * a cache hit or a successful response.
     */
    private volatile long configFailCount = 0;
    private volatile long configRetryTime = 0;
    /**
     * Held from admission in queryConfig until the config is delivered or the query fails, so
     * overlapping queryConfig calls get false.
     */
    private volatile AtomicBoolean configQueryRunning = new AtomicBoolean(false);
    /**
     * The caller's listener from queryConfig, kept until a result reaches it. It is read on the
     * background thread by the HTTP callbacks, hence volatile.
     */
    private volatile CMIMQueryConfigListener configListener = null;
    /**
     * URL of the HTTP DNS lookup in flight. While it is non-empty, isTest2 refuses, and every
     * completion path sets it back to null.
     */
    protected String httpDnsNodeUrl;
    /**
     * 0 means no HTTP DNS lookup was tried yet. Otherwise it is the earliest time the next one may
     * start, always 5000 ms after the last admitted attempt.
     */
    protected long httpDnsRetryTime = 0;
    /**
     * Start and end times of the HTTP DNS request. Their difference, cast to int, is the delay
     * reported to CMIMCore and logged.
     */
    protected long httpDnsQueryStart = 0;
    protected long httpDnsQueryEnd = 0;
    protected AtomicBoolean httpDnsQueryRunning = new AtomicBoolean(false);
    /**
     * Fixed flag from CommonConflict, returned as-is by isInitialized.
     */
    protected boolean enabled2 = CommonConflict.CMIM_ENABLED;

    /**
     * After the base class attaches, registers a provider so CMHttpHelper requests carry
     * getExtras() as common parameters. getExtras runs per request, so it reads the account, push
     * id and location as they are at that moment.
     */
    @Override
    public final void attachApplication(Application application) {
        super.attachApplication(application);
        CMHttpHelper.setCommonParamListener(new CMHttpHelper.CMHttpCommonParamListener() {
            @Override
            public final Map<String, String> getCommonParams() {
                return CMIMHelper.this.getExtras();
            }
        });
    }

    /**
     * The current account uid. getDbName returns the same value, so the key suffix and the
     * database both follow the logged-in user.
     */
    @Override
    public final String getKeySuffix() {
        return AccountManager.getInstance().getUid();
    }

    @Override
    public final boolean isDebug() {
        return CommonConflict.DEBUG;
    }

    /**
     * Reads the CMIM switch into ready and the private chat switch into enabled. It then enables
     * core logging only for uids listed in the cloud config.
     */
    @Override
    public final void reset() {
        this.ready = CloudConfigDefine.getCMIMSwitch();
        this.enabled = CloudConfigDefine.getPrivateChatSwitch();
        // Logging is switched off first, so a uid taken off the cloud list stops logging at the
        // next reset.
        CMIMCore.setLogState(false);
        String logPath = CMIMHelperInterface.instance.getLogPath();
        // The log path is applied only when it is neither null nor empty.
        if ((logPath != null) && (!logPath.isEmpty())) {
            CMIMCore.setLogPath(logPath);
        }
        String uid = AccountManager.getInstance().getUid();
        if ((uid != null) && (!uid.isEmpty())) {
            String testUids = com.cmcm.util.CloudConfigDefine.getCMIMLogUids();
            if ((testUids != null) && (!testUids.isEmpty())) {
                // The list is split on commas and matched exactly with contentEquals. For a list
                // "100,200" and uid "200", the second entry matches and logging turns on. An entry
                // " 200" with a space would not match.
                String[] uids = testUids.split(",");
                if ((uids != null) && (uids.length > 0)) {
                    for (int i = 0; i < uids.length; ++i) {
                        if (uid.contentEquals(uids[i])) {
                            CMIMCore.setLogState(true);
                            break;
                        }
                    }
                }
            }
        }
        new StringBuilder("CMIM_MOFANG CMIM(").append(this.ready).append(") PRIVATE(").append(this.enabled)
                .append(") isCMIMEnabled(").append(this.isReady()).append(") isPrivateEnable(")
                .append(this.isEnabled()).append(")");
    }

    /**
     * Returns null while logged out. Otherwise returns the current account's country code, which
     * is read only once login is confirmed.
     */
    @Override
    public final String getSecretKey() {
        if (isDatabaseDisabled()) {
            return null;
        }
        return AccountManager.getInstance().getCurrentAccount().countryCode;
    }

    @Override
    public final String getDbName() {
        return AccountManager.getInstance().getUid();
    }

    /**
     * Logged out counts as disabled. getSecretKey, isTest and queryConfig all return early in that
     * case.
     */
    @Override
    public final boolean isDatabaseDisabled() {
        boolean isLogin = AccountManager.getInstance().isLoggedIn();
        return !isLogin;
    }

    /**
     * Does not store anything: the pair goes to the file debug log. The query code calls it with
     * key "CMIM" to trace its progress.
     */
    @Override
    public final void setExtra(String key, String value) {
        LogHelper.fileDebug(key, value);
    }

    /**
     * Starts from the app's common params, or a fresh map when those are null, and overlays the IM
     * identity fields. Any same-named common param is overwritten by these values.
     */
    @Override
    public final Map<String, String>  getExtras() {
        Map<String, String> extra = Commons.getCommonParams();
        if (extra == null) {
            extra = new HashMap<String, String>();
        }
        StringBuilder builder = new StringBuilder();
        // Going through StringBuilder turns a null uid into the text "null" instead of a null
        // value. The push registration id below is handled the same way.
        builder.append(AccountManager.getInstance().getUid());
        String uid = builder.toString();
        builder = new StringBuilder();
        builder.append(GCMRegistrar.getRegistrationId(BloodEyeApplication.getAppContext()));
        String pushToken = builder.toString();
        extra.put("loginType", "0");
        extra.put("deviceToken", "");
        extra.put("userId", uid);
        // The "" + prefix makes each value a String. A null from the getter becomes "null".
        extra.put("appId", "" + CMIMHelperInterface.instance.getKeyPrefix());
        extra.put("deviceId", "" + CMIMHelperInterface.instance.getCacheKey());
        extra.put("deviceType", "2");
        extra.put("pushToken", pushToken);
        extra.put("timestamp", "" + System.currentTimeMillis());
        extra.put("cmimToken", "" + CMIMHelperInterface.instance.getUserId());
        // The session token is put as-is, without the "" + prefix, so a null token stays a null
        // value in the map.
        extra.put("token", SessionManager.getInstance().getToken());
        extra.put("networkType", "" + InfoCommonImpl.getNetworkType());
        // countryCode is added only when logged in, because the current account is read only in
        // that case.
        if (AccountManager.getInstance().isLoggedIn()) {
            extra.put("countryCode", "" + AccountManager.getInstance().getCurrentAccount().countryCode);
        }
        Location location = LocationUtil.getInstance().getLastLocation();
        // x carries the latitude and y the longitude. Both keys are left out when there is no last
        // known location.
        if (location != null) {
            extra.put("x", "" + location.getLatitude());
            extra.put("y", "" + location.getLongitude());
        }
        return extra;
    }

    @Override
    public final String getServerUrl() {
        return ServerAddressUtils.CMIM_SERVER_URL;
    }

    @Override
    public final String getLocale() {
        return ServerAddressUtils.CMIM_LOCALE;
    }

    /**
     * Static so the background tasks can read the endpoint without an instance. getConfigUrl below
     * works the same way.
     */
    public static String getTokenUrl() {
        return ServerAddressUtils.CMIM_TOKEN_URL;
    }

    public static String getConfigUrl() {
        return ServerAddressUtils.CMIM_CONFIG_URL;
    }

    /**
     * Sends all pairs as one tracer event. The "" + prefix turns null keys or values into "null".
     * A null or empty map sends nothing.
     */
    @Override
    public final void setExtras(Map<String, String> extras) {
        if ((extras != null) && (!extras.isEmpty())) {
            BaseTracerImpl event = new BaseTracerImpl("shorts_im_message_state_monitor");
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                event.putString("" + key, "" + value);
            }
            event.reportNow();
        }
    }

    /**
     * Obtains the chat token and returns whether one was applied or a query was posted. It returns
     * false when logged out, when another query holds the running flag, or while the backoff
     * window is still open.
     */
    @Override
    public final boolean isTest() {
        if (isDatabaseDisabled()) {
            return false;
        }
        Runnable task = this.tokenTask;
        // Admission is serialised on the tokenTask object, so the flag check and the retry time
        // update happen together for competing callers.
        synchronized (task) {
            if (!this.tokenQueryRunning.compareAndSet(false, true)) {
                return false;
            }
            // Each admitted call sets the earliest retry time to now + 5000 + 5000 * failCount
            // ms, capped at 120000. With 3 earlier failures that is 20000 ms; from 23 failures on
            // the cap applies (5000 + 5000 * 23 = 120000). Later calls are refused until that
            // moment has passed.
            if (System.currentTimeMillis() >= this.tokenRetryTime) {
                long delay = 5000L;
                if (this.tokenFailCount > 0L) {
                    delay = 5000L + 5000L * this.tokenFailCount;
                }
                if (delay > 120000L) {
                    delay = 120000L;
                }
                this.tokenRetryTime = (System.currentTimeMillis() + delay);
            } else {
                tokenQueryRunning.set(false);
                return false;
            }
            if (this.tokenListener != null) {
                tokenQueryRunning.set(false);
                return false;
            }
            this.tokenListener = null;
        }
        // The cache is keyed by uid. On a hit the token is applied at once, the flag is released
        // and the fail count is reset, with no network request.
        String token = CMIMCache.loadCMIMTokenFromCacheFile(AccountManager.getInstance().getUid());
        if ((token != null) && (token.length() > 0)) {
            setUserId(token);
            if (this.tokenListener != null) {
                CMIMQueryTokenListener listener = this.tokenListener;
            }
            synchronized (this) {
                tokenQueryRunning.set(false);
                this.tokenListener = null;
                this.tokenFailCount = 0L;
            }
            return true;
        }
        // On a miss both the token and config cache files are deleted. A later queryConfig
        // therefore finds no cached config and goes to the network.
        CMIMCache.removeCMIMTokenCacheFile();
        CMIMCache.removeCMIMConfigCacheFile();
        // Only the request moves to BackgroundThread. The running flag stays set until tokenTask's
        // callbacks or its send-failure branch clear it.
        BackgroundThread.getHandler().post(tokenTask);
        return true;
    }

    /**
     * Requests a token for the current uid, sending it as both userid and tuid along with the
     * session token. Every success, error and exception path ends by clearing the listener and the
     * running flag.
     */
    private Runnable tokenTask = new Runnable() {
        @Override
        public final void run() {
            // Removing pending posts of this same Runnable collapses repeated posts into the run
            // now executing.
            BackgroundThread.getHandler().removeCallbacks(CMIMHelper.this.tokenTask);
            CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERYING-CMIM-TOKEN");
            Map<String, String> urlParams = new HashMap<String, String>();
            String uid = AccountManager.getInstance().getUid();
            urlParams.put("userid", uid);
            urlParams.put("tuid", uid);
            String token = SessionManager.getInstance().getToken();
            urlParams.put("token", token);
            CMHttpClient.CMHttpEventListener listener = new CMHttpClient.CMHttpEventListener() {
                @Override
                public final void onFailure(CMHttpResponse response) {
                    // Transport failures pass the client's error code and message straight to
                    // onTokenQueryFailed.
                    int code = response.errorCode;
                    String data = response.errorMessage;
                    onTokenQueryFailed(code, data);
                }

                // Expects a body with a "data" object holding code, userId and token. A missing
                // data object gives -1, a missing userId or token gives -2, and a code other than
                // 200 is passed through as the failure code.
                @Override
                public final void onSuccess(CMHttpResponse response) {
                    try {
                        String data = response.getBody();
                        JSONObject json = null;
                        if ((data != null) && (!data.isEmpty())) {
                            JSONObject info = new JSONObject(data);
                            json = info.optJSONObject("data");
                        }
                        if ((json != null) && ((json instanceof JSONObject))) {
                            // code defaults to 0 when absent, so a response without a code is
                            // treated as a failure with code 0.
                            int code = json.optInt("code", 0);
                            String uid = json.optString("userId");
                            String token = json.optString("token");
                            if ((!TextUtils.isEmpty(uid)) && (!TextUtils.isEmpty(token))) {
                                if (code == 200) {
                                    AccountManager accountManager = AccountManager.getInstance();
                                    String userId = accountManager.getUid();
                                    // The returned userId must equal the uid logged in when the
                                    // response arrives. If the response says "123" while the
                                    // account is "456", the failure is -3 with "456/123" in the
                                    // message.
                                    if (uid.contentEquals(userId)) {
                                        new StringBuilder("QUERY CMIM TOKEN SUCCESSED User(").append(uid)
                                                .append(") Token(").append(token).append(")");
                                        CMIMLoggerInterface.logDebug();
                                        CMIMHelperInterface.getInstance().setExtra("CMIM",
                                                "QUERY-CMIM-TOKEN-SUCCESSED UID(" + uid + ")");
                                        // Saved under the uid, so the next isTest call finds it in
                                        // the cache and skips the network.
                                        CMIMCache.saveCMIMTokenToCacheFile(uid, token);
                                        setUserId(token);
                                        if (tokenListener != null) {
                                            CMIMQueryTokenListener listener = tokenListener;
                                        }
                                        synchronized (this) {
                                            tokenListener = null;
                                            tokenFailCount = 0L;
                                            tokenQueryRunning.set(false);
                                        }
                                    } else {
                                        onTokenQueryFailed(-3, "QUERY CMIM TOKEN SUCCESSED, BUT DIFFERENT CURRENT UID("
                                                + userId + "/" + uid + ")");
                                    }
                                } else {
                                    onTokenQueryFailed(code, "");
                                }
                            } else {
                                onTokenQueryFailed(-2, "QUERY CMIM TOKEN JSON ERROR");
                            }
                        } else {
                            onTokenQueryFailed(-1, "QUERY CMIM TOKEN DATA ERROR");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        synchronized (this) {
                            CMIMHelper.this.tokenListener = null;
                            ++CMIMHelper.this.tokenFailCount;
                            CMIMHelper.this.tokenQueryRunning.set(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (this) {
                            CMIMHelper.this.tokenListener = null;
                            ++CMIMHelper.this.tokenFailCount;
                            CMIMHelper.this.tokenQueryRunning.set(false);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        synchronized (this) {
                            CMIMHelper.this.tokenListener = null;
                            ++CMIMHelper.this.tokenFailCount;
                            CMIMHelper.this.tokenQueryRunning.set(false);
                        }
                    }

                }

                // Logs an error only for a non-empty message, so server codes passed with "" are
                // not logged as errors. It then records the failure via setExtra, raises the fail
                // count and releases the flag.
                private void onTokenQueryFailed(int code, String data) {
                    if ((data != null) && (!data.isEmpty())) {
                        CMIMLoggerInterface.logError();
                    }
                    if (tokenListener != null) {
                        CMIMQueryTokenListener listener = tokenListener;
                    }
                    CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-CMIM-TOKEN-FAILED(" + code + ") " + data);
                    synchronized (this) {
                        tokenListener = null;
                        ++tokenFailCount;
                        tokenQueryRunning.set(false);
                    }
                }
            };
            // Header "d" carries the value from Commons.getAndroidIdMd5 and "t" the send time in
            // ms.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("d", Commons.getAndroidIdMd5(BloodEyeApplication.getAppContext()));
            headers.put("t", "" + System.currentTimeMillis());
            // A false return means the request was not sent and no callback will come. The branch
            // below therefore does the failure bookkeeping itself.
            boolean success = CMHttpHelper.requestWithParams(getTokenUrl(), urlParams, headers, listener);
            if (!success) {
                synchronized (this) {
                    CMIMHelper.this.tokenListener = null;
                    ++CMIMHelper.this.tokenFailCount;
                    CMIMHelper.this.tokenQueryRunning.set(false);
                }
                CMIMLoggerInterface.logInfo();
            } else {
                CMIMLoggerInterface.logInfo();
            }
        }
    };

    /**
     * Fetches the chat config for the calling listener. It returns false for a null or empty
     * selfUid, when logged out, when a query is running, inside the backoff window, or while an
     * earlier listener is still pending. The listener must be non-null, because a cache hit calls
     * it at once.
     */
    @Override
    public final boolean queryConfig(String selfUid, CMIMQueryConfigListener listener) {
        if ((selfUid == null) || (selfUid.isEmpty())) {
            return false;
        }
        if (isDatabaseDisabled()) {
            return false;
        }
        synchronized (this) {
            if (!this.configQueryRunning.compareAndSet(false, true)) {
                return false;
            }
            // Same backoff as the token query: 5000 + 5000 * configFailCount ms, capped at 120000,
            // so 2 failures give 15000 ms. It is recomputed whenever a call is admitted.
            // After that, calls before that time are refused.
            if (System.currentTimeMillis() >= this.configRetryTime) {
                long delay = 5000L;
                if (this.configFailCount > 0L) {
                    delay = 5000L + 5000L * this.configFailCount;
                }
                if (delay > 120000L) {
                    delay = 120000L;
                }
                this.configRetryTime = (System.currentTimeMillis() + delay);
            } else {
                configQueryRunning.set(false);
                return false;
            }
            // A listener still set means an earlier result has not been delivered yet, so this
            // call backs out and releases the flag.
            if (this.configListener != null) {
                configQueryRunning.set(false);
                return false;
            }
            this.configListener = listener;
        }
        String config = CMIMCache.loadCMIMConfigFromCacheFile();
        if ((config != null) && (config.length() > 0)) {
            // On a cache hit, the cached JSON text is applied through setDeviceId and given to the
            // listener with code 0 on the caller's own thread. After a miss, the listener is
            // called later from the HTTP callback on another thread.
            setDeviceId(config);
            listener.onResult(0, config);
            synchronized (this) {
                this.configListener = null;
                this.configFailCount = 0L;
                configQueryRunning.set(false);
            }
            return true;
        }
        // Removes a cache file that was present but empty before fetching from the network.
        CMIMCache.removeCMIMConfigCacheFile();
        BackgroundThread.getHandler().post(configTask);
        return true;
    }

    /**
     * Builds the same identity fields as getExtras on top of the common params, except the session
     * token, and sends them to the config URL without extra headers.
     */
    private Runnable configTask = new Runnable() {
        @Override
        public final void run() {
            BackgroundThread.getHandler().removeCallbacks(CMIMHelper.this.configTask);
            Map<String, String> params = new HashMap<String, String>();
            Map<String, String> commons = Commons.getCommonParams();
            if (commons != null) {
                params.putAll(commons);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(AccountManager.getInstance().getUid());
            String uid = builder.toString();
            builder = new StringBuilder();
            builder.append(GCMRegistrar.getRegistrationId(BloodEyeApplication.getAppContext()));
            String pushToken = builder.toString();
            builder = new StringBuilder();
            CMIMHelperInterface.getInstance();
            // loginType becomes "0" and deviceType below becomes "2", the same values getExtras
            // sends.
            builder.append(0);
            params.put("loginType", builder.toString());
            params.put("deviceToken", "");
            params.put("userId", uid);
            params.put("appId", "" + CMIMHelperInterface.getInstance().getKeyPrefix());
            params.put("deviceId", "" + CMIMHelperInterface.getInstance().getCacheKey());
            builder = new StringBuilder();
            CMIMHelperInterface.getInstance();
            builder.append(2);
            params.put("deviceType", builder.toString());
            params.put("pushToken", pushToken);
            params.put("timestamp", "" + System.currentTimeMillis());
            // cmimToken carries whatever user id the token query applied, so the config request is
            // tied to that token.
            params.put("cmimToken", "" + CMIMHelperInterface.getInstance().getUserId());
            params.put("networkType", "" + InfoCommonImpl.getNetworkType());
            if (AccountManager.getInstance().isLoggedIn()) {
                params.put("countryCode", "" + AccountManager.getInstance().getCurrentAccount().countryCode);
            }
            Location location = LocationUtil.getInstance().getLastLocation();
            if (location != null) {
                params.put("x", "" + location.getLatitude());
                params.put("y", "" + location.getLongitude());
            }
            CMHttpClient.CMHttpEventListener listener = new CMHttpClient.CMHttpEventListener() {
                @Override
                public final void onFailure(CMHttpResponse response) {
                    int code = response.errorCode;
                    String data = response.errorMessage;
                    onConfigQueryFailed(code, data);
                }

                // The "data" object is turned back into JSON text, cached, applied through
                // setDeviceId and delivered with code 0. A missing body or data object fails with
                // -1.
                @Override
                public final void onSuccess(CMHttpResponse response) {
                    try {
                        String data = response.getBody();
                        JSONObject json = null;
                        if ((data != null) && (!data.isEmpty())) {
                            JSONObject info = new JSONObject(data);
                            json = info.optJSONObject("data");
                        }
                        if ((json != null) && ((json instanceof JSONObject))) {
                            data = json.toString();
                            if ((data != null) && (!data.isEmpty())) {
                                CMIMLoggerInterface.logDebug();
                                CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-CMIM-CONFIG-SUCCESSED");
                                CMIMCache.saveCMIMConfigToCacheFile(data);
                                setDeviceId(data);
                                if (configListener != null) {
                                    configListener.onResult(0, data);
                                }
                                synchronized (CMIMHelper.this) {
                                    CMIMHelper.this.configListener = null;
                                    CMIMHelper.this.configFailCount = 0L;
                                    CMIMHelper.this.configQueryRunning.set(false);
                                }
                            } else {
                                onConfigQueryFailed(-2, "QUERY CMIM CONFIG JSON ERROR");
                            }
                        } else {
                            onConfigQueryFailed(-1, "QUERY CMIM CONFIG DATA ERROR");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (configListener != null) {
                            configListener.onResult(-1, null);
                        }
                        synchronized (CMIMHelper.this) {
                            CMIMHelper.this.configListener = null;
                            ++CMIMHelper.this.configFailCount;
                            CMIMHelper.this.configQueryRunning.set(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (configListener != null) {
                            configListener.onResult(-1, null);
                        }
                        synchronized (CMIMHelper.this) {
                            CMIMHelper.this.configListener = null;
                            ++CMIMHelper.this.configFailCount;
                            CMIMHelper.this.configQueryRunning.set(false);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        if (configListener != null) {
                            configListener.onResult(-1, null);
                        }
                        synchronized (CMIMHelper.this) {
                            CMIMHelper.this.configListener = null;
                            ++CMIMHelper.this.configFailCount;
                            CMIMHelper.this.configQueryRunning.set(false);
                        }
                    }

                }

                // The listener receives the failure code with a null config before it is cleared.
                // The fail count then rises so the next queryConfig waits longer.
                private void onConfigQueryFailed(int code, String data) {
                    if ((data != null) && (!data.isEmpty())) {
                        CMIMLoggerInterface.logError();
                    }
                    CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-CMIM-CONFIG-FAILED(" + code + ") " + data);
                    if (configListener != null) {
                        configListener.onResult(code, null);
                    }
                    synchronized (this) {
                        configListener = null;
                        ++configFailCount;
                        configQueryRunning.set(false);
                    }
                }
            };
            boolean success = CMHttpHelper.requestWithParams(getConfigUrl(), params, null, listener);
            // An unsent request is counted as a failure right away, because no HTTP callback will
            // follow to clear the state.
            if (!success) {
                synchronized (this) {
                    CMIMHelper.this.configListener = null;
                    ++CMIMHelper.this.configFailCount;
                    CMIMHelper.this.configQueryRunning.set(false);
                }
                CMIMLoggerInterface.logInfo();
                CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY_CMIM_CONFIG_FAILED");
            } else {
                CMIMLoggerInterface.logInfo();
                CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERYING_CMIM_CONFIG");
            }
        }
    };

    /**
     * Its only action is to drop other pending posts of itself from the BackgroundThread handler.
     */
    private Runnable idleTask = new Runnable() {
        @Override
        public final void run() {
            BackgroundThread.getHandler().removeCallbacks(CMIMHelper.this.idleTask);
        }
    };

    @Override
    public final boolean isInitialized() {
        return enabled2;
    }

    /**
     * Fixed value. getExtras and configTask also send it as appId.
     */
    @Override
    public final String getKeyPrefix() {
        return "cheez";
    }

    /**
     * Starts an HTTP DNS lookup and returns true only when the request was actually sent. It does
     * nothing unless getNetworkType() is above 0. On the first call httpDnsRetryTime is 0, so it
     * is set 5 s ahead and the call carries on. A call 2 s later is refused, and one at 6 s passes
     * if no URL is pending and the flag is free.
     */
    @Override
    public final boolean isTest2() {
        if (getNetworkType() > 0) {
            synchronized (this) {
                if (0L == httpDnsRetryTime) {
                    httpDnsRetryTime = (System.currentTimeMillis() + 5000L);
                } else if (System.currentTimeMillis() < httpDnsRetryTime) {
                    return false;
                }
                if ((this.httpDnsNodeUrl != null) && (this.httpDnsNodeUrl.isEmpty() == false)) {
                    return false;
                }

                if (!this.httpDnsQueryRunning.compareAndSet(false, true)) {
                    return false;
                }
            }
            // Pushed 5 s ahead at every admitted attempt, so attempts are spaced at least 5000 ms
            // apart whatever their outcome.
            httpDnsRetryTime = (System.currentTimeMillis() + 5000L);
            // CMIMCore chooses the next URL. A null or empty result means there is nothing to
            // query, so the flag is released and false is returned.
            httpDnsNodeUrl = CMIMCore.getUnCompleteHttpDnsNodeUrl(true);
            if ((httpDnsNodeUrl != null) && (false == httpDnsNodeUrl.isEmpty())) {
                httpDnsQueryStart = System.currentTimeMillis();
                httpDnsQueryEnd = 0L;
                boolean success = CMHttpHelper.request(httpDnsNodeUrl, new CMHttpClient.CMHttpEventListener() {
                    @Override
                    public final void onFailure(CMHttpResponse response) {
                        // On failure, reports the error code, HTTP status, message and elapsed ms
                        // to CMIMCore while the URL is still set.
                        httpDnsQueryEnd = System.currentTimeMillis();
                        int delay = (int) (httpDnsQueryEnd - httpDnsQueryStart);
                        if ((httpDnsNodeUrl != null) && (false == httpDnsNodeUrl.isEmpty())) {
                            CMIMCore.onFailedQueryHttpDnsNodeUrl(httpDnsNodeUrl, response.errorCode, response.statusCode, response.errorMessage, delay);
                        }
                        CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-HTTPDNS-FAILED-A(" + response.errorCode +
                                ", " + response.statusCode + ") " + delay + " " + httpDnsNodeUrl);
                        synchronized (this) {
                            httpDnsNodeUrl = null;
                            httpDnsQueryRunning.set(false);
                        }
                    }

                    // A non-empty body goes to CMIMCore, and a result of 0 counts as success. A
                    // non-zero result is reported back as a failure with error code 0 and the
                    // body. An empty body is reported with the response's own error code. For a
                    // start at 1000 ms and an end at 1350 ms, the delay is 350.
                    @Override
                    public final void onSuccess(CMHttpResponse response) {
                        httpDnsQueryEnd = System.currentTimeMillis();
                        int delay = (int) (httpDnsQueryEnd - httpDnsQueryStart);
                        if ((httpDnsNodeUrl != null) && (false == httpDnsNodeUrl.isEmpty())) {
                            String data = response.getBody();
                            if ((data != null) && (false == data.isEmpty())) {
                                int result = CMIMCore.onSuccessedQueryHttpDnsNodeUrl(httpDnsNodeUrl, data);
                                if (result == 0) {
                                    CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-HTTPDNS-SUCCESSED(" + response.errorCode +
                                            ", " + response.statusCode + ") " + delay + " " + httpDnsNodeUrl);
                                } else {
                                    CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-HTTPDNS-FAILED-C(" + response.errorCode +
                                            ", " + response.statusCode + ") " + delay + " " + httpDnsNodeUrl);
                                    CMIMCore.onFailedQueryHttpDnsNodeUrl(httpDnsNodeUrl, 0, response.statusCode, response.getBody(), delay);
                                }
                            } else {
                                CMIMHelperInterface.getInstance().setExtra("CMIM", "QUERY-HTTPDNS-FAILED-B(" + response.errorCode +
                                        ", " + response.statusCode + ") " + delay + " " + httpDnsNodeUrl);
                                CMIMCore.onFailedQueryHttpDnsNodeUrl(httpDnsNodeUrl, response.errorCode, response.statusCode, response.getBody(), delay);
                            }
                        }
                        // Every callback ends by clearing the URL and the flag. Without this,
                        // isTest2 would refuse forever, because a non-empty URL or a set flag
                        // blocks it.
                        synchronized (this) {
                            httpDnsNodeUrl = null;
                            httpDnsQueryRunning.set(false);
                        }
                    }
                });
                // Not sent: the state is cleared here, and the method falls through to return
                // false.
                if (!success) {
                    synchronized (this) {
                        httpDnsNodeUrl = null;
                        httpDnsQueryRunning.set(false);
                    }
                } else {
                    return true;
                }
            } else {
                this.httpDnsQueryRunning.set(false);
            }
        }
        return false;
    }

    /**
     * Reports one connection measurement as a tracer event and a debug log line. It does nothing
     * when uid or host is empty. Location goes in as x and y, or empty strings when unknown.
     * String.valueOf turns null text fields into "null".
     */
    @Override
    public final void reportDetailedEvent(String uid, long timestamp, long conntype,
                                    long connstate, long nettype, long netchangecount,
                                    long netchangedelay, long netchangetype, String host,
                                    String dnsip, long port, long parsedelay,
                                    long connectdelay, long senddelay, long recvdelay,
                                    long fulldelay, long reportnumber, String localdns,
                                    int httpdnstype, String httpdnsname, String httpdnsurl) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (TextUtils.isEmpty(host)) {
            return;
        }
        Location location = LocationUtil.getInstance().getLastLocation();
        String x = location != null ? "" + location.getLatitude() : "";
        String y = location != null ? "" + location.getLongitude() : "";
        com.cm.kinfoc.BaseTracerImpl event = new BaseTracerImpl("shorts_im_tcp_connect_time2");
        event.putString("uid", String.valueOf(uid))
                .putString("x", x)
                .putString("y", y)
                .putLong("timestamp", (timestamp / 1000L))
                .putLong("conntype", conntype)
                .putLong("connstate", connstate)
                .putLong("nettype", nettype)
                .putLong("netchangecount", netchangecount)
                .putLong("netchangedelay", netchangedelay)
                .putLong("netchangetype", netchangetype)
                .putString("host", String.valueOf(host))
                .putString("dnsip", String.valueOf(dnsip))
                .putLong("port", port)
                .putLong("parsedelay", parsedelay)
                .putLong("connectdelay", connectdelay)
                .putLong("senddelay", senddelay)
                .putLong("recvdelay", recvdelay)
                .putLong("fulldelay", fulldelay)
                .putLong("reportnumber", reportnumber)
                .putString("localdns", String.valueOf(localdns))
                .putString("httpdnstype", String.valueOf(httpdnstype))
                .putString("httpdnsname", String.valueOf(httpdnsname))
                .putString("httpdnsurl", String.valueOf(httpdnsurl))
                .report();
        // The log line repeats the event fields in a compact form for the file debug log.
        StringBuilder info = new StringBuilder();
        info.append("REPORT-CONN");
        info.append(" NUMBER(").append(reportnumber).append(")");
        info.append(" USER(").append(uid).append(")");
        info.append(" TIME(").append(timestamp).append(")");
        info.append(" CONN(").append(conntype).append(",").append(connstate).append(")");
        info.append(" NET(").append(nettype).append(":").append(netchangecount)
                .append(",").append(netchangetype).append(",").append(netchangedelay).append(")");
        info.append(" NODE(").append(host).append(",").append(dnsip).append(":").append(port);
        info.append(" DELAY(").append(parsedelay).append(",").append(connectdelay)
                .append(",").append(senddelay).append(",").append(recvdelay)
                .append(",").append(fulldelay).append(")");
        info.append(" LOCALDNS(").append(localdns).append(")");
        info.append(" HTTPDNS(").append(httpdnstype).append(",").append(httpdnsname)
                .append(",").append(httpdnsurl).append(")");
        LogHelper.fileDebug("CMIM", info.toString());
    }

    /**
     * Reports one HTTP DNS query outcome as a tracer event and a debug log line, skipping calls
     * without a URL. All numbers are sent as strings.
     */
    @Override
    public final void reportEvent(int httpdnstype, String httpdnsname, String httpdnsurl,
                            int errorcode, int responsecode, String responsenodes,
                            String localdns, int querydelay) {
        if ((httpdnsurl == null) || (httpdnsurl.isEmpty())) {
            return;
        }
        // Only a null localdns is replaced with getDnsServers(). An empty string is kept as given.
        if (localdns == null) {
            localdns = getDnsServers();
        }
        com.cm.kinfoc.BaseTracerImpl event = new BaseTracerImpl("shorts_cmim_httpdns");
        event.putString("httpDnsType", String.valueOf(httpdnstype))
                .putString("httpDnsName", String.valueOf(httpdnsname))
                .putString("httpDnsUrl", String.valueOf(httpdnsurl))
                .putString("errorCode", String.valueOf(errorcode))
                .putString("responseCode", String.valueOf(responsecode))
                .putString("responseNodes", String.valueOf(responsenodes))
                .putString("localDns", String.valueOf(localdns))
                .putString("queryDelay", String.valueOf(querydelay))
                .report();
        // The same values are written in a compact form to the file debug log.
        StringBuilder info = new StringBuilder();
        info.append("REPORT-HTTPDNS ");
        info.append(" ECODE(").append(errorcode).append(")");
        info.append(" RCODE(").append(responsecode).append(")");
        info.append(" RNODES(").append(responsenodes).append(")");
        info.append(" DELAY(").append(querydelay).append(")");
        info.append(" LOCALDNS(").append(localdns).append(")");
        info.append(" HTTPDNS(").append(httpdnstype).append(",").append(httpdnsname)
                .append(",").append(httpdnsurl).append(")");
        LogHelper.fileDebug("CMIM", info.toString());
    }
}
