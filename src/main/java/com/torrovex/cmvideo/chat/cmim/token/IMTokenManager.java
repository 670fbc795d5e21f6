/*
 * Holds the IM user id and token, persisted in the default shared preferences and loaded once when
 * the singleton is built. queryRunnable sends an IMTokenQueryMsg. On a good reply it stores the
 * new pair, resets failCount and notifies a snapshot of the success callbacks. On failure it
 * increments failCount and calls scheduleQuery. tokenLock guards userId and token, and
 * callbackLock guards successCallbacks. isTokenValid compares the stored pair with the signed-in
 * account's uid.
 */
package com.torrovex.cmvideo.chat.cmim.token;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.BackgroundThread;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class IMTokenManager
{
    private static IMTokenManager instance;
    private static final Object instanceLock = new Object();
    public ReentrantReadWriteLock callbackLock = new ReentrantReadWriteLock();
    /**
     * Count of consecutive failed queries; it feeds computeRetryDelay and returns to 0 on success
     * or clearToken.
     */
    private int failCount = 0;
    private SharedPreferences prefs;
    private Runnable queryRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Removes other queued posts of this runnable from the background handler, so one run
            // does not leave a duplicate pending.
            BackgroundThread.getHandler().removeCallbacks(IMTokenManager.this.queryRunnable);
            IMTokenQueryMsg queryMsg = new IMTokenQueryMsg(new AsyncActionCallback()
            {
                @Override
                public final void onResult(int resultCode, Object resultObject)
                {
                    int success = 0;
                    // IMTokenQueryMsg gives code 1 only with a JSONObject whose userid and token
                    // are non-empty; the fields are checked again here before use.
                    if ((resultCode == 1) && (resultObject != null) && ((resultObject instanceof JSONObject)))
                    {
                        JSONObject result = (JSONObject) resultObject;
                        String queriedUserId = result.optString("userid");
                        String queriedToken = result.optString("token");
                        if ((!TextUtils.isEmpty(queriedUserId)) && (!TextUtils.isEmpty(queriedToken)))
                        {
                            // Preferences and fields change under the write lock, so isTokenValid
                            // never sees a user id and token from different replies.
                            IMTokenManager.this.tokenLock.writeLock().lock();
                            IMTokenManager.this.prefs.edit().putString("cmim_token_userid", queriedUserId).apply();
                            IMTokenManager.this.prefs.edit().putString("cmim_token_value", queriedToken).apply();
                            IMTokenManager.this.userId = queriedUserId;
                            IMTokenManager.this.token = queriedToken;
                            new StringBuilder("set: uid=").append(IMTokenManager.this.userId).append(", token=").append(IMTokenManager.this.token);
                            IMTokenManager.this.tokenLock.writeLock().unlock();
                            IMTokenManager.this.failCount = 0;
                            // Callbacks are copied under the read lock and run after it is
                            // released, so a callback may call addSuccessCallback. A
                            // ReentrantReadWriteLock would block that write while the same thread
                            // held the read lock.
                            HashSet<IQuerySuccessCallback> callbacks = new HashSet<>();
                            IMTokenManager.this.tokenLock.readLock().lock();
                            // Read back rather than taken from queriedUserId, so if clearToken ran
                            // in between, callbacks receive null.
                            String currentUserId = IMTokenManager.this.userId;
                            IMTokenManager.this.tokenLock.readLock().unlock();
                            IMTokenManager.this.callbackLock.readLock().lock();
                            callbacks.addAll(IMTokenManager.this.successCallbacks);
                            IMTokenManager.this.callbackLock.readLock().unlock();
                            for (IQuerySuccessCallback callback : callbacks)
                            {
                                if (callback != null) {
                                    callback.onQuerySuccess(currentUserId);
                                }
                            }
                            success = 1;
                        }
                    }
                    // Covers a bad result code, a non-JSONObject result, and an empty user id or
                    // token.
                    if (success == 0)
                    {
                        IMTokenManager.this.failCount += 1;
                        new StringBuilder("query failed. count=").append(IMTokenManager.this.failCount);
                        IMTokenManager.this.scheduleQuery();
                    }
                }
            });
            HttpManager.getInstance().add(queryMsg);
        }
    };
    /**
     * A set, so registering the same callback twice keeps one entry; it is changed through
     * addSuccessCallback under callbackLock.
     */
    public HashSet<IQuerySuccessCallback> successCallbacks = new HashSet<>();
    public String token;
    private ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
    private String userId;

    private IMTokenManager()
    {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(BloodEyeApplication.getContext());
        // Either value may be null here when nothing was stored yet; isTokenValid treats that as
        // invalid.
        this.tokenLock.writeLock().lock();
        this.userId = this.prefs.getString("cmim_token_userid", null);
        this.token = this.prefs.getString("cmim_token_value", null);
        new StringBuilder("load: uid=").append(this.userId).append(", token=").append(this.token);
        this.tokenLock.writeLock().unlock();
    }

    // exponential backoff between 2 s and 5 min, none before the first failure
    private long computeRetryDelay()
    {
        if (this.failCount <= 0) {
            return 0L;
        }
        // With failCount 1 this gives 1.5 × 2000 = 3000 ms, so the 2000 floor is never reached for
        // positive counts. With 12 it gives about 259,000 ms, and from 13 on the 300,000 ms cap
        // applies.
        return Math.min(Math.max((long) (Math.pow(1.5D, this.failCount) * 2000.0D), 2000L), 300000L);
    }

    public static IMTokenManager getInstance()
    {
        synchronized (instanceLock)
        {
            if (instance == null) {
                instance = new IMTokenManager();
            }
            return instance;
        }
    }

    public final void addSuccessCallback(IQuerySuccessCallback callback)
    {
        if (callback != null)
        {
            this.callbackLock.writeLock().lock();
            this.successCallbacks.add(callback);
            this.callbackLock.writeLock().unlock();
        }
    }

    public final void clearToken()
    {
        // Only cancels a query not yet started; a request already sent can still store a new pair
        // when its reply arrives.
        BackgroundThread.getHandler().removeCallbacks(this.queryRunnable);
        this.tokenLock.writeLock().lock();
        this.prefs.edit().remove("cmim_token_userid").apply();
        this.prefs.edit().remove("cmim_token_value").apply();
        this.userId = null;
        this.token = null;
        this.failCount = 0;
        this.tokenLock.writeLock().unlock();
    }

    public final boolean isTokenValid()
    {
        // The account uid is fetched before taking the read lock, so the lock covers only the
        // field reads.
        String currentUserId = AccountManager.getInstance().getUid();
        this.tokenLock.readLock().lock();
        // False when either field is empty or the stored uid differs from the current account, for
        // example after a user switch.
        boolean valid = (!TextUtils.isEmpty(this.userId)) && (!TextUtils.isEmpty(this.token)) && (this.userId.equals(currentUserId));
        this.tokenLock.readLock().unlock();
        return valid;
    }

    /**
     * Computes the delay for the current failCount; with no failures it is 0. The value is used
     * only in the message string built here.
     */
    public final void scheduleQuery()
    {
        long delay = computeRetryDelay();
        new StringBuilder("query scheduled in ").append(delay).append(" ms");
    }

    public static abstract interface IQuerySuccessCallback
    {
        /**
         * Receives the user id read back from this manager after the new pair was stored.
         */
        public abstract void onQuerySuccess(String userId);
    }
}
