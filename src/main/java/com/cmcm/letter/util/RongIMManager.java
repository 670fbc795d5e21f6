/*
 * Connects to RongIM and retries on failure through a chain of Handler messages. Message 1 checks
 * for a stored token, 2 requests a new one, 3 connects, and 4 saves a fetched token. Messages 5, 7
 * and 8 schedule retries after failures, 6 resets the retry count, and 9 notifies listeners on the
 * main thread. SDK callbacks and the token result feed back into the same handler, and every step
 * is ignored unless isRunning is set. The token and its fetch time are kept in default shared
 * preferences.
 */
package com.cmcm.letter.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.request.ChatRequestManager;
import com.torrovex.cmvideo.chat.request.result.AccessTokenResult;

import io.rong.imlib.RongIMClient;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RongIMManager {
    private static RongIMManager instance;
    private static final Object lock = new Object();
    /**
     * Acts only while running and only on CONNECTED, turning that status into message 9.
     */
    private RongIMClient.ConnectionStatusListener connectionStatusListener = new RongIMClient.ConnectionStatusListener() {
        @Override
        public final void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
            if (RongIMManager.this.isRunning.get()) {
                if (status != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    return;
                }
                if (RongIMManager.this.handler != null) {
                    RongIMManager.this.handler.sendEmptyMessage(9);
                }
            }
        }
    };
    private HandlerThread handlerThread = null;
    /**
     * Gate checked by the handler and the status listener; while it is false, every message is
     * dropped.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Maps the connect result onto the handler: error becomes 7, success 6, and a rejected token
     * 8.
     */
    private RongIMClient.ConnectCallback connectCallback = new RongIMClient.ConnectCallback() {
        @Override
        public final void onError(RongIMClient.ErrorCode errorCode) {
            if (RongIMManager.this.handler != null) {
                RongIMManager.this.handler.sendEmptyMessage(7);
            }
        }

        @Override
        public final void onSuccess(String token) {
            if (RongIMManager.this.handler != null) {
                RongIMManager.this.handler.sendEmptyMessage(6);
            }
        }

        @Override
        public final void onTokenIncorrect() {
            if (RongIMManager.this.handler != null) {
                RongIMManager.this.handler.sendEmptyMessage(8);
            }
        }
    };
    private ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();
    /**
     * Walks the listener set under the read lock; it runs on the main thread via message 9.
     */
    private Runnable notifyListenersTask = new Runnable() {
        @Override
        public final void run() {
            RongIMManager.this.listenerLock.readLock().lock();
            for (OnConnectListener listener : RongIMManager.this.connectListeners) {
            }
            RongIMManager.this.listenerLock.readLock().unlock();
        }
    };
    private ConnectionHandler handler = null;
    /**
     * Guarded by listenerLock.
     */
    private HashSet<OnConnectListener> connectListeners = new HashSet<>();
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BloodEyeApplication.getInstance());
    /**
     * Counts consecutive failures; getRetryDelay reads it, and message 6 sets it back to 0.
     */
    private int retryCount = 0;

    final class ConnectionHandler extends Handler {
        RongIMManager manager;

        @Override
        public final void handleMessage(Message msg) {
            if (this.manager.isRunning.get()) {
                switch (msg.what) {
                    // Chooses between connecting with the stored token (3) and fetching a new one
                    // (2).
                    case 1:
                        if (this.manager.handler != null) {
                            this.manager.handler.sendEmptyMessage(this.manager.hasValidToken() ? 3 : 2);
                            return;
                        }
                        return;
                    case 2:
                        // The reply comes back through onEventMainThread as message 4 or 5.
                        AccountInfo acc = AccountManager.getInstance().getCurrentAccount();
                        ChatRequestManager.getInstance().requestAccessToken(acc.uid, acc.nickName, acc.headImgUrl);
                        return;
                    case 3:
                        // Already connected counts as success; without a valid token it falls back
                        // to message 8, which drops the token.
                        boolean isConnected = RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
                        if (isConnected) {
                            if (this.manager.handler != null) {
                                this.manager.handler.sendEmptyMessage(6);
                                return;
                            }
                            return;
                        } else if (this.manager.hasValidToken()) {
                            RongIMClient.connect(this.manager.prefs.getString("access_token_key2", ""), this.manager.connectCallback);
                            return;
                        } else if (this.manager.handler != null) {
                            this.manager.handler.sendEmptyMessage(8);
                            return;
                        } else {
                            return;
                        }
                    case 4:
                        // Saves the token and its fetch time so hasValidToken accepts it, then
                        // connects.
                        String token = (String) msg.obj;
                        ChatRequestManager.getInstance().accessToken = token;
                        this.manager.prefs.edit().putString("access_token_key2", token).apply();
                        this.manager.prefs.edit().putLong("access_token_date", System.currentTimeMillis()).apply();
                        if (this.manager.handler != null) {
                            this.manager.handler.sendEmptyMessage(3);
                            return;
                        }
                        return;
                    case 5:
                        // The token request failed: retry from the token check after the backoff
                        // delay.
                        this.manager.retryCount = this.manager.retryCount + 1;
                        if (this.manager.handler != null) {
                            this.manager.handler.sendEmptyMessageDelayed(1, this.manager.getRetryDelay());
                            return;
                        }
                        return;
                    case 6:
                        this.manager.retryCount = 0;
                        return;
                    case 7:
                        // Connect error: retry connecting with the same token.
                        this.manager.retryCount = this.manager.retryCount + 1;
                        if (this.manager.handler != null) {
                            this.manager.handler.sendEmptyMessageDelayed(3, this.manager.getRetryDelay());
                            return;
                        }
                        return;
                    case 8:
                        // Rejected token: remove it so that the next check in step 1 requests a
                        // new one.
                        this.manager.prefs.edit().remove("access_token_key2").apply();
                        this.manager.retryCount = this.manager.retryCount + 1;
                        if (this.manager.handler != null) {
                            this.manager.handler.sendEmptyMessageDelayed(1, this.manager.getRetryDelay());
                            return;
                        }
                        return;
                    case 9:
                        MainThreadHandler.post(this.manager.notifyListenersTask);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public interface OnConnectListener {
    }

    // A stored token is reused for six hours after it was fetched.
    private boolean hasValidToken() {
        String token = this.prefs.getString("access_token_key2", "");
        long tokenDate = this.prefs.getLong("access_token_date", 0L);
        // A missing date reads as 0, so the age is huge and the token is rejected; a token fetched
        // five hours ago has an age of 18,000,000 ms and passes if it is not empty.
        return System.currentTimeMillis() - tokenDate < 21600000L && !TextUtils.isEmpty(token);
    }

    // Exponential backoff between 2 seconds and 3000 seconds.
    private long getRetryDelay() {
        if (this.retryCount <= 0) {
            return 0;
        }
        // The power is cast to long before multiplying, so counts 1 and 2 both give 2000 ms, 3
        // gives 4000, 4 gives 6000 and 5 gives 10000; from count 20 on, the result is capped at
        // 3,000,000 ms.
        return Math.max(Math.min(2000L * ((long) Math.pow(1.5d, (double) (this.retryCount - 1))), 3000000L), 2000L);
    }

    /**
     * Success queues message 4 carrying the token from the result; failure queues 5 to retry.
     */
    public void onEventMainThread(AccessTokenResult result) {
        if (result.isSuccess()) {
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(4, result.data.token));
            }
        } else if (this.handler != null) {
            this.handler.sendEmptyMessage(5);
        }
    }
}
