/*
 * Sends a signed post request that buys one life for the current account and turns the reply into
 * a BuyLifeResult. The constructor sets the callback and calls build(); the body comes from
 * getPostTextParam and the reply is read by onRawResultContent.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuyLifeMessage extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * Holds the reply's status and msg; the fragment treats status 200 as success and 1009 as not
     * enough money.
     */
    public static class BuyLifeResult {
        public int status;
        public String msg;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_BUY_LIFE_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The uid is taken from the current account at the time the body is built.
        String uid = AccountManager.getInstance().getCurrentAccount().uid;
        params.put("uid", uid);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        // Returns 1 after storing the parsed result, and 2 for an empty body or JSON that fails to
        // parse; missing keys read as 0 and an empty string.
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                BuyLifeResult result = new BuyLifeResult();
                JSONObject jsonObject = new JSONObject(resultContent);
                result.status = jsonObject.optInt("status");
                result.msg = jsonObject.optString("msg");
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public BuyLifeMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }
}
