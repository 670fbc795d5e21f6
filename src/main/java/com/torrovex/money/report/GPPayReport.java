/*
 * Gathers purchase-flow details in public fields and copies them into a report named
 * shorts_pay_details when fillReportParams runs. Integer fields use -1 to mean a step was not
 * reached. Call reset between purchases.
 */
package com.torrovex.money.report;

import com.cm.kinfoc.BaseTracerImpl;

public class GPPayReport extends BaseTracerImpl {

    public int abortCode = -1;
    public int queryUnfinishCode = -1;
    public String skuId;
    public String transactionId;
    public String orderId;
    public int purchaseComplete = -1;
    public int startServerCb = -1;
    public int serverConfirmResult = -1;
    public int purchaseResult = -1;

    public GPPayReport() {
        super("shorts_pay_details");
    }

    public final void reset() {
        abortCode = -1;
        queryUnfinishCode = -1;
        skuId = "";
        transactionId = "";
        orderId = "";
        purchaseComplete = -1;
        startServerCb = -1;
        serverConfirmResult = -1;
        purchaseResult = -1;
    }


    /**
     * Unlike the other fields, the sku is written into the report immediately through put instead
     * of being set in fillReportParams.
     */
    public final void setSkuId(String skuId) {
        this.skuId = skuId;
        put("sku_id", skuId);
    }

    @Override
    public final void fillReportParams() {
        // Parent parameters are filled first, then each field is set under its report key. The sku
        // is absent here because setSkuId already wrote it.
        super.fillReportParams();
        set("abort_code", abortCode);
        set("query_unfinish_code", queryUnfinishCode);
        set("transaction_id", transactionId);
        set("order_id", orderId);
        set("purchase_complete", purchaseComplete);
        set("start_server_cb", startServerCb);
        set("server_confirm_result", serverConfirmResult);
        set("purchase_result", purchaseResult);
    }
}
