/*
 * Holds a reward reply parsed from JSON, with status and msg as strings and the reward amount as a
 * double; parse returns null for a null object.
 */
package com.cmcm.battle.message.bean;

import org.json.JSONObject;

public class BattleRewardBean {
    public String status;
    public String msg;
    public double reward;

    public static BattleRewardBean parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        BattleRewardBean result = new BattleRewardBean();
        result.status = jsonObject.optString("status");
        result.msg = jsonObject.optString("msg");
        // optDouble yields NaN, not 0, when reward is missing or not numeric.
        result.reward = jsonObject.optDouble("reward");

        return result;
    }
}
