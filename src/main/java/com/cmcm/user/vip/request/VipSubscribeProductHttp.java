/*
 * Loads the list of VIP subscription products using a type=21 query and no body. When the reply's
 * code is 0, it parses the reply into a VipSubscribeProduct and sets that as the result.
 */
package com.cmcm.user.vip.request;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vip订阅商品列表
 */
public class VipSubscribeProductHttp extends SessionManager.BaseSessionHttpMsg2 {
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.vipSubscribeProductUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // The double-brace map is an anonymous HashMap subclass, so it keeps a reference to this
        // message instance.
        return new HashMap<String, String>() {
            {
                put("type", "21");
            }
        };
    }

    @Override
    public int onRawResultContent(String rawContent) {
        try {
            JSONObject jsonObject = new JSONObject(rawContent);
            int code = jsonObject.optInt("code");
            if (code == 0) {
                VipSubscribeProduct product = new VipSubscribeProduct();
                // parse returns the object to use, and its return value replaces the empty
                // instance created on the line above.
                product = product.parse(rawContent);
                setResultObject(product);
                return 1;
            }
        } catch (JSONException e) {
            // A JSONException is only logged; control falls through to return 2.
            e.printStackTrace();
        }

        return 2;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

}
