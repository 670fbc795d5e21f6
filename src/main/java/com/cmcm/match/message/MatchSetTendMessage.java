/*
 * Sends the version string and a fixed sdk_type of "1" as GET parameters. It reads the reply's
 * data.errotype into a Result. On status 200 that Result becomes the result object and 1 is
 * returned. Any other outcome, including a reply without a data object, returns 2.
 */
package com.cmcm.match.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchSetTendMessage extends SessionManager.BaseSessionHttpMsg2 {
    String version;
    String sdkType = "1";

    public MatchSetTendMessage(String version, AsyncActionCallback cb) {
        super(false);
        this.version = version;
        this.setCallback(cb);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.matchSetTendUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> textParams = new HashMap();
        textParams.put("version", version + "");
        textParams.put("sdk_type", sdkType + "");
        return textParams;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                int status = json.optInt("status");
                // getJSONObject throws when data is absent or not an object, so such a reply goes
                // to the catch and returns 2 even with status 200.
                JSONObject data = json.getJSONObject("data");
                Result result = null;
                if (data != null) {
                    result = new Result();
                    // Reads the key spelled "errotype"; an absent key leaves errorType at 0.
                    result.errorType = data.optInt("errotype");
                }

                if (status == 200) {
                    setResultObject(result);
                    return 1;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return 2;
    }

    /**
     * Result carried back to the callback on success; errorType is the server's data.errotype
     * value.
     */
    public static class Result {
        public int errorType;

        public Result() {
        }
    }
}
