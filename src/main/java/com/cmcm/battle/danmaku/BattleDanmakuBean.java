/*
 * Parses one battle danmaku comment from a JSON object into package-visible fields. Activity and
 * option details come from a nested "activity" object.
 */
package com.cmcm.battle.danmaku;

import org.json.JSONObject;

public class BattleDanmakuBean {
    private  String id;
    String uid;
    String userImg;
    String message;
    String feedId;
    String type;
    String activityId = "";
    String activityName = "";
    String optionName = "";
    String optionId = "";
    String optionSelect = "";
    int activityType;

    /**
     * 描述：解析评论。
     */
    public static BattleDanmakuBean fromJson(JSONObject json) {
        // A null object gives null, which parseBeans skips.
        if (json == null) {
            return null;
        }

        BattleDanmakuBean danmakuBean = new BattleDanmakuBean();
        // optString returns an empty string for a missing key, so these fields are never null
        // after parsing.
        danmakuBean.id = json.optString("id");
        danmakuBean.uid = json.optString("uid");
        danmakuBean.userImg = json.optString("user_img");
        danmakuBean.message = json.optString("message");
        danmakuBean.feedId = json.optString("feed_id");
        danmakuBean.type = json.optString("type");

        // Without an activity object the activity and option strings keep their empty defaults and
        // activityType stays 0, the same value optInt gives for a missing "type".
        JSONObject activityObj = json.optJSONObject("activity");
        if (activityObj != null) {
            if (activityObj != null) {
                danmakuBean.activityId = activityObj.optString("id");
                danmakuBean.activityName = activityObj.optString("name");
                danmakuBean.optionId = activityObj.optString("option_id");
                danmakuBean.optionName = activityObj.optString("option_name");
                danmakuBean.optionSelect = activityObj.optString("option_select");
                danmakuBean.activityType = activityObj.optInt("type");
            }
        }

        return danmakuBean;
    }
}
