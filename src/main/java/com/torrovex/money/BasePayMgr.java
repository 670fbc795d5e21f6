package com.torrovex.money;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.torrovex.money.util.Commodity;
import com.torrovex.money.util.IabResult;

/**
 * The state a pay manager shares with its screen: the progress view, the UI callback, and the
 * flags that say whether payment is set up (active), setting up (locked) or running (busy). This
 * base has no payment channel of its own: a purchase here is not paid.
 */
public class BasePayMgr {

    public interface UICallback {
        void onCodeChanged(int code);

        void onProgressChanged(boolean busy);

        void onBusyChanged(boolean busy);

        void onPurchaseFinished(boolean success, IabResult result);
    }

    /** where the purchase was started from, sent with the reports */
    protected int payType;
    protected View view;
    protected UICallback uiCallback;
    protected Handler handler;
    protected Activity activity;
    /** the setup result of the payment service */
    public int state;
    public boolean active;
    protected boolean locked;
    protected boolean busy;

    public BasePayMgr(int type, View displayView, UICallback callback, Handler handler) {
        this.payType = type;
        this.view = displayView;
        this.uiCallback = callback;
        this.handler = handler;
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void onReady() {
    }

    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    public void purchase(Commodity commodity) {
        if (uiCallback != null) {
            uiCallback.onPurchaseFinished(false, null);
        }
    }

    public void onOrderCreated(String vipCode) {
        if (uiCallback != null) {
            uiCallback.onPurchaseFinished(false, null);
        }
    }

    /**
     * True when the result still has to go to the screen's own onActivityResult.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        refreshUi();
    }

    protected void dispatchUiState(boolean busy) {
        setBusy(busy);
    }

    /**
     * Shows the progress while payment is setting up or running.
     */
    protected void refreshUi() {
        if (uiCallback == null) {
            return;
        }
        final boolean show = locked || busy;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (uiCallback != null) {
                        uiCallback.onProgressChanged(show);
                    }
                }
            });
        } else {
            uiCallback.onProgressChanged(show);
        }
    }
}
