/*
 * Loads one page of rob participants from "/robcake/userlist", sending pageIndex and countPerPage
 * as query parameters. It turns the "data" object into a RobUsersInfo holding the total user count
 * and a list of BonusUser entries. The constructor stores the paging values and the callback
 * before calling build. Unlike the other rob messages, it does not check for an empty body first;
 * any JSONException yields 2, and otherwise it returns 1.
 */
package com.cmcm.game.rob.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.gift.GrabAllBonusesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobGameResultMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int countPerPage;
    private int pageIndex;

    public RobGameResultMessage(int page, int count, AsyncActionCallback callback) {
        super(false);
        this.pageIndex = page;
        this.countPerPage = count;
        this.setCallback(callback);
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost+"/robcake/userlist";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> param = new HashMap();
        // The ints are sent as decimal strings. For example, page 2 with 20 per page gives
        // pageIndex "2" and countPerPage "20".
        param.put("countPerPage", this.countPerPage + "");
        param.put("pageIndex", this.pageIndex + "");
        return param;
    }

    @Override
    public int onRawResultContent(String rawContent) {

        try {
            // An empty body makes this constructor throw JSONException, which returns 2.
            JSONObject mainJson = new JSONObject(rawContent);
            JSONObject dataJson = mainJson.getJSONObject("data");
            RobUsersInfo result = null;
            if (dataJson != null) {
                result = new RobUsersInfo();
                result.allUserNum = dataJson.optInt("allUserNum", 0);
                // getJSONArray throws when "userList" is missing, so such a response returns 2
                // instead of an empty list.
                JSONArray userList = dataJson.getJSONArray("userList");
                if (userList != null) {
                    result.users = new ArrayList();

                    for(int i = 0; i < userList.length(); ++i) {
                        JSONObject jobj = userList.getJSONObject(i);
                        GrabAllBonusesResult.BonusUser u = null;
                        if (jobj != null) {
                            u = new GrabAllBonusesResult.BonusUser();
                            // The server's "logo" goes into avatar, and "robCount" goes into logo,
                            // which RobUserAdapter shows as the bonus value.
                            u.uid = jobj.optString("uid");
                            u.name = jobj.optString("name");
                            u.avatar = jobj.optString("logo");
                            u.logo = jobj.optString("robCount");
                        }

                        if (u != null) {
                            result.users.add(u);
                        }
                    }
                }
            }

            this.setResultObject(result);
            return 1;
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * users stays null until a userList array is parsed, and allUserNum defaults to 0.
     */
    public static class RobUsersInfo {
        public List<GrabAllBonusesResult.BonusUser> users;
        public int allUserNum;

        public RobUsersInfo() {
            this.allUserNum = 0;
        }
    }
}
