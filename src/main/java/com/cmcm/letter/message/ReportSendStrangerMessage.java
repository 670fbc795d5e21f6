/*
 * Reports to the server for one receiver, identified as rid, using a signed body built from the
 * receiver id and AppUtil.getAuthParams(). The reply is reduced to a return code only. Status 404
 * gives 4 and status 200 gives 1. Empty content, any other status or unparsable JSON gives 2, and
 * no result object is set.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportSendStrangerMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String receiverId;

    public ReportSendStrangerMessage(String receiverId, AsyncActionCallback callback) {
        super(false);
        this.receiverId = receiverId;
        setCallback(callback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_REPORT_SEND_STRANGER;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("rid", receiverId);
        kvs.putAll(AppUtil.getAuthParams());
        return SignatureGen.sign(kvs);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // Checked before 200 so the not-found answer gets its own code 4 instead of the
                // generic 2.
                if (jsonObject.optInt("status") == 404) {
                    return 4;
                }
                if (jsonObject.optInt("status") == 200) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
