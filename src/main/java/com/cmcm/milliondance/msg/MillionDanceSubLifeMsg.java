/*
 * Asks the server to subtract one life for the current user in a game. It sends a signed POST with
 * the game id, the account uid and a fixed count, then wraps the reply's status and msg in a
 * SubLifeResult for the callback.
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

public class MillionDanceSubLifeMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String mGid;

    public MillionDanceSubLifeMsg(String gid, AsyncActionCallback callback) {
        super(true);
        this.mGid = gid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_SUB_LIFE_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // The body signs three fields: gid from the constructor, uid read from AccountManager when
        // this method runs, and "num" fixed at "1".
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("gid", mGid);
        paramsMap.put("uid", AccountManager.getInstance().getUid());
        paramsMap.put("num", "1");
        String params = SignatureGen.sign(paramsMap);
        return params;
    }

    @Override
    public int onRawResultContent(String s) {
        // Returns 1 whenever the body parses as a JSON object, even when status shows a
        // server-side failure; missing keys give status 0 and msg "". Any exception, or an empty
        // body, gives 2.
        if (!TextUtils.isEmpty(s)) {
            JSONObject json = null;
            try {
                SubLifeResult result = new SubLifeResult();
                json = new JSONObject(s);
                result.status = json.optInt("status");
                result.msg = json.optString("msg");
                setResultObject(result);
                return 1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * Plain holder handed to the callback as the result object; callers must read status
     * themselves to tell success from failure.
     */
    public static class SubLifeResult {
        public int status;
        public String msg;
    }
}
