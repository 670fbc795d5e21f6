/*
 * Builds a signed POST request that asks the server for chat and profile data about one other
 * user, and parses the JSON reply into ChatGetPayResult. The constructor stores the target id and
 * the callback, then calls build(). The session base class is given the URL and the body through
 * the overridden getters, and onRawResultContent turns the reply into an outcome code.
 */
package com.cmcm.privatemessage.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChatGetPayMessage extends SessionManager.BaseSessionHttpMsg2 {
    /** 要聊天的、被聊天的用户id */
    private String toUid;

    /**
     * @param toUid 被聊天的用户id
     * @param callback 回调
     */
    public ChatGetPayMessage(String toUid, AsyncActionCallback callback) {
        super(true);
        this.toUid = toUid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.chatGetPayUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // Only to_uid is sent, and SignatureGen.sign turns the map into the signed body string.
        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("to_uid", toUid);
        return SignatureGen.sign(postParam);
    }

    @Override
    public int onRawResultContent(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                // Returns 1 once Gson parses the body and the result is stored, and 2 for an empty
                // body or a parse exception. For a body that is the JSON literal null, Gson yields
                // a null result, which still returns 1.
                ChatGetPayResult result = new Gson().fromJson(jsonStr, ChatGetPayResult.class);
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public static class ChatGetPayResult implements Serializable {
        public String msg;
        public int status;
        /**
         * Every field is a String, including numeric-looking ones, and the presenter compares them
         * as text, for example relation "5001", is_first "1" or is_verified "21".
         */
        public Data data = new Data();

        public static class Data implements Serializable {
            public String sex;
            public String nickname;
            public String face;
            public String big_face;

            public String coc;

            public String relation;

            public String is_verified;

            public String h5_url;

            public String is_first;

            public String chat_type;

            public String time;
        }
    }
}
