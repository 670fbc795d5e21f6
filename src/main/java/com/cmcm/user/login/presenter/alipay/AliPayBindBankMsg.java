/*
 * Session HTTP request that sends an authorization code for card binding as GET parameters and
 * reads back a bind status. getGetTextParam builds the query anew on each call, with one timestamp
 * shared by the t parameter and the signature. onRawResultContent turns the JSON reply into a
 * result object and a return code.
 */
package com.cmcm.user.login.presenter.alipay;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.HMac;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AliPayBindBankMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String authCode;
    private String userId;
    private String openId;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.aliPayBindBankUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        // Read once so the signed content and the sent t value match; a second clock read could
        // differ by a millisecond.
        String t = System.currentTimeMillis() +"";
        params.put("code", authCode);
        params.put("card_type", "5");
        params.put("t", t);
        params.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        params.put("signature", buildSignature(t));
        params.put("extra", buildExtraJson());
        return params;
    }

    private String buildExtraJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("auth_code", authCode);
            object.put("user_id", userId);
            object.put("open_id", openId);
        } catch (Exception e) {
        }
        return object.toString();
    }

    private String buildSignature(String t) {
        // Signed fields in order: current uid, auth code, hashed device id, timestamp, joined with
        // no separator.
        String content =
            AccountManager.getInstance().getUid() + authCode + Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()) + t;
        String signature = "";
        try {
            // Any exception here leaves the signature as an empty string rather than aborting the
            // request.
            signature = HMac.hmacMd5(content);
        } catch (Exception e) {
        }
        return signature;
    }

    @Override
    public int onRawResultContent(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject object = new JSONObject(data);
                String status = object.getString("status");
                // A non-numeric status throws inside the try and falls through to return 2.
                if (200 == Integer.valueOf(status)) {
                    JSONObject auth_data= object.getJSONObject("data");
                    String bindStatus = auth_data.getString("status");
                    // Success yields 1 with data.status as the result object; any other status, an
                    // empty body or a parse failure yields 2.
                    setResultObject(bindStatus);
                    return 1;
                } else {
                    setResultObject(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }
}
