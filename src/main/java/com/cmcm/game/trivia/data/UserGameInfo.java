/*
 * Holds the user's balance, share URL, invite code and img_gen value, all read from JSON as
 * strings.
 */
package com.cmcm.game.trivia.data;

import org.json.JSONObject;

public class UserGameInfo {
    public String currentBalance;
    private String hq;
    public String imgGen;

    private String inviteCode;

    public String shareUrl;

    /**
     * jsonObject must not be null. Missing keys give empty strings, and the balance is read from
     * the key currentbalance.
     */
    public static UserGameInfo parseJson(JSONObject jsonObject) {
        UserGameInfo bean = new UserGameInfo();
        bean.hq = jsonObject.optString("hq");
        bean.shareUrl = jsonObject.optString("share_url");
        bean.inviteCode = jsonObject.optString("invite_code");
        bean.imgGen = jsonObject.optString("img_gen");
        bean.currentBalance = jsonObject.optString("currentbalance");
        return bean;
    }
}
