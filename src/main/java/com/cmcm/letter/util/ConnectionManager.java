/*
 * Keeps one connection to the Rong IM server for the signed-in account, getting and caching an
 * access token first when needed. connect runs realConnect, which either connects with a recent
 * stored token or asks for a new one. Results come back as EventBus events (AccessTokenResult,
 * ConnectEvent) on the main thread. These update connectState, schedule retries and notify
 * OnConnectListeners. The token and its save time live in default SharedPreferences, read and
 * written by realConnect, hasValidToken, clearToken and the token handler. disconnect disables the
 * instance, logs out, clears the token and drops the singleton, so the next getInstance builds a
 * fresh, enabled manager.
 */
package com.cmcm.letter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.event.ConnectEvent;
import com.torrovex.cmvideo.chat.request.ChatRequestManager;
import com.torrovex.cmvideo.chat.request.result.AccessTokenResult;
import com.torrovex.cmvideo.chat.util.CRLog;
import com.torrovex.cmvideo.chat.util.ChatRoomClient;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;

import java.util.HashSet;

public class ConnectionManager {
    private final int STATE_DISCONNECTED = 0;
    private final int STATE_CONNECTING = 1;
    private final int STATE_CONNECTED = 2;
    private final int STATE_FAILED = 3;
    private static ConnectionManager instance;
    private static final String logTag = ConnectionManager.class.getCanonicalName();
    private SharedPreferences preferences;
    private boolean connected = false;
    /**
     * realConnect sets CONNECTING. Events then set CONNECTED on success, or FAILED on error, retry
     * exhaustion or timeout. connect won't start while CONNECTING or CONNECTED.
     */
    private int connectState = STATE_DISCONNECTED;
    /**
     * Stays the guest id until a successful token result supplies the server's user id.
     */
    private static String userId = "GUEST";
    /**
     * Set only by disconnect; once true, connect returns early and both event handlers ignore
     * their events.
     */
    private boolean disabled;
    /**
     * Consecutive token-request failures; reset to 0 on success, and retries stop after the
     * fourth.
     */
    private int tokenRetryCount;
    /**
     * Grows on every non-success ConnectEvent and resets to 0 on success; only the token-error
     * branch uses it as a retry limit.
     */
    private int connectRetryCount;
    /**
     * Set by resetTimeout at each attempt; timeoutChecker measures against it.
     */
    private long lastConnectTime;
    // marks a connect attempt as failed when it is still pending after 9 seconds
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            // resetTimeout cancels any earlier checker, so the pending one belongs to the latest
            // attempt and runs 10000 ms after it; e.g. an attempt at t=0 is checked at t=10000,
            // and 10000 ≥ 9000 passes.
            if(9000L <= System.currentTimeMillis() - lastConnectTime) {
                // Only a still-pending attempt is failed; CONNECTED or FAILED states are left
                // alone, and no listener is told.
                if(connectState == STATE_CONNECTING) {
                    connectState = STATE_FAILED;
                }
            }
        }
    };
    private int pendingCount = 0;
    /**
     * A HashSet, so adding the same listener twice keeps one entry; disconnect empties it.
     */
    private HashSet<OnConnectListener> listeners = new HashSet<>();
    private long lastTokenTime;

    public interface OnConnectListener {
        void onConnectChanged(boolean success);
    }

    private ConnectionManager() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(BloodEyeApplication.getInstance());
        // The chat client and IM library are initialised here, before any connect can run.
        ChatRoomClient.getInstance();
        ChatRoomClient.initIm();
        this.disabled = false;
    }

    public static ConnectionManager getInstance() {
        // Locks on the logTag string, the same lock connect, isConnected and disconnect use, so
        // creation and teardown don't interleave.
        synchronized(logTag) {
            if(instance == null) {
                instance = new ConnectionManager();
                // Registration lets the onEventMainThread methods receive ConnectEvent and
                // AccessTokenResult posts; without it no connect result would reach this manager.
                if(!EventBus.getDefault().isRegistered(instance)) {
                    EventBus.getDefault().register(instance);
                }

                // Each fresh instance starts with the RongIMDelegate listener, since disconnect
                // clears the set.
                ConnectionManager.instance.listeners.add(RongIMDelegate.getInstance());
            }

            return instance;
        }
    }

    public final void connect() {
        LogHelper.d("ConnectionManager", " mConnectState = " + this.connectState);
        synchronized(logTag) {
            // DISCONNECTED and FAILED proceed to realConnect; disabled, connecting or connected
            // return here.
            if(this.disabled || this.connectState == STATE_CONNECTED || this.connectState == STATE_CONNECTING) {
                return;
            }
        }
        this.realConnect();
    }

    private void realConnect() {
        // State is set and the timeout armed before either branch, so the token-request path also
        // ends in FAILED if no token ever arrives.
        this.connectState = STATE_CONNECTING;
        this.resetTimeout();
        LogHelper.d("realConnect", Log.getStackTraceString(new Throwable()));
        if(hasValidToken()) {
            this.lastTokenTime = System.currentTimeMillis();
            // The same preference key hasValidToken just checked and the AccessTokenResult handler
            // writes.
            String token = PreferenceManager.getDefaultSharedPreferences(BloodEyeApplication.getInstance()).getString("access_token_key2", "");
            this.connectToRong(token);
        } else {
            AccountInfo info = AccountManager.getInstance().getCurrentAccount();
            // The reply arrives as AccessTokenResult, whose handler stores the token and calls
            // realConnect again, which then takes the stored-token branch.
            requestAccessToken(info.uid, info.nickName, info.headImgUrl);
        }

    }

    private void connectToRong(String s_token) {
        KewlLiveLogger.log("ConnectionManager::connect stoken =".concat(String.valueOf(s_token)));
        // Each outcome becomes a posted ConnectEvent, so all state changes happen in
        // onEventMainThread(ConnectEvent) on the main thread rather than in this callback.
        RongIMClient.connect(s_token, new RongIMClient.ConnectCallback() {
            @Override
            public final void onError(RongIMClient.ErrorCode errorCode) {
                KewlLiveLogger.log("ConnectionManager::connect to server onError " + errorCode.getValue() + " " + errorCode.getMessage());
                ConnectEvent connectEvent = new ConnectEvent(errorCode.getValue());
                EventBus.getDefault().post(connectEvent);
            }

            @Override
            public final void onTokenIncorrect() {
                KewlLiveLogger.log("ConnectionManager::connect to server onTokenIncorrect");
                ConnectEvent connectEvent = new ConnectEvent(102);
                EventBus.getDefault().post(connectEvent);
            }

            @Override
            public final void onSuccess(String o) {
                KewlLiveLogger.log("ConnectionManager::connect to server success");
                // The same code 0 that setConnected(true) posts.
                ConnectEvent connectEvent = new ConnectEvent(0);
                EventBus.getDefault().post(connectEvent);
            }
        });
    }

    private static void requestAccessToken(String uid, String nickname, String headImgurl) {
        ChatRequestManager.getInstance().requestAccessToken(uid, nickname, headImgurl);
    }

    private void resetTimeout() {
        this.lastConnectTime = System.currentTimeMillis();
        // Removing first keeps at most one pending checker, so repeated attempts don't pile up
        // timeouts.
        MainThreadHandler.removeCallbacks(this.timeoutChecker);
        MainThreadHandler.postDelayed(this.timeoutChecker, 10000L);
    }

    public final void disconnect(Context context) {
        (new StringBuilder("Start:")).append(System.currentTimeMillis());
        synchronized(logTag) {
            // Set first, so any event handled after this point is ignored by this object.
            this.disabled = true;
            this.listeners.clear();
            KewlLiveLogger.log("ConnectionManager::disConnect");
            RongIMClient.getInstance().logout();
            LogHelper.d("ConnectionManager::disConnect : ", Log.getStackTraceString(new Throwable()));
            clearToken(context);
            // getInstance still returns this object here because instance is nulled only at the
            // end; setConnected(false) only clears the flag and posts nothing.
            getInstance().setConnected(false);
            if(EventBus.getDefault().isRegistered(instance)) {
                EventBus.getDefault().unregister(instance);
            }

            // The next getInstance builds a new manager, registers it and adds the delegate
            // listener again; this object stays disabled.
            instance = null;
        }
    }

    private static void clearToken(Context context) {
        ChatRequestManager.getInstance().accessToken = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Clearing both keys makes the next realConnect request a new token instead of reusing
        // this one.
        preferences.edit().putString("access_token_key2", "").commit();
        preferences.edit().putLong("access_token_date", 0L).commit();
    }

    // a stored token is reused for up to six hours
    private static boolean hasValidToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BloodEyeApplication.getInstance());
        String token = preferences.getString("access_token_key2", "");
        long lastTokenDate = preferences.getLong("access_token_date", 0L);
        long currentTime = System.currentTimeMillis();

        (new StringBuilder("token:")).append(token).append("\nlastTime:").append(lastTokenDate).append("\ncurTime:").append(currentTime);
        if(!TextUtils.isEmpty(token)) {
            long timeInvalterval = currentTime - lastTokenDate;
            // The comparison is strict: a token saved 5 h 59 min ago is reused, and one saved
            // exactly 6 h ago is not. A clock set backwards gives a negative difference, which
            // still counts as valid.
            return timeInvalterval < 21600000L;
        } else {
            return false;
        }
    }

    public void onEventMainThread(ConnectEvent connectEvent) {
        CRLog.log();
        if(!this.disabled) {
            if(connectEvent.isSucceeded()) {
                LogHelper.d("ConnectEvent", " connected success");
                this.connected = true;
                this.connectRetryCount = 0;
                this.connectState = STATE_CONNECTED;
                this.notifyListeners(true);
            } else if(connectEvent.isKicked()) {
                LogHelper.d("ConnectEvent", " connected token errror mConnectRetryCount " + this.connectRetryCount);
                // The token is cleared before retrying so the next attempt can't reuse the
                // rejected one. Retries run 2 s apart while the count is 1 to 4; the fifth such
                // event marks the state FAILED without notifying listeners.
                ++this.connectRetryCount;
                clearToken(BloodEyeApplication.getInstance());
                if(this.connectRetryCount <= 4) {
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            AccountInfo info = AccountManager.getInstance().getCurrentAccount();
                            requestAccessToken(info.uid, info.nickName, info.headImgUrl);
                        }
                    }, 2000L);
                    // connectState stays CONNECTING while the retry is pending, so connect() calls
                    // made meanwhile return early.
                    this.connected = false;
                    this.notifyListeners(false);
                } else {
                    this.connectState = STATE_FAILED;
                }
            } else {
                LogHelper.d("ConnectEvent", " connected error " + connectEvent.getCode());
                // Other errors fail at once with no retry scheduled here.
                this.notifyListeners(false);
                ++this.connectRetryCount;
                this.connectState = STATE_FAILED;
            }

        }
    }

    public void onEventMainThread(AccessTokenResult result) {
        CRLog.log();
        if(!this.disabled) {
            if(result.isSuccess()) {
                (new StringBuilder("Chatroomactivity::onEventMainThread::AccessTokenResult::connect to Rongyun server result.data.userId = ")).append(result.data.userId);
                CRLog.log();
                // The token is stored with the current time, which lets hasValidToken accept it
                // when realConnect runs next.
                ChatRequestManager.getInstance().accessToken = result.data.token;
                this.preferences.edit().putString("access_token_key2", result.data.token).commit();
                this.preferences.edit().putLong("access_token_date", System.currentTimeMillis()).commit();
                userId = result.data.userId;
                this.tokenRetryCount = 0;
                this.realConnect();
            } else {
                ++this.tokenRetryCount;
                // Up to four retries, 2 s apart; after that nothing more is scheduled and the
                // pending attempt is left for the timeout checker to fail.
                if(this.tokenRetryCount <= 4) {
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            AccountInfo info = AccountManager.getInstance().getCurrentAccount();
                            requestAccessToken(info.uid, info.nickName, info.headImgUrl);
                        }
                    }, 2000L);
                }
            }

        }
    }

    public final synchronized boolean isReadyToConnect() {
        // Checks the current singleton, not this object; after disconnect these differ, because
        // getInstance then builds a new manager.
        if(AccountManager.getInstance().isLoggedIn() && !getInstance().isConnected()) {
            ConnectionManager manager = getInstance();
            if(!(manager.connectState == STATE_CONNECTED || manager.connectState == STATE_CONNECTING)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isConnected() {
        synchronized(logTag) {
            return this.connected;
        }
    }

    public final void setConnected(boolean _connected) {
        // Setting true also posts a ConnectEvent with code 0 for the handler to process; setting
        // false only clears the flag and leaves connectState as it was.
        if(_connected) {
            ConnectEvent event = new ConnectEvent(0);
            EventBus.getDefault().post(event);
            this.connectState = STATE_CONNECTED;
        }

        this.connected = _connected;
    }

    private void notifyListeners(boolean success) {
        // Every listener gets the same result, in no particular order because the set is a
        // HashSet.
        for(OnConnectListener listener : this.listeners) {
            listener.onConnectChanged(success);
        }

    }
}
