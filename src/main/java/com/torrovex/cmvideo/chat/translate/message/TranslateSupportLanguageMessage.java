/*
 * Fetches the languages the translation server supports, as one list of speech codes and one list
 * of text codes, and parses every entry into a TranslateCode. The query carries the user id, the
 * client language, the session token and the fixed os value "android". onRawResultContent hands
 * the "data" object to parseResult, which uses parseCode for each array entry. It stores the
 * Result and returns 1, or returns 2 when the body is empty or malformed.
 */
package com.torrovex.cmvideo.chat.translate.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取支持的语言列表
 */
public class TranslateSupportLanguageMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private String clientLanguage;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRANSLATE_BASE_URL + "/trans/getSupportLangs";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap<>();
        param.put("tuid", userId);
        param.put("cl", clientLanguage);
        param.put("token", SessionManager.getInstance().getToken());
        // The platform value is fixed, not read from the device.
        param.put("os", "android");
        return param;
    }

    @Override
    public int onRawResultContent(String content) {
        int error = 2;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                // A missing or non-object "data" throws here, so the method returns 2 without
                // storing anything.
                JSONObject data = json.getJSONObject("data");
                TranslateSupportLanguageMessage.Result result = parseResult(data);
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
        public ArrayList<TranslateCode> audioCodes;  //语音的code
        public ArrayList<TranslateCode> textCodes;   //文字的code
    }


    /**
     * The two arrays are read independently. A list stays null when its key is absent and is empty
     * when its array is empty. Entries that are not objects are dropped. For example,
     * {"audioCode":[{...}]} with no "textCode" key gives audioCodes of size 1 and textCodes null.
     */
    private static TranslateSupportLanguageMessage.Result parseResult(JSONObject json) {
        if (json == null) {
            return null;
        }

        TranslateSupportLanguageMessage.Result result = new TranslateSupportLanguageMessage.Result();

        JSONArray audioCodeArray = json.optJSONArray("audioCode");
        if (audioCodeArray != null) {
            result.audioCodes = new ArrayList<TranslateCode>();
            for (int i = 0; i < audioCodeArray.length(); i++) {
                TranslateCode code = parseCode(audioCodeArray.optJSONObject(i));
                if (code != null) {
                    result.audioCodes.add(code);
                }
            }
        }

        JSONArray textCodeArray = json.optJSONArray("textCode");
        if (textCodeArray != null) {
            result.textCodes = new ArrayList<TranslateCode>();
            for (int i = 0; i < textCodeArray.length(); i++) {
                TranslateCode code = parseCode(textCodeArray.optJSONObject(i));
                if (code != null) {
                    result.textCodes.add(code);
                }
            }
        }

        return result;
    }

    /**
     * Each entry fills all four fields, whichever array it came from. Missing keys become "", so
     * callers comparing textCode never see null from this parse.
     */
    private static TranslateCode parseCode(JSONObject json) {
        if (json == null) {
            return null;
        }

        TranslateCode code = new TranslateCode();
        code.audioCode = json.optString("audioCode");
        code.textCode = json.optString("textCode");
        code.showText = json.optString("showText");
        code.androidLanguage = json.optString("android_language");
        return code;
    }


    @Override
    public String getPostTextParam() {
        return null;
    }
}
