/*
 * Parses a list of users with contribution data from JSON, keeping a status, a message, a total
 * count and one Data entry per user. parse fills everything in one pass and returns null if a
 * required key is missing. isSuccess and setError read and write the same status field.
 */
package com.torrovex.cmvideo.chat.request.result;

import com.torrovex.db.Keepbase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconListResult implements Keepbase{
    public ArrayList<Data> data;

    private int status;

    private int count;

    private String msg;

    /**
     * Not read by parse here; the parser in RequestTopContributeList fills it.
     */
    public String timezone;

    public boolean isSuccess() {
        return status == 200;
    }

    /**
     * Forces a status other than 200 so that isSuccess reports failure.
     */
    public void setError() {
        this.status = 1;
    }

    public int getCount() {
        return count;
    }

    public static IconListResult parse(String result) {
        try {
            IconListResult r = new IconListResult();
            r.data = new ArrayList<Data>();

            JSONObject jsonObject = new JSONObject(result);
            JSONArray dataArr = jsonObject.getJSONArray("data");
            r.status = jsonObject.getInt("status");
            // Without a "count" key the count is the number of entries, so 3 items give 3.
            if (jsonObject.has("count")) {
                r.count = jsonObject.getInt("count");
            } else {
                r.count = dataArr.length();
            }
            r.msg = jsonObject.getString("msg");
            int length = dataArr.length();
            for (int i = 0; i < length; i++) {
                // uid, nickname and face are required in each entry; one missing key fails the
                // whole parse.
                JSONObject item = dataArr.getJSONObject(i);
                Data data  = new Data();
                data.uid = item.getString("uid");
                data.nickname = item.getString("nickname");
                data.face = item.getString("face");
                // Defaults: reg_type "1", verify_type 2, contribution 0, level "1".
                data.type = item.optString("reg_type", "1");
                data.verify_type = item.optInt("verify_type", 2);
                data.contribute = item.optInt("contribution", 0);
                data.level = item.optString("level", "1");
                r.data.add(data);
            }
            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class Data implements Keepbase{
        public String uid;
        public String nickname;
        public String face;
        /**
         * platform and version are not set by the parsers shown.
         */
        public String platform;
        public String version;
        public String type;
        public int contribute;
        /**
         * Stays "1" when a parser never reads a level.
         */
        public String level = "1";
        public int verify_type;
    }
}
