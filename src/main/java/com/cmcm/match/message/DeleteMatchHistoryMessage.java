/*
 * Builds an HTTP request that asks the server to delete a user from the match history. The
 * constructor stores the uid, sets the callback and then calls build(). The uid goes out as the
 * signed POST field m_uid. The reply maps to 1 when its JSON status is 200, otherwise to 2.
 */
package com.cmcm.match.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMatchHistoryMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String uid;

    public DeleteMatchHistoryMessage(String uid, AsyncActionCallback cb) {
        super(false);
        this.uid = uid;
        this.setCallback(cb);
        // uid and the callback are assigned before build(), so anything build() reads from this
        // object is already set.
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.matchHistoryDeleteUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters; the only request data is the signed POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> textParams = new HashMap();
        textParams.put("m_uid", this.uid);
        return SignatureGen.sign(textParams);
    }

    @Override
    public int onRawResultContent(String rawResultContent) {
        if (!TextUtils.isEmpty(rawResultContent)) {
            try {
                JSONObject json = new JSONObject(rawResultContent);
                int status = json.optInt("status");
                if (status == 200) {
                    return 1;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // An empty body, JSON that fails to parse, or any status other than 200 all end here with
        // 2.
        return 2;
    }
}
