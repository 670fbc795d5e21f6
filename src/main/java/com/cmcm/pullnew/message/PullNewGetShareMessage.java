/*
 * Fetches the share link and image for one activity. actId is the only POST field, signed with
 * SignatureGen.sign. onRawResultContent copies status, msg and data's shareUrl and pic into a
 * PullShareResult and returns 1. Empty text, a parse failure or an absent data object ends with 2
 * and no result set.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取分享链接和图片
 */
public class PullNewGetShareMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String actId;

    public PullNewGetShareMessage(final String actId, final AsyncActionCallback callback) {
        super(true);
        this.actId = actId;
        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("actid", actId);
        String result = SignatureGen.sign(paramsMap);
        return result;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                PullShareResult result = new PullShareResult();
                JSONObject obj = new JSONObject(rawResult);
                result.status = obj.optInt("status");
                result.msg = obj.optString("msg");
                // If data is absent, optJSONObject returns null and the next line throws; the
                // catch then returns 2 before setResultObject runs.
                JSONObject data = obj.optJSONObject("data");
                // result.data is created with the result, so its fields are assigned directly;
                // absent keys become optString's empty default.
                result.data.shareUrl = data.optString("shareUrl");
                result.data.pic = data.optString("pic");
                setResultObject(result);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.PULL_NEW_GET_SHARE;
    }

    /**
     * Both this class and its nested data class are Serializable, so the whole result can be
     * serialized.
     */
    public static class PullShareResult implements Serializable{
        public int status;
        public String msg;
        public data data = new data();

        public static class data implements Serializable{
            public String shareUrl;
            public String pic;
        }
    }
}
