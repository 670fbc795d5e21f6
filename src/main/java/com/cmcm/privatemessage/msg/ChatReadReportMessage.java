/*
 * Sends a signed read receipt for one conversation: type "1" reports existing messages as read and
 * type "2" reports a single message as read. No callback is attached, so the outcome code from
 * onRawResultContent is the only result.
 */
package com.cmcm.privatemessage.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上报已读
  */
public class ChatReadReportMessage extends SessionManager.BaseSessionHttpMsg2 {
    /** 聊天对方的用户id */
    private String uid;
    /** 上报的类型，1：存量已读上报，2:单条已读上报 */
    private String type;
    /** 上报的 msgId */
    private String msgId;

    /**
     * @param uid 聊天对方的用户id
     * @param type 上报的类型，1：存量已读上报，2:单条已读上报
     */
    public ChatReadReportMessage(String uid, String type, String msgId) {
        super(true);
        this.uid = uid;
        this.type = type;
        this.msgId = msgId;
        setCallback(null);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.chatReadReportUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> postParam = new HashMap<>();
        // msg_id is left out of the body when it is empty, so in that case only uid and type are
        // signed.
        postParam.put("uid", uid);
        postParam.put("type", type);
        if (!TextUtils.isEmpty(msgId)) {
            postParam.put("msg_id", msgId);
        }
        return SignatureGen.sign(postParam);
    }

    @Override
    public int onRawResultContent(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // optString returns an empty string when status is missing and turns a number into
                // text. So only a status of 200, sent as a number or a string, counts as success
                // (1). Any other status, unparsable JSON or an empty body gives 2.
                String status = jsonObject.optString("status");
                if ("200".equalsIgnoreCase(status)) {
                    new StringBuilder("  已读上报成功   msg_id: ")
                            .append(msgId);
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StringBuilder("  已读上报失败   msg_id: ").append(msgId);
        }
        return 2;
    }
}
