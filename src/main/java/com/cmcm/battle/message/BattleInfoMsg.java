/*
 * Fetches one battle's details by id and returns them as a BattleInfoBean. The id goes into the
 * map from getGetTextParam. It also goes, with the account uid and a fixed version, into the
 * signed body. onRawResultContent parses the reply's data object and stores the bean with
 * setResultObject.
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.battle.message.bean.BattleInfoBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 获取battle详情信息
 */

public class BattleInfoMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String battleId;

    public BattleInfoMsg(String battleId, AsyncActionCallback callback) {
        super(true);
        this.battleId = battleId;

        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", battleId);
        return map;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> querys = new HashMap<>();
        querys.put("id", battleId);
        // The uid is read from AccountManager each time the body is built; it is not stored at
        // construction.
        querys.put("uid", AccountManager.getInstance().getUid());
        querys.put("version", "10300");
        String sign = SignatureGen.sign(querys);
        return sign;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleInfoUrl;
    }

    @Override
    public int onRawResultContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return 2;
        }
        try {
            final JSONObject json = new JSONObject(content);
            final int status = json.optInt("status");
            // Success (1) needs both status 200 and a data object; an empty reply, any other
            // reply, or bad JSON returns 2 with no result set.
            if (status == 200) {
                final JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    BattleInfoBean info = BattleInfoBean.parse(data);
                    setResultObject(info);
                    return 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 2;
    }
}
