/*
 * Loads one page of users who picked a given option in a battle and returns them as a list of
 * BattleUserBean. The battle id, option id, page and account uid go into a signed body.
 * onRawResultContent takes data.list and passes it to parseUsers, whose list becomes the result.
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.battle.message.bean.BattleUserBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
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

public class BattleUserMsg extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * page is kept as a string and sent unchanged.
     */
    private String tid, optionId, page;

    public BattleUserMsg(String tid, String optionId, String page, AsyncActionCallback callback) {
        super(true);
        this.tid = tid;
        this.optionId = optionId;
        this.page = page;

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
        querys.put("uid", AccountManager.getInstance().getUid());
        querys.put("tid", tid);
        querys.put("option_id", optionId);
        querys.put("page", page);
        String sign = SignatureGen.sign(querys);
        return sign;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleUserUrl;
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
                // A data object without a list still succeeds, with an empty user list as result.
                if (data != null) {
                    JSONArray list = data.optJSONArray("list");
                    List<BattleUserBean> users = parseUsers(list);
                    setResultObject(users);
                    return 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 2;
    }

    /**
     * Builds the list entry by entry, skipping anything that is not a JSON object and any entry
     * for which BattleUserBean.parse returns null. E.g. [{user}, 5, {user}] gives two users,
     * because optJSONObject returns null for the number.
     */
    private static List<BattleUserBean> parseUsers(JSONArray arr) {
        List<BattleUserBean> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i=0; i<arr.length(); i++) {
            JSONObject json = arr.optJSONObject(i);
            if (json == null) continue;
            BattleUserBean bu = BattleUserBean.parse(json);
            if (bu == null) continue;
            list.add(bu);
        }
        return list;
    }
}
