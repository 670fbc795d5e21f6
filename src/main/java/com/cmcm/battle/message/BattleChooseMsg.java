/*
 * Sends one choice in a battle as a signed POST to the choose endpoint and reports only whether
 * the server accepted it. The constructor stores the ids, registers the callback and calls
 * build(). getPostTextParam turns the stored values plus a fixed version into the body.
 * onRawResultContent maps the reply to 1 for success or 2 for failure and sets no result object.
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleChooseMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String tid, uid, optionId, optionType;

    public BattleChooseMsg(String uid, String tid, String optionId, String optionType, AsyncActionCallback callback) {
        super(true);
        this.uid = uid;
        this.tid = tid;
        this.optionId = optionId;
        this.optionType = optionType;
        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> querys = new HashMap<String, String>();
        querys.put("uid", uid);
        querys.put("tid", tid);
        querys.put("option_id", optionId);
        querys.put("option_type", optionType);
        querys.put("version", "10300");
        // The body is whatever SignatureGen.sign builds from these five pairs.
        String sign = SignatureGen.sign(querys);
        return sign;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleChooseUrl;
    }

    @Override
    public int onRawResultContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return 2;
        }
        boolean isOk = false;
        try {
            final JSONObject json = new JSONObject(content);
            // optInt yields 0 when status is missing, so such a reply counts as a failure, as does
            // JSON that fails to parse.
            final int status = json.optInt("status");
            if (status == 200) {
                isOk = true;
            } else {
                isOk = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk ? 1 : 2;
    }
}
