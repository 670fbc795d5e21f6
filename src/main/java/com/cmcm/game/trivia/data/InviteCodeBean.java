/*
 * Holds the invite code state read from a JSON reply.
 */
package com.cmcm.game.trivia.data;

import org.json.JSONObject;

public class InviteCodeBean {
    public int status;
    private String currentLife;
    private String isInput;
    private String proId;
    private String userId;

    /**
     * A null object yields a bean whose strings are null, while a present object with missing keys
     * yields empty strings from optString. status is never set here.
     */
    public static InviteCodeBean parseJson(JSONObject jsonObject) {
        InviteCodeBean bean = new InviteCodeBean();
        if (jsonObject != null) {
            bean.proId = jsonObject.optString("pro_id");
            bean.userId = jsonObject.optString("user_id");
            bean.currentLife = jsonObject.optString("current_life");
            bean.isInput = jsonObject.optString("is_input");
        }
        return bean;
    }
}
