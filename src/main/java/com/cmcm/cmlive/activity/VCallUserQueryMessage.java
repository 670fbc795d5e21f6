/*
 * Asks the server for the users of the video call identified by vid, as a GET with vid as its only
 * query parameter and no POST body. onRawResultContent parses the response into a VCallUserInfo
 * holding up to two participants. It hands that object over through setResultObject and returns 1
 * for success or 2 for failure.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCallUserQueryMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String vid;

    /**
     * Passes false to the base session message. A null vid is kept, and the HashMap then holds a
     * null value for the vid parameter.
     */
    public VCallUserQueryMessage(String vid, AsyncActionCallback callback) {
        super(false);
        this.vid = vid;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.VCALL_USER_QUERY_URL;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        return params;
    }

    /**
     * Returns 1 only for non-empty JSON with status 200 whose data array yields a first entry with
     * a non-empty uid. Every other case returns 2, including malformed JSON, a missing status or a
     * missing data array. The result object is set in all cases and is null on failure.
     */
    @Override
    public int onRawResultContent(String content) {
        int opCode = 2;
        VCallUserInfo userInfo = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jResult = new JSONObject(content);
                int status = jResult.getInt("status");
                if (status == 200) {
                    JSONArray jData = jResult.getJSONArray("data");
                    userInfo = parseUserInfo(jData);
                    opCode = userInfo == null ? 2 : 1;
                }
            } catch (JSONException e) {
            }
        }
        setResultObject(userInfo);
        return opCode;
    }

    /**
     * The first element fills the primary fields and the stream size; the second fills the
     * second-prefixed fields; later elements are ignored. Missing keys fall back to defaults:
     * level to 1, the rest to 0 or the empty string. A null array, an empty array or a first entry
     * without uid gives null.
     */
    private VCallUserInfo parseUserInfo(JSONArray jData) {
        if (jData == null) {
            return null;
        }
        VCallUserInfo result = new VCallUserInfo();
        for (int i = 0; i < jData.length(); i++) {
            JSONObject jObject = (JSONObject) jData.opt(i);
            if (i == 0) {
                result.uid = jObject.optString("uid", "");
                result.level = jObject.optLong("level", 1);
                result.nickname = jObject.optString("nickname", "");
                result.faceUrl = jObject.optString("faceUrl", "");
                result.contribution = jObject.optLong("contribution", 0);
                result.verifyType = jObject.optInt("verify_type", 0);
                result.currentExp = jObject.optLong("currentExp", 0);
                result.interviewX = jObject.optInt("interviewx", 0);
                result.interviewY = jObject.optInt("interviewy", 0);
                result.interviewWidth = jObject.optInt("interviewwidth", 0);
                result.interviewHeight = jObject.optInt("interviewheight", 0);
                result.streamWidth = jObject.optInt("streamwidth", 0);
                result.streamHeight = jObject.optInt("streamheight", 0);
            } else if (i == 1) {
                result.secondUid = jObject.optString("uid", "");
                result.secondInterviewX = jObject.optInt("interviewx", 0);
                result.secondInterviewY = jObject.optInt("interviewy", 0);
                result.secondInterviewWidth = jObject.optInt("interviewwidth", 0);
                result.secondInterviewHeight = jObject.optInt("interviewheight", 0);
                result.secondLevel = jObject.optLong("level", 1);
                result.secondNickname = jObject.optString("nickname", "");
                result.secondFaceUrl = jObject.optString("faceUrl", "");
                result.secondContribution = jObject.optLong("contribution", 0);
                result.secondVerifyType = jObject.optInt("verify_type", 0);
                result.secondCurrentExp = jObject.optLong("currentExp", 0);
            }
        }
        if (TextUtils.isEmpty(result.uid)) {
            return null;
        }
        return result;
    }

    /**
     * Data for up to two call participants. When the response has only one entry, the
     * second-prefixed fields stay null or 0.
     */
    public class VCallUserInfo {
        public String uid;
        public long level;
        public String nickname;
        public String faceUrl;
        public long contribution;
        public int verifyType;
        public long currentExp;
        public int interviewX;
        public int interviewY;
        public int interviewWidth;
        public int interviewHeight;

        public String secondUid;
        public long secondLevel;
        public String secondNickname;
        public String secondFaceUrl;
        public long secondContribution;
        public int secondVerifyType;
        public long secondCurrentExp;
        public int secondInterviewX;
        public int secondInterviewY;
        public int secondInterviewWidth;
        public int secondInterviewHeight;

        public int streamWidth;
        public int streamHeight;
    }
}
