/*
 * Buys a dance prop identified by gid and wraps the reply in a DancePropsBuyBean that carries the
 * reply's status field. The signed POST body holds only "gid". onRawResultContent fills the bean
 * from the data object on status 200 and returns 1; otherwise it returns 2.
 */
package com.cmcm.bodydance.msg;

import android.text.TextUtils;

import com.cmcm.bodydance.msg.bean.DancePropsBuyBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买舞蹈道具
 */
public class DancePropsBuyMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String gid;

    public DancePropsBuyMsg(String gid,AsyncActionCallback callback) {
        super(true);
        this.gid = gid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.DANCE_PROPS_BUY_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> httpParams = new HashMap<>();
        httpParams.put("gid",gid);

        return SignatureGen.sign(httpParams);
    }


    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject object = new JSONObject(rawResult);
                int status = object.optInt("status");

                if ( status == 200 ){
                    DancePropsBuyBean danceBuyBeanData = new DancePropsBuyBean();
                    danceBuyBeanData.setStatus(status);
                    // getJSONObject throws when data is absent or not an object. The catch then
                    // returns 2 without setting any result object.
                    JSONObject dataObject = object.getJSONObject("data");
                    danceBuyBeanData.parse(dataObject, danceBuyBeanData);
                    setResultObject(danceBuyBeanData);
                    return 1;
                }else{
                    // A non-200 reply still sets a bean that holds only the status, so the
                    // callback can read the failure code even though 2 is returned.
                    DancePropsBuyBean danceBuyFailBean = new DancePropsBuyBean();
                    danceBuyFailBean.setStatus(status);
                    setResultObject(danceBuyFailBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }


}
