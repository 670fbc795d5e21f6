package com.torrovex.money.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The coin state of a live room: the host's diamonds, the stars and the star rate, the gold
 * ratio a gift counts with, and the coins of the video.
 */
public class KCoinInfo {
    public int diamond;
    public int starCount;
    public int starRate;
    public int goldRate = 1;
    public int coinNum;

    /**
     * Reads the "data" object of the server's answer; null when there is none.
     */
    public static KCoinInfo parse(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(content).optJSONObject("data");
            if (data == null) {
                return null;
            }
            KCoinInfo info = new KCoinInfo();
            info.diamond = data.optInt("diamond");
            info.starCount = data.optInt("star_count");
            info.starRate = data.optInt("star_rate");
            info.goldRate = data.optInt("gold_rate", 1);
            info.coinNum = data.optInt("coin_num");
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
