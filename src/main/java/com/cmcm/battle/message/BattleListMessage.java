/*
 * Requests one page of the battle list and turns the reply into a BattleResult that holds BattleBo
 * items and a has-next flag. The page number and the account's country code go into a signed body.
 * onRawResultContent walks data.list, fills one BattleBo per entry and stores the result for the
 * callback. An empty first page is reported as success with a null result, so callers get null
 * instead of an empty list there.
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.BO.BattleBo;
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

public class BattleListMessage extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * Result for one page; hasNext is true only when the server's hasnext is 1.
     */
    public static class BattleResult {

        public List<BattleBo> list;

        public boolean hasNext;
    }

    private int page;

    public BattleListMessage(int page, AsyncActionCallback callback) {
        super(false);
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
        // The page is sent as its decimal text, so 3 becomes "3"; a null or empty country code is
        // sent as the empty string.
        querys.put("page", page + "");
        querys.put("countryCode", TextUtils.isEmpty(AccountManager.getInstance().getCurrentAccount().countryCode) ? "" : AccountManager.getInstance().getCurrentAccount().countryCode);
        String signature = SignatureGen.sign(querys);
        return signature;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleListUrl;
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

                BattleResult br = new BattleResult();

                JSONObject data = json.optJSONObject("data");
                // A missing data object or list makes the whole reply a failure (2), even when
                // status is 200.
                JSONArray arr = data == null ? null : data.optJSONArray("list");
                if (arr == null) {
                    return 2;
                }

                List<BattleBo> list = new ArrayList<>();
                for (int i=0; i<arr.length(); i++) {

                    JSONObject obj = arr.optJSONObject(i);
                    BattleBo bo = new BattleBo();

                    // An img array of two strings gives the title and description, one string
                    // gives only the title, and any other length leaves both unset.
                    JSONArray imgArr = obj.optJSONArray("img");
                    if (imgArr != null) {
                        if (imgArr.length() == 2) {
                            bo.title = imgArr.optString(0);
                            bo.description = imgArr.optString(1);
                        } else if (imgArr.length() == 1) {
                            bo.title = imgArr.optString(0);
                        }
                    }
                    bo.opponentAvatar = obj.optString("id");
                    bo.opponentName = obj.optString("title");
                    bo.battleCount = obj.optInt("count");

                    list.add(bo);
                }

                br.list = list;

                // data cannot be null here, because a null data already returned 2 above.
                int hasNext = json.optJSONObject("data").optInt("hasnext");
                br.hasNext = hasNext == 1;

                // an empty first page yields a null result
                if (page == 1 && list.size() == 0) {
                    // A later page with no items still returns a BattleResult holding an empty
                    // list.
                    setResultObject(null);

                    return 1;
                } else {

                    setResultObject(br);
                    return 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 2;
    }
}
