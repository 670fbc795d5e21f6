/*
 * Asks the translation entry URL whether translation is offered for a video and reports the answer
 * as a boolean. setVideoId must be called before getPostTextParam builds the body, or "vid" is
 * sent as null. Unlike the other translate requests, the parameters go in a signed POST body and
 * getGetTextParam returns null. onRawResultContent stores a Result and returns 1 only for a status
 * 200 reply that carries a data object.
 */
package com.torrovex.cmvideo.chat.translate.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询翻译入口是否存在
 */
public class TranslateEntryMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRANSLATE_ENTRY_URL;
    }

    @Override
    public String getPostTextParam() {
        Map<String, String> param = new HashMap<>();
        param.put("vid", videoId);
        // The posted body is the string SignatureGen.sign makes from this single-entry map.
        return SignatureGen.sign(param);
    }

    @Override
    public int onRawResultContent(String content) {
        int error = 2;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                int status = json.optInt("status");
                // Any other status, or a missing "data" object, stores nothing and leaves the
                // return value at 2.
                if (status == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // exists is true only when exist is 1. A value of 0, any other number, or
                        // a missing key (default 0) all give false.
                        int exist = data.optInt("exist", 0);
                        TranslateEntryMessage.Result result = new TranslateEntryMessage.Result();
                        result.exists = exist == 1;
                        setResultObject(result);
                        error = 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    public static class Result {
        public boolean exists;
    }
}
