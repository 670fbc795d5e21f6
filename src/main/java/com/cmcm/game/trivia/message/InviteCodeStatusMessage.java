/*
 * Queries invite code status with a signed POST body that has no parameters of its own and no GET
 * params. A reply with status 200 gives result 1 and, when a data object is present, an
 * InvitateStatusBean is set as the result object. Any other reply gives 2.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.game.trivia.data.InvitateStatusBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询邀请码状态接口
 */
public class InviteCodeStatusMessage extends SessionManager.BaseSessionHttpMsg2 {

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.INVITE_CODE_STATUS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        // Signs an empty map, so the body holds only what SignatureGen.sign adds.
        return SignatureGen.sign(params);
    }

    /**
     * For example, {"status":200} without data returns 1 and sets no result object, while empty
     * text, malformed JSON or status 500 all return 2.
     */
    @Override
    public int onRawResultContent(String s) {
        int result = 2;
        if (!TextUtils.isEmpty(s)) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.optInt("status") == 200) {
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    if (dataJson != null) {
                        InvitateStatusBean bean = InvitateStatusBean.fromJson(dataJson);
                        setResultObject(bean);
                    }
                    result = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return result;
    }
}
