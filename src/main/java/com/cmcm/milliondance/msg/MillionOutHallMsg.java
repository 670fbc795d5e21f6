/*
 * Tells the server that the current user is leaving a game hall. It sends a signed POST with the
 * game id and account uid. The reply's status and msg are read with org.json. Its "data" part is
 * bound by Gson into MaterialData, and all three are returned in an OutHallResult.
 */
package com.cmcm.milliondance.msg;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MillionOutHallMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String mGid;

    public MillionOutHallMsg(String gid, AsyncActionCallback callback) {
        super(true);
        this.mGid = gid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.MILLION_OUT_HALL_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        // Both gid and the uid read from AccountManager at send time are signed into the body.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("gid", mGid);
        paramsMap.put("uid", AccountManager.getInstance().getUid());
        String params = SignatureGen.sign(paramsMap);
        return params;
    }

    @Override
    public int onRawResultContent(String s) {
        if (!TextUtils.isEmpty(s)) {
            JSONObject json = null;
            try {
                OutHallResult result = new OutHallResult();
                json = new JSONObject(s);
                result.status = json.optInt("status");
                result.msg = json.optString("msg");
                // optString turns a nested "data" object into its JSON text for Gson, which fills
                // fields whose names match the keys. A missing key gives "", for which Gson
                // returns null, so data can be null. Malformed data throws and is caught below, so
                // the method returns 2.
                MaterialData data = new Gson().fromJson(json.optString("data"), MaterialData.class);
                result.data = data;

                setResultObject(result);
                return 1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * data may be null even when the method returned 1. Check it before reading the material
     * fields.
     */
    public static class OutHallResult {
        public int status;
        public String msg;
        public MaterialData data;
    }

    /**
     * Field names must stay identical to the server's JSON keys, because Gson binds them by name.
     * The private no-arg constructor is still usable by Gson through reflection.
     */
    static class MaterialData {
        public String material_md5;
        public String game_id;
        public String game_mp3_url;
        public String ready_video_url;
        public String material_url;

        private MaterialData() {}
    }

}
