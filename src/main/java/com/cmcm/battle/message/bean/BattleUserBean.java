/*
 * Holds a battle participant's profile, copied field by field from a JSON object; parse returns
 * null for null input and otherwise fills every field, with missing strings becoming empty.
 */
package com.cmcm.battle.message.bean;

import org.json.JSONObject;

public class BattleUserBean {
    public double hot;
    public String uid;
    public String uname;
    public String sex;
    private String birthday;
    public String age;
    public String face;
    private String bigFace;
    public int isVerified;

    public static BattleUserBean parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        BattleUserBean user = new BattleUserBean();
        // A missing or non-numeric hot value becomes NaN, which callers formatting or comparing it
        // must allow for.
        user.hot = jsonObject.optDouble("hot");
        user.uid = jsonObject.optString("uid");
        user.uname = jsonObject.optString("uname");
        user.sex = jsonObject.optString("sex");
        user.birthday = jsonObject.optString("birthday");
        user.age = jsonObject.optString("age");
        user.face = jsonObject.optString("face");
        user.bigFace = jsonObject.optString("big_face");
        // Kept as a raw int; an absent key reads as 0.
        user.isVerified = jsonObject.optInt("is_verified");
        return user;
    }
}
