/*
 * Fetches the dance material description for a game: its id, an md5, and URLs for the material,
 * music and ready video. It sends no body and no query parameters. The reply is parsed by reading
 * status and msg directly and passing the data field through Gson into MaterialData.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

public class MillionDanceMaterialMsg extends SessionManager.BaseSessionHttpMsg2 {
    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_DANCE_MATERIAL_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // Returns null where the other messages return a signed map, so no parameters are signed
        // for this request.
        return null;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                MaterialResult result = new MaterialResult();
                JSONObject jsonObject = new JSONObject(resultContent);
                result.status = jsonObject.optInt("status");
                result.msg = jsonObject.optString("msg");
                String data = jsonObject.optString("data");
                // If data is missing, optString gives an empty string and Gson returns null, so
                // result.data can be null while 1 is still returned.
                result.data = new Gson().fromJson(data, MaterialData.class);
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    public MillionDanceMaterialMsg(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    public static class MaterialResult {
        public int status;
        public String msg;
        public MaterialData data;
    }

    /**
     * Gson fills these by field name, so the snake_case names must match the keys of the data
     * object.
     */
    public static class MaterialData {
        public String game_id;
        public String material_md5;
        public String material_url;
        public String game_mp3_url;
        public String ready_video_url;
    }
}
