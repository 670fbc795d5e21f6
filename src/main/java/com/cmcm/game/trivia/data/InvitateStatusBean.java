package com.cmcm.game.trivia.data;

import org.json.JSONObject;

/**
 * Invite code state of the current user, from the data object of the invite status reply.
 */
public class InvitateStatusBean {
    public String isInput;
    public String currentLife;

    public static InvitateStatusBean fromJson(JSONObject jsonObject) {
        InvitateStatusBean bean = new InvitateStatusBean();
        bean.isInput = jsonObject.optString("is_input");
        bean.currentLife = jsonObject.optString("current_life");
        return bean;
    }
}
