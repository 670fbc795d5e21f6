/*
 * Loads the current user's life information for a game and passes the outcome to a
 * PresenterCallback. Empty game ids and a missing network are reported without sending anything.
 * The listener is read only when the reply arrives, so clearing the callback field drops late
 * results. Buy-life outcomes reach the same listener through BuyLifeCallback.
 */
package com.cmcm.milliondance.presenter;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.milliondance.bean.MillionLifeInfoResult;
import com.cmcm.milliondance.msg.BuyLifeMessage;
import com.cmcm.milliondance.msg.GetLifeInfoMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;

public class GetMoreLifePresenter {
    public PresenterCallback callback;

    public GetMoreLifePresenter(PresenterCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks run in order: an empty gid gives onLifeInfoFailed, then no network gives onNoNetwork;
     * only then is the request queued.
     */
    public final void requestLifeInfo(String gid) {
        if (TextUtils.isEmpty(gid)) {
            if (callback != null) {
                callback.onLifeInfoFailed();
            }
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            if (callback != null) {
                callback.onNoNetwork();
            }
            return;
        }

        // The uid comes from the current account at call time, which must be non-null here or the
        // call throws.
        GetLifeInfoMessage msg = new GetLifeInfoMessage(gid, AccountManager.getInstance()
                .getCurrentAccount().uid, new AsyncActionCallback() {

            @Override
            public void onResult(int resultTag, Object obj) {
                if (resultTag == 1
                        && obj != null && obj instanceof MillionLifeInfoResult) {
                    MillionLifeInfoResult result = (MillionLifeInfoResult) obj;
                    if (callback != null) {
                        // A reply is only treated as loaded when its data part is present; a
                        // successful request with null data still counts as failed.
                        if (result.data != null) {
                            callback.onLifeInfoLoaded(result);
                        } else {
                            callback.onLifeInfoFailed();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onLifeInfoFailed();
                    }
                }
            }
        });
        HttpManager.getInstance().add(msg);
    }



    /**
     * Sends a "shorts_danceonline_life" tracking event with the given action code and the game id
     * as "activityid".
     */
    public static void traceAction(int type, String gid){
        new BaseTracerImpl("shorts_danceonline_life")
                .putInt("action", type)
                .putString("activityid", gid)
                .report();
    }


    /**
     * onBuyLifeFailed and onBuyLifeResult are called from BuyLifeCallback; the other three are
     * called from requestLifeInfo.
     */
    public interface PresenterCallback {
        void onLifeInfoFailed();
        void onLifeInfoLoaded(MillionLifeInfoResult result);
        void onBuyLifeFailed();
        void onBuyLifeResult(BuyLifeMessage.BuyLifeResult result);
        void onNoNetwork();
    }

}
