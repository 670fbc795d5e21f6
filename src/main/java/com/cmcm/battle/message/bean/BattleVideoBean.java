/*
 * Parses one battle video entry from JSON, copying its media and owner fields and, when an
 * activity object is present, its activity and option details. Without activity those fields keep
 * their empty-string defaults and type stays 0, so callers can read them without null checks.
 */
package com.cmcm.battle.message.bean;

import org.json.JSONObject;

/**
 * battle video
 */
public class BattleVideoBean {
    public String id;
    public String feedId;
    public String uid;
    public String likeNum;
    private String image;
    private String replayUrl;
    public String webp;

    /**
     * These defaults stand whenever the JSON has no activity object.
     */
    public String activityId = "";
    public String activityName = "";
    public String optionName = "";
    public String optionId = "";
    public String optionSelect = "";
    public int type;

    public static BattleVideoBean parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        BattleVideoBean bean = new BattleVideoBean();
        bean.id = jsonObject.optString("id");
        bean.feedId = jsonObject.optString("feed_id");
        bean.image = jsonObject.optString("image");
        bean.replayUrl = jsonObject.optString("replay_url");
        bean.webp = jsonObject.optString("webp");
        bean.likeNum = jsonObject.optString("like_num");
        bean.uid = jsonObject.optString("uid");

        // parse activity
        JSONObject activity = jsonObject.optJSONObject("activity");
        if (activity == null || activity == null) {
            return bean;
        }

        bean.activityId = activity.optString("id");
        bean.activityName = activity.optString("name");
        bean.optionId = activity.optString("option_id");
        bean.optionName = activity.optString("option_name");
        bean.optionSelect = activity.optString("option_select");
        // type comes from the activity object, not the video itself, and is 0 when the key is
        // missing.
        bean.type = activity.optInt("type");

        return bean;
    }
}
