/*
 * Session HTTP request that fetches battle danmaku for a topic id and option. It posts tid,
 * option_id and option_type as a signed body to the battle danmaku URL. The response handler turns
 * a status-200 reply into a list of BattleDanmakuBean, sets it as the result object and returns 1,
 * and returns 2 in any other case.
 */
package com.cmcm.battle.danmaku;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BattleDanmakuMsg extends SessionManager.BaseSessionHttpMsg2 {
    private String tid;
    private String optionId;
    private String optionType;

    public BattleDanmakuMsg(String tid, String optionId, String optionType, AsyncActionCallback callback) {
        super(true);
        this.tid = tid;
        this.optionId = optionId;
        this.optionType = optionType;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleDanmakuUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters are sent, and all input goes in the POST body.
        return null;
    }

    @Override
    public int onRawResultContent(String responseContent) {
        // 1 on success, 2 on failure
        int resultCode = 2;
        if (!TextUtils.isEmpty(responseContent)) {
            try {
                JSONObject jsonObject = new JSONObject(responseContent);
                // A missing status reads as 0 and so counts as failure.
                final int status = jsonObject.optInt("status");
                if(status == 200){
                    JSONArray data = jsonObject.optJSONArray("data");
                    // Status 200 with no data array still returns 1 but sets no result object.
                    if(data == null) return 1;
                    this.setResultObject(parseBeans(data));
                    resultCode = 1;
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and the method then returns 2.
                e.printStackTrace();
            }
        }
        return resultCode;
    }

    private static List<BattleDanmakuBean> parseBeans(JSONArray jsonArray) {
        List<BattleDanmakuBean> result = new ArrayList<BattleDanmakuBean>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Entries that are not objects are skipped. Order is kept, and an empty array
                // gives an empty list.
                JSONObject jobj = jsonArray.optJSONObject(i);
                if (jobj != null) {
                    BattleDanmakuBean bean = BattleDanmakuBean.fromJson(jobj);
                    if (bean != null) {
                        result.add(bean);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("tid", tid);
        params.put("option_id", optionId);
        params.put("option_type", optionType);
        // The signed form of the map is returned as the POST body.
        String signSrc = SignatureGen.sign(params);
        return signSrc;
    }
}
