/*
 * Finishes a billing purchase left unconsumed. It queries the owned inventory through IabHelper
 * and picks the first purchase whose developer payload equals the given payload. It then asks the
 * server about that order and confirms it first when the status is "2", before consuming it. Each
 * step is posted to the main thread. Every outcome reaches the callback as action code 1 or 2 with
 * a numeric detail code.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Handler;
import android.os.Looper;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.money.util.ConfirmOrderMessage;
import com.torrovex.money.util.IabHelper;
import com.torrovex.money.util.IabResult;
import com.torrovex.money.util.Inventory;
import com.torrovex.money.util.OrderID;
import com.torrovex.money.util.Purchase;
import com.torrovex.money.util.QueryUnFinishOrderMessage;

import java.util.ArrayList;
import java.util.List;

public class UnFinishPayDispatcher {

    IabHelper iabHelper;

    AsyncActionCallback callback;


    String payload;

    /**
     * Bound to the main looper, so each step and each callback delivery runs on the main thread,
     * whatever thread the IabHelper or HttpManager callbacks use.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    /**
     * payload selects which owned purchase to resume by matching its developerPayload.
     */
    public UnFinishPayDispatcher(IabHelper iabHelper,  AsyncActionCallback callback, String payload){
        this.iabHelper = iabHelper;
        this.callback = callback;
        this.payload = payload;
    }

    /**
     * Entry point; the query itself is posted, and if IabHelper already has an operation running,
     * the result is failure with detail 16.
     */
    public final void queryUnFinishOrders() {

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    notifyResult(false, 16);
                }
            }
        });
    }


    /**
     * 查询结束
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            // A failed inventory query ends with failure detail 17.
            if (result.isFailure()) {
                notifyResult(false, 17);
                return;
            }


            List<String> ownSkus = new ArrayList<>(inv.purchaseMap.keySet());
            new StringBuilder("getAllOwnedSkus ").append(ownSkus.size());
            // No owned SKUs means nothing is left to finish, reported as success with detail 0.
            if (ownSkus.isEmpty()) {
                notifyResult(true, 0);
                return;
            }


            List<Purchase> allOwnedInventories = new ArrayList<Purchase>(inv.purchaseMap.values());
            // An empty purchase list reports success with 21, the same code as when no purchase
            // matches the payload.
            if (allOwnedInventories.isEmpty()) {
                notifyResult(true, 21);
                return;
            }
            // Only the first matching purchase is handled; the return after posting skips both the
            // rest of the loop and the final notifyResult.
            for (final Purchase purchase : allOwnedInventories) {
                if (purchase.developerPayload.equals(payload)) {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            final QueryUnFinishOrderMessage message = new QueryUnFinishOrderMessage(purchase, new AsyncActionCallback() {
                                @Override
                                public void onResult(int actionCode, Object obj) {
                                    // actionCode 1 with a result continues; any other action code
                                    // ends with failure detail 19.
                                    if (actionCode == 1) {

                                        if (obj != null) {

                                            QueryUnFinishOrderMessage.Result result =
                                                    (QueryUnFinishOrderMessage.Result) obj;
                                            // Only status "2" goes through ConfirmOrderMessage
                                            // before consuming, with an OrderID built from the
                                            // payload, the purchase token and the server's order
                                            // id; any other status consumes directly.
                                            if ("2".equals(result.status)) {
                                                OrderID
                                                        orderID =
                                                        OrderID.create(purchase.developerPayload,
                                                                purchase.token,
                                                                result.orderId);
                                                ConfirmOrderMessage confirmOrderMessage =
                                                        new ConfirmOrderMessage(purchase,
                                                                orderID,
                                                                new AsyncActionCallback() {
                                                                    @Override
                                                                    public void onResult(
                                                                            int actionCode,
                                                                            Object obj) {
                                                                        // A confirmed order is consumed on the main thread;
                                                                        // a failed confirmation ends with failure detail 20.
                                                                        if (actionCode == 1) {
                                                                            post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    consumeOrder(purchase);
                                                                                }
                                                                            });

                                                                        } else{
                                                                            notifyResult(false,20);
                                                                        }

                                                                    }
                                                                });
                                                HttpManager.getInstance().add(confirmOrderMessage);
                                            } else {
                                                post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        consumeOrder(purchase);
                                                    }
                                                });

                                            }

                                        }
                                    } else{
                                        notifyResult(false, 19);
                                    }
                                }
                            });
                            HttpManager.getInstance().add(message);
                        }
                    });
                    return;
                }
            }

            notifyResult(true, 21);
        }
    };

    /**
     * Consumption ends the chain: success gives (1, 0), failure gives (2, 18).
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                notifyResult(true, 0);
            } else {
                notifyResult(false, 18);
            }
        }
    };



    /**
     * Both the busy exception and any other exception from consumeAsync report failure detail 16.
     */
    final void consumeOrder(Purchase purchase){
        try {
            iabHelper.consumeAsync(purchase, consumeFinishedListener);
        }catch (IabHelper.IabAsyncInProgressException e){
            e.printStackTrace();
            notifyResult(false, 16);
        }catch (Exception e){
            e.printStackTrace();
            notifyResult(false, 16);
        }
    }


    final void post(Runnable r){
        handler.post(r);
    }

    /**
     * success becomes action code 1 and failure 2, and msg is passed as the callback's object.
     * Posting keeps delivery on the main thread, and a null callback drops the result.
     */
    final void notifyResult(final boolean success, final int msg){

        post(new Runnable() {
            @Override
            public void run() {
                if(callback != null){
                    callback.onResult(success ? 1 : 2, msg);
                }
            }
        });
    }

}
