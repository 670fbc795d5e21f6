/*
 * Keeps one cached token per type, stored in ConfigManager, and fetches a fresh one from the
 * server when the cached token is missing, older than three minutes or the user is logged out.
 * getInstance creates at most one manager per type under a static lock, and the constructor loads
 * the stored token and clears it if stale. requestToken answers from the cache, from a
 * QueryTencentLoginTokenMessage request whose string result is saved through setToken, or with
 * failure when nobody is logged in. A read-write lock guards the token and its timestamp while
 * they are written and saved.
 */
package com.cmcm.user;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TencentTokenManager {
    private static final Object instanceLock = new Object();
    /**
     * Keyed by type, so all callers asking for one type share one manager and its stored keys.
     */
    private static SparseArray<TencentTokenManager> instances = new SparseArray();
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private String serverUrl;
    private String token;
    private String tokenKey;
    private long tokenTime;
    private String tokenTimeKey;
    private int type = -1;

    public interface IRequestTokenCallback {
        void onFailure();

        void onSuccess(String token);
    }

    private TencentTokenManager(int type) {
        this.type = type;
        this.lock.writeLock().lock();
        // Types 1 and 2 each get their own storage keys and server address.
        switch (this.type) {
            case 1:
                this.tokenKey = "tencent_login_token";
                this.tokenTimeKey = "tencent_login_token_ts";
                this.serverUrl = ServerAddressUtils.TENCENT_LOGIN_TOKEN_URL;
                break;
            case 2:
                this.tokenKey = "tencent_match_login_token";
                this.tokenTimeKey = "tencent_match_login_token_ts";
                this.serverUrl = ServerAddressUtils.TENCENT_MATCH_LOGIN_TOKEN_URL;
                break;
        }
        this.token = ConfigManager.getInstance().getString(this.tokenKey, null);
        this.tokenTime = ConfigManager.getInstance().getLong(this.tokenTimeKey);
        // A stored token counts as expired after three minutes
        boolean isExpire = System.currentTimeMillis() - this.tokenTime > 180000L;
        this.lock.writeLock().unlock();
        // For example, a token saved 200000 ms ago is past the 180000 ms limit and is cleared, as
        // is any token when no account is logged in.
        if (isExpire || !AccountManager.getInstance().isLoggedIn()) {
            setToken(null);
        }
    }

    public static TencentTokenManager getInstance(int type) {
        TencentTokenManager tencentTokenManager;
        synchronized (instanceLock) {
            tencentTokenManager = instances.get(type);
            if (tencentTokenManager == null) {
                tencentTokenManager = new TencentTokenManager(type);
                instances.put(type, tencentTokenManager);
            }
        }
        return tencentTokenManager;
    }

    public final void setToken(String token) {
        this.lock.writeLock().lock();
        this.token = token;
        // An empty or null token gets time 0, which isTokenExpired treats as long expired, so
        // clearing needs no separate flag.
        this.tokenTime = TextUtils.isEmpty(this.token) ? 0 : System.currentTimeMillis();
        this.lock.writeLock().unlock();
        this.lock.readLock().lock();
        boolean isEmpty = TextUtils.isEmpty(this.token);
        // Cleared tokens are saved as an empty string and time 0, never as null.
        ConfigManager.getInstance().saveString(this.tokenKey, isEmpty ? "" : this.token);
        ConfigManager.getInstance().saveLong(this.tokenTimeKey, isEmpty ? 0 : this.tokenTime);
        this.lock.readLock().unlock();
    }

    private boolean isTokenExpired() {
        return System.currentTimeMillis() - this.tokenTime > 180000L;
    }

    public final boolean hasValidToken() {
        // Login is checked on every call, so logging out makes the token invalid without clearing
        // it.
        return AccountManager.getInstance().isLoggedIn() && !TextUtils.isEmpty(this.token) && !isTokenExpired();
    }

    public final String getToken() {
        return hasValidToken() ? this.token : null;
    }

    public final void requestToken(final IRequestTokenCallback callback) {
        if (hasValidToken()) {
            final String token = getToken();
            // A cached token is still delivered as a posted task on the main thread rather than
            // inside this call.
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null) {
                        callback.onSuccess(token);
                    }
                }
            });
        } else if (AccountManager.getInstance().isLoggedIn()) {
            HttpManager.getInstance().add(new QueryTencentLoginTokenMessage(this.serverUrl, new AsyncActionCallback() {
                @Override
                public final void onResult(int retCode, Object obj) {
                    // Only result code 1 with a String object counts as success; anything else
                    // reports failure and leaves the cached token untouched.
                    if (retCode != 1 || obj == null || !(obj instanceof String)) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }
                    // The token is stored before onSuccess runs, so a getToken call from inside
                    // the callback already sees it.
                    TencentTokenManager.this.setToken((String) obj);
                    if (callback != null) {
                        callback.onSuccess((String) obj);
                    }
                }
            }));
        } else {
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }
}
