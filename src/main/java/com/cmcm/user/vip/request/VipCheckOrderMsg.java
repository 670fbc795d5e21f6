/*
 * Sends an order code and its purchase receipt to the VIP order-check endpoint and turns the reply
 * into a result flag. The request has no query parameters, so both values travel in the POST body.
 * Only the response's status field decides the outcome.
 */
package com.cmcm.user.vip.request;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.money.util.Purchase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查订单状态
 */
public class VipCheckOrderMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String orderCode;
    private Purchase purchase;

    public VipCheckOrderMsg(AsyncActionCallback callback, String code, Purchase purchase) {
        super(false);
        orderCode = code;
        this.purchase = purchase;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.vipCheckOrderUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {

        return null;
    }

    /**
     * The body is form-style "code=<orderCode>&receipt=<receipt>". purchase must be non-null here,
     * or building the body throws.
     */
    @Override
    public String getPostTextParam() {
        StringBuilder params = new StringBuilder();
        params.append("code=" + orderCode);
        params.append("&receipt=" + purchase.receipt);
        return params.toString();
    }

    /**
     * Returns 1 only when the JSON status field equals 200. Empty content, malformed JSON or any
     * other status returns 2. No result object is set here.
     */
    @Override
    public int onRawResultContent(String rawContent) {
        if (!TextUtils.isEmpty(rawContent)) {
            try {
                JSONObject object = new JSONObject(rawContent);
                int code = object.optInt("status");
                if (code == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }


}
