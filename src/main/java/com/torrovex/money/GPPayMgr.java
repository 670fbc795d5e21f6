/*
 * Runs Google Play in-app billing for coin purchases and VIP subscriptions on top of BasePayMgr.
 * onReady binds the billing service, and setupListener then marks the manager active and registers
 * a purchases-updated receiver. purchase() checks unfinished orders, asks the server for an order,
 * launches the Play flow, has the server confirm the purchase and then consumes it. onOrderCreated
 * queries inventory and then either re-checks an owned but unconfirmed subscription or creates a
 * VIP order and launches a subscription flow. The listeners share iabHelper, purchasing, the
 * current orders, pendingSku and payReport, and release() tears everything down and sends the
 * accumulated report.
 */
package com.torrovex.money;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.fragment.UnFinishPayDispatcher;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.vip.request.VipCheckOrderMsg;
import com.cmcm.user.vip.request.VipCreateOrderMsg;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.FacebookHelper;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.money.receiver.IabBroadcastReceiver;
import com.torrovex.money.report.GPPayReport;
import com.torrovex.money.util.Commodity;
import com.torrovex.money.util.ConfirmOrderMessage;
import com.torrovex.money.util.IabHelper;
import com.torrovex.money.util.IabResult;
import com.torrovex.money.util.Inventory;
import com.torrovex.money.util.OrderID;
import com.torrovex.money.util.PlaceOrderMessage;
import com.torrovex.money.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener fields below are anonymous classes that read and write this object's fields, so each
 * async step sees the state left by the step before it.
 */
public class GPPayMgr extends BasePayMgr {

    /**
     * Null until onReady, and set back to null by a failed setup or by release; most callbacks
     * re-check it so a flow that outlives the manager stops quietly.
     */
    IabHelper iabHelper = null;
    /**
     * Cleared just before each coin purchase flow launches; whichever of the purchases-updated
     * broadcast or purchaseListener sets it first continues the order, and the other backs off.
     */
    AtomicBoolean purchaseHandled = new AtomicBoolean(false);
    /**
     * True from a successful launchPurchaseFlow until a purchase listener runs or the launch
     * throws; purchase() and onOrderCreated refuse to start a new flow while it is set.
     */
    boolean purchasing = false;
    /**
     * Server order of the running coin purchase, set when PlaceOrderMessage succeeds;
     * purchaseListener reads it without a null check, so it must be set before the flow launches.
     */
    OrderID currentOrder;
    /**
     * Set by the VipCreateOrderMsg callback; subscribePurchaseListener sends a server check only
     * when it is non-null.
     */
    VipCreateOrderMsg.Order vipOrder;
    private IabBroadcastReceiver broadcastReceiver = null;
    /**
     * Reset at the start of purchase() and onOrderCreated, filled in step by step by the
     * callbacks, and sent once from release().
     */
    GPPayReport payReport = new GPPayReport();
    boolean subscribed = false;
    boolean autoRenewing = false;
    /**
     * SKU requested through onOrderCreated; inventoryListener looks it up and
     * subscribePurchaseListener compares the bought SKU against it.
     */
    String pendingSku = "";
    /**
     * Holds an owned auto-renewing SKU found in inventory, and is empty otherwise; a non-empty
     * value is passed to the subscription flow as the SKU to replace.
     */
    String subscribedSku = "";

    /**
     * All arguments go straight to BasePayMgr, which owns view, handler and uiCallback.
     */
    public GPPayMgr(int type, View displayView, UICallback callback, Handler handler) {
        super(type, displayView, callback, handler);
    }

    @Override
    public void release() {
        super.release();
        if (this.iabHelper != null) {
            // Helper disposal: if an async operation is running, disposeAfterAsync makes the
            // helper dispose itself when that operation ends; otherwise it is disposed right away.
            IabHelper helper = this.iabHelper;
            // dispose now, or let the helper dispose itself once its running async operation is done
            synchronized (helper.asyncLock) {
                if (helper.asyncInProgress) {
                    helper.disposeAfterAsync = true;
                } else {
                    try {
                        helper.dispose();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // ignored, the helper is dropped anyway
                    }
                }
            }
            // Clearing the field and active makes every pending callback that checks iabHelper or
            // active drop out instead of using the disposed helper.
            this.iabHelper = null;
            this.active = false;
        }
        // onResume unregisters the purchases-updated receiver that setupListener registered
        // through onPause; it does nothing if no receiver is held.
        onResume();

        GPHelper.clear();

        GPPayReport report = payReport;
        // A failure letter is sent only when the config flag is on, the account is in Taiwan, and
        // the report shows a started flow. A started flow means an abort code other than -1 or any
        // stored order, SKU or transaction id. The purchase result must also not be -1005, and the
        // server confirm must not be 1. Example: abortCode 2 with no ids and confirm 0 qualifies.
        if (CloudConfigDefine.isPaymentMsgShown()) {
            if (GlobalEnv.isTaiwan(AccountManager.getInstance().getCurrentAccount().countryCode)
                    && report != null) {
                if ((report.abortCode != -1 || !TextUtils.isEmpty(report.orderId)
                        || !TextUtils.isEmpty(report.skuId)
                        || !TextUtils.isEmpty(report.transactionId))
                        && -1005 != report.purchaseResult
                        && 1 != report.serverConfirmResult) {
                    String msgText = CloudConfigDefine.getGpFailedMsgContent();
                    String linkText = CloudConfigDefine.getGpFailedMsgLinkText();
                    String url = CloudConfigDefine.getGpFailedMsgUrl();
                    // Every one of the three config strings must be non-empty, because the letter
                    // needs text, link text and a link target.
                    if (!TextUtils.isEmpty(msgText)
                            && !TextUtils.isEmpty(linkText)
                            && !TextUtils.isEmpty(url)) {
                        // only once per day
                        if (TextUtils.isEmpty(GPHelper.getLastFailedMsgDate())
                                || !TextUtils.equals(
                                GPHelper.getCurrentDate(),
                                GPHelper.getLastFailedMsgDate())) {
                            String contentText = CloudConfigDefine.getGpFailedMsgContent();
                            String objectText = CloudConfigDefine.getGpFailedMsgLinkText();
                            String objectUrl = CloudConfigDefine.getGpFailedMsgUrl();

                            // The extra payload is a JSON array holding one link object; its type
                            // and extend values tag it as the pay-failed link for the letter
                            // renderer.
                            JSONArray extraArray = new JSONArray();
                            JSONObject letterExtraObj = new JSONObject();
                            try {
                                letterExtraObj.put("text", objectText);
                                letterExtraObj.put("extend", "gp_failed_msg");
                                letterExtraObj.put("type", 7);
                                // Common request parameters are appended to the configured URL
                                // before it goes into the link.
                                letterExtraObj.put("url", Commons.appendCommonParams(objectUrl));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            extraArray.put(letterExtraObj);

                            LetterSysMsgContent letterContent = new LetterSysMsgContent();
                            letterContent.sid = "1";
                            // The letter time is the current epoch milliseconds as a decimal
                            // string.
                            letterContent.time = String.valueOf(System.currentTimeMillis());
                            letterContent.type = 2;
                            letterContent.offon = 1;
                            letterContent.version = 1;
                            letterContent.miniversion = 1;

                            letterContent.content = contentText;
                            letterContent.extra = extraArray.toString();
                            letterContent.extra1 = "";

                            // The letter is handed to the local letter dispatcher as a system
                            // message.
                            LetterDispatcher.getInstance().dispatchSysLetter(letterContent);

                            ServiceConfigManager serviceConfMgr = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
                            // Recording today's date here is what limits the letter to one per
                            // date.
                            serviceConfMgr.setStringPref("tw_gp_pay_failed_msg_send_date", GPHelper.getCurrentDate());
                            new BaseTracerImpl("shorts_payment_twshow").put("source", 4).report();
                        }
                    }
                }
            }
        }
        // The report goes out on every release, whether or not a letter was sent, with whatever
        // fields the last flow filled.
        payReport.report();
    }

    @Override
    protected void onResume() {
        // Receiver teardown: the context is chosen the same way as in onPause, and the field is
        // nulled so a repeated call does not unregister twice.
        super.onResume();
        if (this.broadcastReceiver != null) {
            Context context = this.activity == null ? this.view.getContext() : this.activity;
            context.unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Registers a receiver for the Play Store purchases-updated action; setupListener calls
        // this after a successful setup, and onResume undoes it.
        Context context = this.activity == null ? this.view.getContext() : this.activity;
        this.broadcastReceiver = new IabBroadcastReceiver(this.broadcastListener);
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        context.registerReceiver(this.broadcastReceiver, broadcastFilter);
    }

    @Override
    public void onReady() {
        // Creates a fresh helper and binds the billing service. The UI stays locked until
        // setupListener runs, either from the service connection or directly below when binding
        // cannot start.
        Context context = this.activity == null ? this.view.getContext() : this.activity;
        this.iabHelper = new IabHelper(context, "");
        this.iabHelper.checkNotDisposed();
        this.iabHelper.debugLog = true;

        setLocked(true);

        // bind the billing service; the connection reports back to setupListener
        IabHelper helper = this.iabHelper;
        // Inline setup: this throws if the helper was disposed or already set up, so onReady must
        // run only once per helper.
        helper.checkNotDisposed();
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        helper.serviceConnection = new IabHelper.SetupConnection(helper, this.setupListener);
        // Setting the package restricts the bind intent to the Play Store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // With no resolving service the result is code 3; if the service resolves but bindService
        // returns false the result is code 6; a successful bind returns here and the connection
        // reports later.
        List<ResolveInfo> services = helper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
        IabResult setupResult;
        if (services != null && !services.isEmpty()) {
            if (helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE)) {
                return;
            }
            setupResult = new IabResult(6, "Setup err.");
        } else {
            setupResult = new IabResult(3, "Billing service unavailable on device.");
        }
        // Bind failures go through the same listener as async results, so disposal, the active
        // flag and unlocking are handled in one place.
        this.setupListener.onIabSetupFinished(setupResult);
    }

    /**
     * Stores the lock flag and redraws, so buttons follow the initialization state.
     */
    void setLocked(boolean lock) {
        this.locked = lock;
        this.refreshUi();
    }

    @Override
    public void purchase(final Commodity commodity) {
        // Coin purchase: check guards, query unfinished orders, place a server order, launch the
        // Play flow; each failure ends with onPurchaseFinished(false, ...).
        this.payReport.reset();

        // Abort code 1 marks a purchase tried with no billing helper, for example after a failed
        // setup or after release.
        if(this.iabHelper == null) {
            this.payReport.abortCode = 1;
            uiCallback.onPurchaseFinished(false, null);
            return;
        }
        // Abort code 2 marks a purchase tried while setup is still locked, another request is
        // busy, or setup never succeeded.
        if(locked || busy || !active) {
            Toast.makeText(BloodEyeApplication.getInstance(), "Payment is initializing！", Toast.LENGTH_SHORT).show();
            this.payReport.abortCode = 2;
            uiCallback.onPurchaseFinished(false, null);
            return;
        }

        UnFinishPayDispatcher dispatcher = new UnFinishPayDispatcher(
                this.iabHelper,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(final int result, final Object data) {
                        // Step 2 tracer for the unfinished-order check, logged with the
                        // dispatcher's result code.
                        new BaseTracerImpl("shorts_160002")
                                .put("kid", commodity == null ? "null" : commodity.productId)
                                .put("result", result)
                                .put("userid2", AccountManager.getInstance().getCurrentAccount().uid)
                                .put("step", 2)
                                .report();
                        // Only result 1 from the unfinished-order check continues to placing a new
                        // order; anything else ends the attempt as a failure.
                        if(result == 1) {
                            // State is checked again because the unfinished-order query may have
                            // left the UI busy, or release may have run while it was pending.
                            if (iabHelper != null && !busy && !locked) {
                                PlaceOrderMessage placeOrderMessage = new PlaceOrderMessage(
                                        commodity.productId,
                                        new AsyncActionCallback() {
                                            @Override
                                            public void onResult(final int result, final Object data) {
                                                // The server reply is posted to the handler so UI
                                                // callbacks and field writes happen on the handler's
                                                // thread.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String skuId;
                                                        try {
                                                            // If data is not an OrderID, including null, the
                                                            // cast or field read throws and the tracer logs
                                                            // "null" as the SKU.
                                                            skuId = ((OrderID) data).productId;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            skuId = "null";
                                                        }
                                                        new BaseTracerImpl("shorts_160002")
                                                                .put("kid", skuId)
                                                                .put("result", result)
                                                                .put("userid2", AccountManager.getInstance().getCurrentAccount().uid)
                                                                .put("step", 3)
                                                                .report();
                                                        // Busy is cleared first; on success it is set again
                                                        // at once because the Play flow follows.
                                                        dispatchUiState(false);
                                                        if (result == 1) {
                                                            currentOrder = (OrderID)data;
                                                            dispatchUiState(true);

                                                            // The order's transaction id is passed to
                                                            // launchPurchaseFlow as its payload argument.
                                                            String playload = currentOrder.transactionId;
                                                            // Release may have happened while the order request
                                                            // was in flight; in that case nothing further is
                                                            // done and no callback is sent.
                                                            if (iabHelper == null) {
                                                                return;
                                                            }
                                                            purchasing = true;
                                                            try {
                                                                // The ids are recorded before launching, so a
                                                                // release during the Play flow still reports which
                                                                // order was open.
                                                                payReport.orderId = currentOrder.orderId;
                                                                payReport.transactionId = currentOrder.transactionId;
                                                                payReport.setSkuId(currentOrder.productId);
                                                                // Falls back to the view's context, which must then
                                                                // be an Activity, or the cast throws.
                                                                Activity activity = GPPayMgr.this.activity;
                                                                if (activity == null) {
                                                                    activity = (Activity) view.getContext();
                                                                }

                                                                // Clearing the flag must come before the launch, so
                                                                // the broadcast or the listener for this flow can
                                                                // claim it.
                                                                purchaseHandled.set(false);

                                                                // The result arrives later in purchaseListener; the
                                                                // return skips the failure lines in the catch block.
                                                                iabHelper.launchPurchaseFlow(
                                                                        activity,
                                                                        currentOrder.productId,
                                                                        "inapp",
                                                                        null,
                                                                        purchaseListener,
                                                                        playload);

                                                                return;
                                                            } catch (IabHelper.IabAsyncInProgressException e) {
                                                                e.printStackTrace();
                                                                purchasing = false;
                                                                dispatchUiState(false);
                                                                uiCallback.onPurchaseFinished(false, null);
                                                                payReport.abortCode = 3;
                                                            }
                                                        } else {
                                                            uiCallback.onPurchaseFinished(false, null);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                // Busy stays on while the place-order request is pending, and the
                                // posted callback clears it.
                                dispatchUiState(true);
                                HttpManager.getInstance().add(placeOrderMessage);
                            } else {
                                LogHelper.d("GPPayMgr", "consume failed cause gp pay initializing");
                                uiCallback.onPurchaseFinished(false, null);
                            }
                        } else {
                            dispatchUiState(false);
                            uiCallback.onPurchaseFinished(false, null);
                        }
                        // The dispatcher's data is unboxed as an int, so it must be a non-null
                        // Integer here.
                        payReport.queryUnfinishCode = (int)data;
                    }
                },
                commodity.productId);

        // A second purchase while a Play flow is open fails at once, without querying unfinished
        // orders.
        if(!this.purchasing) {
            dispatchUiState(true);
            dispatcher.queryUnFinishOrders();
        } else {
            uiCallback.onPurchaseFinished(false, null);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true only when a helper exists and the helper's handleActivityResult returned
        // false.
        return this.iabHelper != null && !this.iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onOrderCreated(String vipCode) {
        // An empty code ends the call with no UI callback; a non-empty code becomes pendingSku
        // below.
        if (TextUtils.isEmpty(vipCode)) {
            return;
        }

        this.payReport.reset();

        if(this.iabHelper == null) {
            this.payReport.abortCode = 1;
            uiCallback.onPurchaseFinished(false, null);
            return;
        }
        if(locked || busy || !active) {
            Toast.makeText(BloodEyeApplication.getInstance(), "Payment is initializing！", Toast.LENGTH_SHORT).show();
            this.payReport.abortCode = 2;
            uiCallback.onPurchaseFinished(false, null);
            return;
        }

        // checkNotDisposed throws if the helper was disposed; otherwise devices without
        // subscription support get an immediate failure.
        this.iabHelper.checkNotDisposed();
        if (!this.iabHelper.subscriptionsSupported) {
            uiCallback.onPurchaseFinished(false, null);
            return;
        }

        // pendingSku must be set before the async inventory query, because inventoryListener reads
        // it.
        this.pendingSku = vipCode;
        if (!this.purchasing) {
            try {
                dispatchUiState(true);
                // The result arrives in inventoryListener; if another async operation is running,
                // only the busy state is cleared.
                this.iabHelper.queryInventoryAsync(this.inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                dispatchUiState(false);
            }
        } else {
            uiCallback.onPurchaseFinished(false, null);
        }
    }

    IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            // The raw setup response is kept in state whatever the outcome.
            state = result.response;
            // On failure the helper is disposed and dropped, so later purchase calls end with
            // abort code 1.
            if(!result.isSuccess()) {
                new StringBuilder("Problem setting up in-app billing: ").append(result);
                if (iabHelper != null) {
                    try {
                        iabHelper.dispose();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                iabHelper = null;
                active = false;
            } else {
                active = true;
                // onPause registers the purchases-updated receiver here, pairing with the onResume
                // call in release.
                onPause();
            }

            // Unlocking happens on both paths, so the UI always leaves the initializing state
            // after setup reports.
            setLocked(false);
        }

    };

    IabBroadcastReceiver.IabBroadcastListener broadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void onBroadcast() {
            // Once a coin purchase has been claimed, later broadcasts for it are ignored.
            if(purchaseHandled.get()) {
                return;
            }
            // With an open coin order and an active helper, the unfinished-order dispatcher runs
            // again with no callback. Marking the purchase handled makes purchaseListener report
            // failure to the UI instead of confirming it a second time.
            if(currentOrder != null) {
                if(iabHelper != null && active) {
                    dispatchUiState(true);
                    LogHelper.d("GPPayMgr", "receivedBroadcast and continue UnFinishPayDispatcher");
                    new UnFinishPayDispatcher(iabHelper, null, currentOrder.productId).queryUnFinishOrders();
                    purchaseHandled.set(true);
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // The tracer logs the absolute value of the helper's response code as the status.
            new BaseTracerImpl("shorts_160004")
                    .put("kid", currentOrder.productId)
                    .put("userid2", AccountManager.getInstance().getCurrentAccount().uid)
                    .put("status", Math.abs(result.response))
                    .put("errid", result.errorId)
                    .put("source", payType)
                    .put("root", 1)
                    .put("orderid", currentOrder.orderId)
                    .put("tansid", currentOrder.transactionId)
                    .put("reason", result.message)
                    .put("errdesc", "")
                    .report();
            // Cleared first, so any early return below still allows a new purchase.
            purchasing = false;
            // A null purchase is abort code 4 and skips server confirmation.
            if(purchase == null) {
                payReport.abortCode = 4;
                uiCallback.onPurchaseFinished(false, result);
                dispatchUiState(false);
                return;
            }

            // The broadcast path already took this order, so the UI is told it failed here, and
            // the dispatcher it started handles the order.
            if(purchaseHandled.get()) {
                dispatchUiState(false);
                uiCallback.onPurchaseFinished(false, result);
                return;
            }

            new StringBuilder("Purchase finished: ").append(result).append(", purchaseJson: ").append(purchase.originalJson);
            // The purchase is claimed before any further check, so a later broadcast ignores it
            // even if the result is a failure.
            purchaseHandled.set(true);
            payReport.purchaseResult = result.response;
            if (result.isFailure()) {
                new StringBuilder("Error purchasing: ").append(result);
                dispatchUiState(false);
                uiCallback.onPurchaseFinished(false, result);
                return;
            }

            payReport.purchaseComplete = 1;

            // Only a purchase of the SKU the server order was placed for is confirmed; any other
            // SKU ends as a failure.
            if(purchase.sku.equals(currentOrder.productId)) {
                dispatchUiState(false);
                payReport.startServerCb = 1;
                // The order is captured so the confirm callback and its tracer use this order even
                // if currentOrder changes before the reply.
                final OrderID id = currentOrder;
                ConfirmOrderMessage confirmOrderMessage = new ConfirmOrderMessage(
                        purchase,
                        id,
                        new AsyncActionCallback() {
                            @Override
                            public void onResult(final int result, final Object data) {
                                // Written on the reply thread before posting; release treats a
                                // value of 1 as a confirmed purchase and then sends no failure
                                // letter.
                                payReport.serverConfirmResult = result;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dispatchUiState(false);
                                        if (result == 1) {
                                            // After a successful confirm the new total gold is
                                            // stored and shown, the UI is told of success, and
                                            // then the purchase is consumed. The UI hears success
                                            // again from consumeListener or from the catch block.
                                            ConfirmOrderMessage.Result dataResult = (ConfirmOrderMessage.Result)data;
                                            if(purchase != null && dataResult != null) {
                                                if(iabHelper != null) {
                                                    AccountManager.getInstance().setGold(dataResult.totalGold);
                                                    if (uiCallback != null) {
                                                        uiCallback.onCodeChanged(dataResult.totalGold);
                                                    }
                                                    uiCallback.onPurchaseFinished(true, null);
                                                    dispatchUiState(true);
                                                    try {
                                                        // Consuming lets the same SKU be bought again, and
                                                        // the result arrives in consumeListener.
                                                        iabHelper.consumeAsync(purchase, consumeListener);
                                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                                        e.printStackTrace();
                                                        uiCallback.onBusyChanged(false);
                                                        uiCallback.onPurchaseFinished(true, null);
                                                        dispatchUiState(false);
                                                    }
                                                }
                                            }
                                        }

                                        // The confirm tracer runs for every reply; the gold values
                                        // stay 0 unless result is 1 with data, e.g. a failed
                                        // confirm logs inc_gold 0, total_gold 0.
                                        if (id != null) {
                                            int incGold = 0;
                                            int gold = 0;
                                            if (result == 1 && data != null) {
                                                ConfirmOrderMessage.Result dataResult = (ConfirmOrderMessage.Result)data;
                                                incGold = dataResult.incrementGold;
                                                gold = dataResult.totalGold;
                                            }

                                            new BaseTracerImpl("shorts_order_confirm")
                                                    .put("user_id", AccountManager.getInstance().getUid())
                                                    .put("sku_id", id.productId)
                                                    .put("order_id", id.orderId)
                                                    .put("transaction_id", id.transactionId)
                                                    .put("order_result", result)
                                                    .put("inc_gold", incGold)
                                                    .put("total_gold", gold)
                                                    .put("source", payType)
                                                    .report();
                                        }
                                    }
                                });
                            }
                        });
                // Busy stays on while the server confirmation is pending.
                dispatchUiState(true);
                HttpManager.getInstance().add(confirmOrderMessage);
            } else {
                dispatchUiState(false);
                uiCallback.onPurchaseFinished(false, result);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            new StringBuilder("Consumption finished. Purchase: ").append(purchase).append(", result: ").append(result);
            // Busy is cleared whatever the consume result; only a successful consume is sent to
            // the two tracking helpers and the consume tracer.
            dispatchUiState(false);
            if (result.isSuccess()) {
                AppsFlyerHelper.getInstance().trackPurchase(purchase.sku, purchase.orderId);
                FacebookHelper.getInstance().findCommodity(purchase.sku, purchase.orderId);

                new BaseTracerImpl("shorts_160003")
                        .put("kid", purchase.sku)
                        .put("userid2", AccountManager.getInstance().getCurrentAccount().uid)
                        .report();
            }
            else {
                new StringBuilder("Error while consuming: ").append(result);
            }

            uiCallback.onBusyChanged(false);
            // The final UI callback carries the consume outcome and the helper result.
            uiCallback.onPurchaseFinished(result.isSuccess(), result);
        }
    };

    IabHelper.OnIabPurchaseFinishedListener subscribePurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // Handles the result of a subscription flow started from inventoryListener.
            new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(purchase);
            purchasing = false;
            if (purchase == null) {
                payReport.abortCode = 4;
                uiCallback.onPurchaseFinished(false, result);
                dispatchUiState(false);
                return;
            }

            // The result code is recorded before the helper check, so a release during the flow
            // still reports it.
            payReport.purchaseResult = result.response;

            // Release during the flow ends here with no UI callback.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                new StringBuilder("Error purchasing: ").append(result);
                uiCallback.onPurchaseFinished(false, result);
                dispatchUiState(false);
                return;
            }

            payReport.purchaseComplete = 1;

            // A purchase of the requested SKU marks the user as subscribed and copies its
            // auto-renew flag; the server check runs only when a VIP order was created for this
            // flow.
            if (purchase.sku.equals(pendingSku)) {
                subscribed = true;
                autoRenewing = purchase.autoRenewing;
                dispatchUiState(false);
                payReport.startServerCb = 1;
                if (vipOrder != null) {
                    VipCheckOrderMsg vipCheckOrderMsg = new VipCheckOrderMsg(
                            new AsyncActionCallback() {
                                @Override
                                public void onResult(final int result, final Object data) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dispatchUiState(false);
                                            // The success flag of the server check goes to both
                                            // the busy callback and the finish callback.
                                            uiCallback.onBusyChanged(result == 1);
                                            uiCallback.onPurchaseFinished(result == 1, null);
                                        }
                                    });
                                }
                            },
                            vipOrder.orderId,
                            purchase);
                    HttpManager.getInstance().add(vipCheckOrderMsg);
                }

                return;
            } else {
                uiCallback.onPurchaseFinished(false, result);
                dispatchUiState(false);
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The inventory response code goes into the report field used for the unfinished-order
            // result.
            payReport.queryUnfinishCode = result.response;
            if (iabHelper == null) {
                dispatchUiState(false);
                return;
            }

            if (result.isFailure()) {
                new StringBuilder("Failed to query inventory: ").append(result);
                dispatchUiState(false);
                return;
            }

            // An owned auto-renewing purchase of pendingSku is remembered as the SKU to replace;
            // any owned purchase, renewing or not, sets subscribed. Example: owned and not
            // renewing gives subscribed true and an empty subscribedSku.
            Purchase purchase = inventory.purchaseMap.get(pendingSku);
            if (purchase != null && purchase.autoRenewing) {
                subscribedSku = pendingSku;
                autoRenewing = true;
            } else {
                subscribedSku = "";
                autoRenewing = false;
            }
            subscribed = purchase != null;

            new StringBuilder("User ").append(subscribed ? "HAS" : "DOES NOT HAVE").append(" subscription.");

            if (purchase != null) {
                try {
                    // The payload is read as the uid/code JSON built when the subscription flow
                    // was launched.
                    JSONObject jsonObject = new JSONObject(purchase.developerPayload);
                    String uid = jsonObject.optString("uid");
                    String code = jsonObject.optString("code");

                    // an owned subscription of this user that the server has not confirmed yet
                    if (pendingSku.equalsIgnoreCase(purchase.sku)
                            && AccountManager.getInstance().getUid().equalsIgnoreCase(uid)
                            && AccountManager.getInstance().getCurrentAccount().isVip == 0) {
                        payReport.purchaseComplete = 1;
                        payReport.startServerCb = 1;
                        purchasing = false;
                        VipCreateOrderMsg.Order order = new VipCreateOrderMsg.Order();
                        order.productId = pendingSku;
                        order.orderId = code;
                        VipCheckOrderMsg vipCheckOrderMsg = new VipCheckOrderMsg(
                                new AsyncActionCallback() {
                                    @Override
                                    public void onResult(final int result, final Object data) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dispatchUiState(false);
                                                uiCallback.onBusyChanged(result == 1);
                                                uiCallback.onPurchaseFinished(result == 1, null);
                                            }
                                        });
                                    }
                                },
                                order.orderId,
                                purchase);
                        HttpManager.getInstance().add(vipCheckOrderMsg);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    uiCallback.onPurchaseFinished(false, result);
                    dispatchUiState(false);
                    purchasing = false;
                }

                // An owned subscription that does not qualify for a re-check ends as a failure,
                // and no new flow is started.
                uiCallback.onPurchaseFinished(false, result);
                dispatchUiState(false);
                purchasing = false;
                return;
            }

            // A new subscription needs a helper and an idle, unlocked UI.
            if(iabHelper == null || busy || locked) {
                LogHelper.d("GPPayMgr", "consume failed cause gp pay initializing");
                uiCallback.onPurchaseFinished(false, null);
                return;
            }

            // The server creates a VIP order for pendingSku, and its reply starts the subscription
            // flow on the handler thread.
            VipCreateOrderMsg vipCreateOrderMsg = new VipCreateOrderMsg(
                    new AsyncActionCallback() {
                        @Override
                        public void onResult(final int result, final Object data) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchUiState(false);
                                    if (result == 1 && data != null) {
                                        vipOrder = (VipCreateOrderMsg.Order)data;
                                        dispatchUiState(true);
                                        // The payload carries uid and order code, the same fields
                                        // inventoryListener reads back from an owned purchase.
                                        JSONObject jsonBody = new JSONObject();
                                        try {
                                            jsonBody.put("uid", AccountManager.getInstance().getUid());
                                            jsonBody.put("code", vipOrder.orderId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        String playload = jsonBody.toString();

                                        // Release while the order was being created ends here with
                                        // no UI callback.
                                        if (iabHelper == null) {
                                            return;
                                        }

                                        purchasing = true;
                                        try {
                                            // The SKU bought is the one on the server order; the
                                            // owned auto-renewing SKU, when there is one, is
                                            // passed as the single SKU to replace.
                                            String oldSku = vipOrder.productId;
                                            List<String> skuArray = null;
                                            if(!TextUtils.isEmpty(subscribedSku)) {
                                                skuArray = new ArrayList<>();
                                                skuArray.add(subscribedSku);
                                            }
                                            payReport.orderId = vipOrder.orderId;
                                            payReport.setSkuId(vipOrder.productId);
                                            Activity activity = GPPayMgr.this.activity;
                                            if (activity == null) {
                                                activity = (Activity) view.getContext();
                                            }
                                            // The subscription result arrives in
                                            // subscribePurchaseListener.
                                            iabHelper.launchPurchaseFlow(
                                                    activity,
                                                    oldSku,
                                                    "subs",
                                                    skuArray,
                                                    subscribePurchaseListener,
                                                    playload);
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            // Another helper operation is running, so the flow is
                                            // undone and recorded as abort code 3.
                                            e.printStackTrace();
                                            purchasing = false;
                                            dispatchUiState(false);
                                            uiCallback.onPurchaseFinished(false, null);
                                            payReport.abortCode = 3;
                                        }
                                    } else {
                                        dispatchUiState(false);
                                        uiCallback.onPurchaseFinished(false, null);
                                    }
                                }
                            });
                        }
                    },
                    pendingSku);
            // Sending the request starts the subscription path, and its callback above continues
            // it.
            HttpManager.getInstance().add(vipCreateOrderMsg);
        }
    };
}
