/*
 * Holds one admin's display fields, parsed from a JSON object.
 */
package com.cmcm.user.admin.bean;

import org.json.JSONObject;

public class AdminInfo {
    private String uid;
    public String name;
    public String avatarUrl;
    public int verifiedType;
    public long level;
    public String gender;//0 female, 1 male
    /**
     * Returns null for null input. Otherwise it maps uid, uname, uface, is_verified, level and sex
     * onto the fields, and the opt getters fill in defaults for missing keys instead of throwing.
     */
    public static AdminInfo fromJson(JSONObject jsonObject) {
        if(jsonObject == null) {
            return null;
        }
        try {
            AdminInfo userInfo = new AdminInfo();
            userInfo.uid = jsonObject.optString("uid");
            userInfo.name = jsonObject.optString("uname");
            userInfo.avatarUrl = jsonObject.optString("uface");
            userInfo.verifiedType = jsonObject.optInt("is_verified");
            userInfo.level = jsonObject.optLong("level");
            userInfo.gender = jsonObject.optString("sex");
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
