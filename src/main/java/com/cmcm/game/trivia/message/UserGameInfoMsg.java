/*
 * Fetches the current user's trivia game info for a given source and money unit. It extends the
 * session message base directly and splits its parameters itself. getGetTextParam returns pro_id
 * 2, while getPostTextParam signs uid, source and money_unit into the body. On status 200 the data
 * object becomes the result when present. Status 200 returns 1; any other status or bad JSON
 * returns 2.
 */
package com.cmcm.game.trivia.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGameInfoMsg extends SessionManager.BaseSessionHttpMsg2 {

    private int moneyUnit;
    private String source;
    public UserGameInfoMsg(String source, int moneyUnit, AsyncActionCallback callback){
        super(true);
        this.source = source;
        this.moneyUnit = moneyUnit;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.USER_GAME_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> map = new HashMap<>();
        map.put("pro_id", "2");
        return map;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> map = new HashMap<>();
        // The uid is read when the body is built, so it reflects whoever is logged in at that
        // moment, not at construction.
        map.put("uid", AccountManager.getInstance().getUid());
        map.put("source", source);
        // moneyUnit is turned into text by concatenation; for example, 1 becomes "1".
        map.put("money_unit", "" + moneyUnit);
        return SignatureGen.sign(map);
    }

    @Override
    public int onRawResultContent(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");
            if (status == 200) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    setResultObject(dataObject);
                    return 1;
                }
                // A successful status counts as success even without data
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

}
