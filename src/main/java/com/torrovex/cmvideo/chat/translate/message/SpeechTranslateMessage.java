/*
 * Requests a speech translation for one video from the translation server and turns the reply into
 * a status plus a list of translated sentences. The constructor stores the user, video, language
 * and source arguments, registers the callback and then calls build(). The base class gets the
 * query from getGetTextParam, and getPostTextParam supplies no body. onRawResultContent parses the
 * response body through parseResult and parseData and stores the Result with setResultObject. It
 * returns 1 when a Result was stored and 2 in every other case.
 */
package com.torrovex.cmvideo.chat.translate.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音翻译请求
 */
public class SpeechTranslateMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private String videoId;
    private String origCode;
    private String destCode;
    private String videoSource;

    public SpeechTranslateMessage(String userId, String videoId, String origCode,
                                  String destCode, String videoSource, AsyncActionCallback callback) {
        super(true);
        this.userId = userId;
        this.videoId = videoId;
        this.origCode = origCode;
        this.destCode = destCode;
        this.videoSource = videoSource;
        setCallback(callback);
        // Called only after every field is assigned, so anything build reads from the overrides
        // below already sees these values.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRANSLATE_BASE_URL + "/trans/speechToConvert";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap<>();
        param.put("tuid", userId);
        param.put("vid", videoId);
        param.put("orig_code", origCode);
        param.put("dest_code", destCode);
        param.put("videosource", videoSource);
        // The token is read from the current session each time the parameters are built, not when
        // the message is constructed.
        param.put("token", SessionManager.getInstance().getToken());
        return param;
    }

    @Override
    public int onRawResultContent(String content) {
        // Starts at 2, meaning no result, and becomes 1 only after a Result has been stored.
        int error = 2;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                // getJSONObject throws when "data" is missing or is not an object, so such a reply
                // ends in the catch below and returns 2.
                JSONObject data = json.getJSONObject("data");
                SpeechTranslateMessage.Result result = parseResult(data);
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


    public static class Result {
        public int status;
        public ArrayList<TranslateData> translateDataList;
    }


    /**
     * Returns null only for null input. Otherwise the list is null when the inner "data" array is
     * absent and empty when that array is empty. Entries that are not objects are skipped, because
     * optJSONObject gives null and parseData passes it on. For example, [{"id":"a"}, 5] gives a
     * list of one TranslateData.
     */
    private static SpeechTranslateMessage.Result parseResult(JSONObject json) {
        if (json == null) {
            return null;
        }

        SpeechTranslateMessage.Result result = new SpeechTranslateMessage.Result();
        result.status = json.optInt("status");
        JSONArray jsonTranslateDataList = json.optJSONArray("data");
        if (jsonTranslateDataList != null) {
            result.translateDataList = new ArrayList<TranslateData>();
            for (int i = 0; i < jsonTranslateDataList.length(); i++) {
                TranslateData info = parseData(jsonTranslateDataList.optJSONObject(i));
                if (info != null) {
                    result.translateDataList.add(info);
                }
            }
        }
        return result;
    }

    /**
     * Missing keys do not fail the parse: optString gives "" for id, translated_text and
     * original_speech, and optInt gives 0 for is_finish.
     */
    private static TranslateData parseData(JSONObject json) {
        if (json == null) {
            return null;
        }

        TranslateData data = new TranslateData();
        data.sentenceId = json.optString("id");
        data.status = json.optInt("is_finish");
        data.text = json.optString("translated_text");
        data.originalSpeech = json.optString("original_speech");
        return data;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

}
