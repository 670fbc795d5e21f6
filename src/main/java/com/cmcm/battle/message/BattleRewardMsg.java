/*
 * Requests one battle's reward result and returns it as a BattleRewardBean. The signed body
 * carries the battle id and the account uid, and getTimeout replaces the base value with 10000. A
 * reply succeeds only when the outer status is 200, a data object is present and the parsed bean's
 * status is not "400".
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.battle.message.bean.BattleRewardBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleRewardMsg extends SessionManager.BaseSessionHttpMsg2 {

    private String battleId;

    public BattleRewardMsg(String battleId, AsyncActionCallback callback) {
        super(true);
        this.battleId = battleId;

        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> querys = new HashMap<>();
        querys.put("id", battleId);
        querys.put("uid", AccountManager.getInstance().getUid());
        String sign = SignatureGen.sign(querys);
        return sign;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleRewardUrl;
    }

    @Override
    public int getTimeout() {
        return 10000;
    }

    @Override
    public int onRawResultContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return 2;
        }
        try {
            final JSONObject json = new JSONObject(content);
            final int status = json.optInt("status");
            if (status == 200) {
                final JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    BattleRewardBean rw = BattleRewardBean.parse(data);
                    // The status is compared as a string, so only the exact text "400" fails; a
                    // null status passes, because equals is called on the literal.
                    if (!"400".equals(rw.status)) {
                        setResultObject(rw);
                        return 1;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 2;
    }
}
