/*
 * Fetches the current user's VIP state. Callers use the static request(), which creates the
 * message through the private constructor and queues it on HttpManager. The query carries type=21
 * and there is no body. A reply with code 0 is passed to VipState.parse, and the result is set as
 * the result object.
 */
package com.cmcm.user.vip.request;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP用户的状态
 */
public class VipStateHttp extends SessionManager.BaseSessionHttpMsg2 {
    private VipStateHttp(AsyncActionCallback actionCallback) {
        super(false);
        setCallback(actionCallback);
        build();
    }

    public static void request(AsyncActionCallback actionCallback) {
        VipStateHttp httpMsg = new VipStateHttp(actionCallback);
        HttpManager.getInstance().add(httpMsg);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.vipStateUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> map = new HashMap<>();
        map.put("type", "21");
        return map;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * Returns 1 when code is 0, which includes a reply with no code, since optInt then gives 0.
     * Malformed JSON or any other code returns 2 with no result set.
     */
    @Override
    public int onRawResultContent(String rawContent) {
        try {
            JSONObject jsonObject = new JSONObject(rawContent);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                VipState vipState = VipState.parse(rawContent);
                setResultObject(vipState);
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }

        return 2;
    }
}
