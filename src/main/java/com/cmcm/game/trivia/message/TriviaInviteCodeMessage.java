/*
 * Redeems an invite code for a given pro_id and wraps the reply in an InviteCodeBean. The
 * constructor keeps the pro id, code and video id, then builds without a signature. getExtraParams
 * sends pro_id and code. With status 200 the bean is parsed from data. With any other status an
 * empty bean carries just the status, so callers can see the server code even though 2 is
 * returned.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.game.trivia.data.InviteCodeBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaInviteCodeMessage extends BaseTriviaMessage {


    private String proId;
    private String inviteCode;
    private String videoId;
    public TriviaInviteCodeMessage(String proId, String inviteCode, String videoId, AsyncActionCallback callback){
        super(true);
        this.proId = proId;
        this.inviteCode = inviteCode;
        this.videoId = videoId;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_INVITE_CODE_URL;
    }


    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();

        map.put("pro_id", proId);
        map.put("code", inviteCode);
        return map;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        try {
            // The empty check sits inside the try. An empty body returns 2 and sets no result.
            if (TextUtils.isEmpty(s)) {
                return 2;
            }
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");

            if (status == 200) {
                InviteCodeBean bean = InviteCodeBean.parseJson(jsonObject.optJSONObject("data"));
                // The status is copied onto the bean in both branches, so a parsed reply leaves
                // the server status on the result.
                bean.status = status;
                setResultObject(bean);
                return 1;
            } else {
                InviteCodeBean bean = new InviteCodeBean();
                bean.status = status;
                setResultObject(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

}
