/*
 * Fetches a device pass string from the server. The signed POST has no fields of its own. The
 * reply's status and the devicepass inside its "data" object become a GetPassResult.
 * MillionClipboardCheckPresenter uses that value to check a clipboard password.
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

public class MillionGetPassMessage extends SessionManager.BaseSessionHttpMsg2 {
    public MillionGetPassMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_GET_PASS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramsMap = new HashMap<>();
        // An empty map is signed, so the body holds only what SignatureGen.sign adds on its own.
        String params = SignatureGen.sign(paramsMap);
        return params;
    }

    @Override
    public int onRawResultContent(String s) {
        if (!TextUtils.isEmpty(s)) {
            JSONObject json = null;
            try {
                GetPassResult result = new GetPassResult();
                json = new JSONObject(s);
                result.status = json.optInt("status");
                // If "data" is missing or is not an object, devicepass stays null. If the key is
                // absent inside data, optString gives "". Either way the result is still reported
                // with code 1.
                JSONObject jo = json.optJSONObject("data");
                if (jo != null) {
                    result.devicepass = jo.optString("devicepass");
                }
                setResultObject(result);
                return 1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * devicepass being null or empty is what MillionClipboardCheckPresenter tests before sending
     * its second request.
     */
    public static class GetPassResult {
        public int status;
        public String devicepass;
    }
}
