/*
 * Sends a signed devicepass and pass pair to the pass-check endpoint and keeps only the numeric
 * status of the reply. Unlike the other messages here, the stored result object is the status int
 * itself rather than a result class.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MillionCheckPassMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String devicepass;
    private String pass;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_CHECK_PASS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("devicepass", devicepass);
        params.put("pass", pass);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int status = jsonObject.optInt("status");
                // The int is boxed to an Integer, so whoever reads the result must cast to
                // Integer; a reply without status stores 0.
                setResultObject(status);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * Both values are stored before build() because getPostTextParam reads them.
     */
    public MillionCheckPassMessage(String devicepass, String pass, AsyncActionCallback callback) {
        super(true);
        this.devicepass = devicepass;
        this.pass = pass;
        setCallback(callback);
        build();
    }
}
