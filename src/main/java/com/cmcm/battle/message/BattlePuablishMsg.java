/*
 * Publishes a new battle from a title and two options as a signed POST that uses the current
 * account's uid, and reads back either the new battle's id or a message. onRawResultContent
 * returns 1 with the tid as result, and 10 with the server's msg as result when the inner status
 * is 400. Every other case returns 2.
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BattlePuablishMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String title, optionA, optionB;

    public BattlePuablishMsg(String title, String optionA, String optionB, AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        this.title = title;
        this.optionA = optionA;
        this.optionB = optionB;

        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> querys = new HashMap<>();
        querys.put("uid", AccountManager.getInstance().getCurrentAccount().uid);
        querys.put("title", title);
        querys.put("a", optionA);
        querys.put("b", optionB);
        querys.put("version", "10300");
        String sign = SignatureGen.sign(querys);
        return sign;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battlePublishUrl;
    }

    @Override
    public int onRawResultContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return 2;
        }
        try {
            final JSONObject json = new JSONObject(content);
            final int status = json.optInt("status");
            if (status == 200) {
                JSONObject obj = json.optJSONObject("data");
                if (obj != null) {
                    // There are two status levels: the outer one must be 200, and then an inner
                    // data.status of 400 selects the message branch. E.g. {status:200,
                    // data:{status:400, msg:"x"}} yields 10 with "x" as result.
                    int s = obj.optInt("status");
                    if (s == 400) {
                        final String msg = obj.optString("msg");
                        setResultObject(msg);
                        return 10;
                    } else {
                        // Any other inner status, including a missing one, counts as success; a
                        // missing tid gives the empty string from optString.
                        String tid = obj.optString("tid");
                        setResultObject(tid);
                        return 1;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 2;
    }
}
