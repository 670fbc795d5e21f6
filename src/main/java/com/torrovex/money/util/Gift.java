/*
 * Represents a gift parsed from JSON. Equality and hashing use the id and name together. fromJson
 * returns null when id, name, gold or sticker is missing. The other keys fall back to defaults:
 * img becomes an empty string, and the ints become 0.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift {
    public String gold = "";
    public String giftId;
    public String giftName;
    public String sticker;
    public String imageUrl;
    public int animationType;
    public int levelRequired = 0;
    public List<Gift> giftList;
    public int vip = 0;
    public String tag;
    public int type = 0;

    public static Gift fromJson(JSONObject json) {
        Gift gift;
        try {
            gift = new Gift();
            gift.giftId = json.getString("id");
            gift.giftName = json.getString("name");
            gift.gold = json.getString("gold");
            gift.imageUrl = json.optString("img");
            gift.animationType = json.optInt("animationType");
            gift.levelRequired = json.optInt("levelRequired");
            gift.sticker = json.getString("sticker");
            gift.vip = json.optInt("vip", 0);
            gift.type = json.optInt("type", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return gift;
    }

    /**
     * Only a vip value of exactly 1 counts; any other number is false.
     */
    public final boolean isVip() {
        return vip == 1;
    }

    public final boolean isSpecialType() {
        return type == 4;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Gift) {
            Gift  tmp = (Gift) o;
            // TextUtils.equals treats two nulls as equal, so gifts whose ids and names are both
            // null compare equal.
            if (TextUtils.equals(giftId, tmp.giftId) && TextUtils.equals(giftName, tmp.giftName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each hash is halved before the two are added, using integer division. For example,
        // hashes 10 and 7 give 5 + 3 = 8. Both giftId and giftName must be non-null here.
        return giftId.hashCode() / 2 + giftName.hashCode() / 2;
    }

    @Override
    public String toString() {
        return "GiftName:" + giftName + ", GiftId:" + giftId;
    }
}
