/*
 * Holds one battle's header data parsed from a JSON object, including two option groups kept in
 * fixed order: index 0 comes from group.a and index 1 from group.b. Server flags sent as strings
 * become booleans by exact comparison, so any value other than the listed ones reads as false. The
 * group accessors and the ended and selection checks index groups directly and expect both entries
 * to be present.
 */
package com.cmcm.battle.message.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * battle info
 */
public class BattleInfoBean {
    // battle id
    public String id;
    // user id
    public String uid;
    // nickname
    public String nickname;
    // battle title
    public String title;
    // area
    private String area;
    // images
    private String img;
    // sequence
    private String sequence;
    // gold
    public int gold;
    // count
    private String count;
    // is battle over
    public boolean isOver;
    // end time
    public long endTime;
    // battle share url
    public String shareUrl;
    // is_over_gtelimit 为 "0"
    public boolean notOverLimit;
    // over limit
    public int overLimit;
    // is verified;
    public int isVerified;
    // is_get_reward 为 "0" 或 "2"
    public boolean rewardReceivable;
    /**
     * battle status
     */
    public String status;

    /**
     * Filled only by parse, a then b; getFirstGroup, getSecondGroup and hasSelectedGroup rely on
     * that order.
     */
    public List<Group> groups = new ArrayList<>();

    /**
     * Returns null for a null object; missing scalar keys fall back to optString's empty string or
     * to 0 from optInt and optLong.
     */
    public static BattleInfoBean parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        BattleInfoBean battleInfo = new BattleInfoBean();
        battleInfo.id = jsonObject.optString("id");
        battleInfo.uid = jsonObject.optString("uid");
        battleInfo.nickname = jsonObject.optString("nickname");
        battleInfo.title = jsonObject.optString("title");
        battleInfo.area = jsonObject.optString("area");
        battleInfo.img = jsonObject.optString("img");
        battleInfo.sequence = jsonObject.optString("sequence");
        battleInfo.gold = jsonObject.optInt("gold");
        battleInfo.count = jsonObject.optString("count");
        battleInfo.isOver = "1".equals(jsonObject.optString("is_over"));
        battleInfo.endTime = jsonObject.optLong("end_time");
        battleInfo.shareUrl = jsonObject.optString("share_url");

        // True only when is_over_gtelimit is exactly "0"; an absent key reads as empty and gives
        // false.
        battleInfo.notOverLimit = "0".equals(jsonObject.optString("is_over_gtelimit"));
        battleInfo.overLimit = jsonObject.optInt("over_limit");
        battleInfo.isVerified = jsonObject.optInt("is_verified");

        // Either "0" or "2" counts as receivable; "1" or an absent key gives false.
        battleInfo.rewardReceivable = "0".equals(jsonObject.optString("is_get_reward")) ||
                "2".equals(jsonObject.optString("is_get_reward"));

        battleInfo.status = jsonObject.optString("status");

        // Reads through the group object, so the JSON must carry group with a and b entries;
        // Group.parse turns a missing a or b into a null list element.
        battleInfo.groups.add(BattleInfoBean.Group.parse(jsonObject.optJSONObject("group").optJSONObject("a")));
        battleInfo.groups.add(BattleInfoBean.Group.parse(jsonObject.optJSONObject("group").optJSONObject("b")));

        return battleInfo;
    }

    /**
     * A battle counts as ended for the viewer only when it is over and neither group was selected;
     * an over battle with a selection returns false.
     */
    public final boolean isEnded() {
        return isOver && !hasSelectedGroup();
    }

    /**
     * True when either group carried is_select "1".
     */
    public final boolean hasSelectedGroup() {
        return groups.get(0).isSelected || groups.get(1).isSelected;
    }

    public final Group getFirstGroup() {
        return groups.get(0);
    }

    public final Group getSecondGroup() {
        return groups.get(1);
    }

    /**
     * One side of the battle; sort is the score that BattleTopPresenter splits into progress
     * percentages.
     */
    public static class Group {
        // battle group id
        public String id;
        // group title
        public String title;
        // 贡献
        public int sort;
        // is group selected
        public boolean isSelected;
        // is win
        public boolean isWin;
        // average gold
        int averageGold;

        /**
         * Returns null for a null object; flags compare against "1", so "0", "true" or an absent
         * key all give false.
         */
        public static Group parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            Group group = new Group();
            group.id = jsonObject.optString("id");
            group.title = jsonObject.optString("title");
            group.sort = jsonObject.optInt("sort");
            group.isWin = "1".equals(jsonObject.optString("is_win"));
            group.isSelected = "1".equals(jsonObject.optString("is_select"));
            group.averageGold = jsonObject.optInt("average_gold");
            return group;
        }
    }
}
