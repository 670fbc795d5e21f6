/*
 * Fetches chat-state values between the current side and one receiver and converts them into a
 * ChatInfo. The receiver id plus AppUtil.getAuthParams() form the signed body. onRawResultContent
 * returns 4 for status 404 and 1 with a ChatInfo stored for status 200. It returns 2 for empty
 * content, any other status, a missing data object or invalid JSON.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.ChatInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RejectedInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String receiverId;

    public RejectedInfoMessage(String receiverId, AsyncActionCallback callback) {
        super(false);
        this.receiverId = receiverId;
        setCallback(callback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_REJECTED_INFO;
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
                // The 404 case is checked first and returns 4 without storing a result, so callers
                // can tell it apart from the generic failure code 2.
                if (jsonObject.optInt("status") == 404) {
                    return 4;
                }
                if (jsonObject.optInt("status") == 200) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    ChatInfo bo = new ChatInfo();
                    // Every field is read with optInt, so a missing key counts as 0.
                    int followOff = data.optInt("followoff");
                    int sidHasChatRid = data.optInt("sid_hasChat_rid");
                    int ridHasChatSid = data.optInt("rid_hasChat_sid");
                    int relation = data.optInt("relation");
                    int sendStrangerGT20 = data.optInt("sendStrangerGT20");
                    int isFirstChat = data.optInt("isfirstchat");

                    // Each boolean is true only when its source field is exactly 1; any other
                    // value, such as 2 or a missing key, gives false. followoff and relation are
                    // copied as raw ints.
                    bo.state = followOff;
                    bo.muted = (sidHasChatRid == 1);
                    bo.pinned = (ridHasChatSid == 1);
                    bo.count = relation;
                    bo.hidden = (sendStrangerGT20 == 1);
                    bo.blocked = (isFirstChat == 1);
                    setResultObject(bo);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}
