/*
 * Maps a JSON object onto a user record, reading the "uid", "face", "nickname" and "verify_type"
 * keys, and returns null for null input.
 */
package com.cmcm.letter.view.BO;

import org.json.JSONObject;

public class BlackUserInfo {
    public String userId;
    public String avatar;
    public String nickName;
    /**
     * fromJson never sets remark, so it stays null until a caller assigns it.
     */
    public String remark;
    public int verifyType;

    public static BlackUserInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            BlackUserInfo blackUserInfo = new BlackUserInfo();
            blackUserInfo.userId = json.optString("uid");
            blackUserInfo.avatar = json.optString("face");
            blackUserInfo.nickName = json.optString("nickname");
            // Missing keys give "" for the strings and 0 for verifyType rather than failing.
            blackUserInfo.verifyType = json.optInt("verify_type");
            return blackUserInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
