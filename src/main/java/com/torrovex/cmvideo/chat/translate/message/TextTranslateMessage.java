/*
 * Sends one piece of text, a target language code and a finish flag to the translation server, and
 * parses the reply into a status, the translated text and the original_speech field. As with the
 * speech request, the constructor assigns every field and the callback before calling build(). The
 * parameters go out through getGetTextParam, and getPostTextParam supplies no body.
 * onRawResultContent stores a Result and returns 1, or returns 2 when the body is empty or cannot
 * be parsed.
 */
package com.torrovex.cmvideo.chat.translate.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字消息翻译
 */
public class TextTranslateMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private String originalText;
    private String destCode;
    private String isFinish;

    public TextTranslateMessage(String userId, String originalText, String destCode, String isFinish, AsyncActionCallback callback) {
        super(true);
        this.userId = userId;
        this.originalText = originalText;
        this.destCode = destCode;
        this.isFinish = isFinish;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRANSLATE_BASE_URL + "/trans/textToConvert";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap<>();
        param.put("tuid", userId);
        // The text is URL-encoded here before it enters the map. The single-argument encode uses
        // the platform default character encoding.
        param.put("orig_text", URLEncoder.encode(originalText));
        param.put("dest_code", destCode);
        // The finish flag is passed through as the caller's string. The chat message dialog sends
        // "0".
        param.put("is_finish", isFinish);
        param.put("token", SessionManager.getInstance().getToken());
        return param;
    }

    @Override
    public int onRawResultContent(String content) {
        int error = 2;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                // getJSONObject throws rather than returning null when "data" is missing, so a
                // reply without it reaches the catch and returns 2.
                JSONObject data = json.getJSONObject("data");
                TextTranslateMessage.Result result = null;
                if (data != null) {
                    result = new TextTranslateMessage.Result();
                    result.status = data.optInt("status");
                    result.originalSpeech = data.optString("original_speech");
                    result.translatedText = data.optString("translated_text");
                }
                if (result != null) {
                    setResultObject(result);
                    error = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return error;
    }


    /**
     * When keys are missing from the reply, status is 0 and both strings are "", because they are
     * filled with optInt and optString.
     */
    public static class Result {
        public int status;
        public String translatedText;
        public String originalSpeech;
    }


    @Override
    public String getPostTextParam() {
        return null;
    }
}
