/*
 * Sends a follow or unfollow request for one user id and reports the outcome to a caller's
 * callback. Each public entry point builds a fresh FollowCommon, so retry state starts over per
 * call. FollowCommon then hands itself to a result callback through send or sendItem. The callback
 * and any resends share that one FollowCommon, so retryCount, lastClickTime and isFollow carry
 * across attempts. Results reach the caller only through FollowCommonCallBack. A server refusal
 * also shows a toast on the main thread.
 */
package com.cmcm.user.dialog;

import android.util.Log;
import android.widget.Toast;

import com.alterel.base.crash.MyCrashHandler;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.ListAsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FollowCommonManager {
    private static Map<String, FollowCommon> followCache = new HashMap<>();

    /**
     * onSuccess receives the raw result object together with the follow direction that was
     * requested; onFailure carries no details.
     */
    public interface FollowCommonCallBack {
        void onSuccess(Object obj, boolean isFollow);

        void onFailure();
    }

    /**
     * Per-request state shared by the first send, every retry and the callbacks created for them.
     */
    public static class FollowCommon {
        public AnchorDialogCacheManager cacheManager;
        public FollowCommonCallBack callback;
        public boolean isFollow;
        /**
         * Compared with the current time to decide whether a failure may be retried; it is written
         * here only after a retry is sent.
         */
        public long lastClickTime;
        /**
         * Counts retries already sent for this request; a value of 3 stops further retries.
         */
        public int retryCount;
        public String uid;

        /**
         * Result handler for requests made through send; each attempt gets its own instance, but
         * all of them point at the same FollowCommon.
         */
        static class FollowCallback implements AsyncActionCallback {
            final FollowCommon common;

            /**
             * Posted to the main thread so the toast is shown there, whatever thread delivers the
             * result.
             */
            static class CannotFollowToast implements Runnable {
                CannotFollowToast() {
                }

                @Override
                public final void run() {
                    Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), R.string.canot_follow, Toast.LENGTH_SHORT).show();
                }
            }

            FollowCallback(FollowCommon followCommon) {
                this.common = followCommon;
            }

            @Override
            public final void onResult(int type, Object obj) {
                // Type 1 means success; the requested direction comes from the shared state, not
                // from the response.
                if (type == 1) {
                    if (this.common.callback != null) {
                        this.common.callback.onSuccess(obj, this.common.isFollow);
                    }
                    return;
                }
                // Stays -1 when obj is null or cannot be parsed, so those cases go on to the retry
                // check.
                Integer statu = Integer.valueOf(-1);
                if (obj != null) {
                    try {
                        // Expects a JSON text with a data object; a missing data object or
                        // non-JSON text throws and is caught below.
                        statu = Integer.valueOf(new JSONObject(obj.toString()).getJSONObject("data").optInt("follow_status"));
                        // Writes the parsed status back into the result when it is an ItemValue,
                        // before the refusal check.
                        if (obj instanceof FollowAdapter.ItemValue) {
                            ((FollowAdapter.ItemValue) obj).status = statu;
                        }
                        // the server refused the follow request
                        if (statu.intValue() == 1 || statu.intValue() == 2) {
                            MainThreadHandler.postToMain(new CannotFollowToast());
                            if (this.common.callback != null) {
                                this.common.callback.onFailure();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // A parse error is only printed; control continues to the retry check as
                        // an ordinary failure.
                        e.printStackTrace();
                    }
                }
                // retry up to three times when failures follow each other quickly
                if (System.currentTimeMillis() - this.common.lastClickTime < 3000 && this.common.retryCount < 3) {
                    // Example: with the last click 1200 ms ago and retryCount 2, this sends the
                    // third retry and sets the count to 3; the next failure sends nothing.
                    this.common.retryCount = this.common.retryCount + 1;
                    FollowCommon.send(this.common, this.common.isFollow);
                    // Stamped after the resend, so the next failure measures its 3000 ms window
                    // from this retry.
                    this.common.lastClickTime = System.currentTimeMillis();
                }
                // Runs on every failed attempt, even when a retry was just sent; status 1 or 2 is
                // reported above instead.
                if (this.common.callback != null) {
                    this.common.callback.onFailure();
                }
            }
        }

        /**
         * Same result handling as FollowCallback, but it also keeps the list item so that a retry
         * goes through sendItem with the same item.
         */
        static class ItemFollowCallback extends ListAsyncActionCallback {
            final FollowCommon common;
            final FollowAdapter.ItemValue itemValue;

            static class ItemCannotFollowToast implements Runnable {
                ItemCannotFollowToast() {
                }

                @Override
                public final void run() {
                    Toast.makeText(BloodEyeApplication.getInstance().getApplicationContext(), R.string.canot_follow, Toast.LENGTH_SHORT).show();
                }
            }

            ItemFollowCallback(FollowCommon followCommon, FollowAdapter.ItemValue itemValue) {
                super(itemValue);
                this.common = followCommon;
                this.itemValue = itemValue;
            }

            @Override
            public final void onResult(int type, Object obj) {
                if (type == 1) {
                    if (this.common.callback != null) {
                        this.common.callback.onSuccess(obj, this.common.isFollow);
                    }
                    return;
                }
                Integer statu = Integer.valueOf(-1);
                if (obj != null) {
                    try {
                        statu = Integer.valueOf(new JSONObject(obj.toString()).getJSONObject("data").optInt("follow_status"));
                        if (obj instanceof FollowAdapter.ItemValue) {
                            ((FollowAdapter.ItemValue) obj).status = statu;
                        }
                        // the server refused the follow request
                        if (statu.intValue() == 1 || statu.intValue() == 2) {
                            MainThreadHandler.postToMain(new ItemCannotFollowToast());
                            if (this.common.callback != null) {
                                this.common.callback.onFailure();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // retry up to three times when failures follow each other quickly
                if (System.currentTimeMillis() - this.common.lastClickTime < 3000 && this.common.retryCount < 3) {
                    this.common.retryCount = this.common.retryCount + 1;
                    // Passing itemValue again keeps later attempts tied to the same list entry.
                    FollowCommon.sendItem(this.common, this.common.isFollow, this.itemValue);
                    this.common.lastClickTime = System.currentTimeMillis();
                }
                if (this.common.callback != null) {
                    this.common.callback.onFailure();
                }
            }
        }

        /**
         * The uid check only reports: a negative id sends an exception with the current stack
         * trace to the crash handler, and a non-numeric or null id prints a trace. Construction
         * goes ahead in each of these cases.
         */
        public FollowCommon(AnchorDialogCacheManager cacheManager, String uid, FollowCommonCallBack callback) {
            this.cacheManager = cacheManager;
            this.uid = uid;
            this.callback = callback;
            try {
                long uidLong = Long.parseLong(this.uid);
                if (uidLong < 0) {
                    Exception log = new Exception(new StringBuilder("illegal uid : ").append(uidLong).append(" ").append(Log.getStackTraceString(new Throwable())).toString());
                    MyCrashHandler.getInstance().reportException(log);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * isFollow is stored before dispatch so the callbacks, and any retry they start, report
         * and repeat the same direction.
         */
        static void send(FollowCommon com, boolean isFollow) {
            com.isFollow = isFollow;
            AccountActionUtil.follow(com.isFollow, com.uid, new FollowCallback(com));
        }

        /**
         * Same as send, but the callback also carries the list item.
         */
        static void sendItem(FollowCommon com, boolean isFollow, FollowAdapter.ItemValue itemValue) {
            com.isFollow = isFollow;
            AccountActionUtil.follow(com.isFollow, com.uid, new ItemFollowCallback(com, itemValue));
        }
    }

    /**
     * The only entry point that keeps a cache manager; the other two pass null.
     */
    public static void followWithManager(AnchorDialogCacheManager cacheManager, String uid, boolean isFollow, FollowCommonCallBack callback) {
        FollowCommon com = new FollowCommon(cacheManager, uid, callback);
        FollowCommon.send(com, isFollow);
    }

    /**
     * Use this one when the result should be tied to a FollowAdapter list item.
     */
    public static void followWithItem(String uid, boolean isFollow, FollowAdapter.ItemValue itemValue, FollowCommonCallBack callback) {
        FollowCommon com = new FollowCommon(null, uid, callback);
        FollowCommon.sendItem(com, isFollow, itemValue);
    }

    /**
     * Plain follow or unfollow with no cache manager and no list item.
     */
    public static void follow(String uid, boolean isFollow, FollowCommonCallBack callback) {
        FollowCommon com = new FollowCommon(null, uid, callback);
        FollowCommon.send(com, isFollow);
    }
}
