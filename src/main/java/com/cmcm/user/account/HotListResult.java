/*
 * Parses a JSON reply into a status, a count and a list of user entries. parse reads the data
 * array and the status, then copies eight text fields of each array element into a HotList. Only
 * entries with a non-empty uid are kept. Any JSON error, such as a missing data array or status,
 * makes parse return null instead of a partial result.
 */
package com.cmcm.user.account;

import com.torrovex.db.Keepbase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotListResult implements Keepbase {

    public int count;
    public int status;

    private List<HotList> allHot;
    public List<HotList> getAllHot() {
        return allHot;
    }

    public static HotListResult parse(String jsonStr) {
        try {
            HotListResult hotListResult = new HotListResult();
            hotListResult.allHot = new ArrayList<HotList>();
            JSONObject json = null;
            json = new JSONObject(jsonStr);
            JSONArray dataArray = json.getJSONArray("data");
            hotListResult.status = json.getInt("status");
            // count falls back to the array length, so a reply without count and with three data
            // items gives 3. It is not reduced by entries dropped below.
            hotListResult.count = json.has("count") ? json.getInt("count") : dataArray.length();
            int size = dataArray.length();
            for(int i = 0;i < size;i ++) {
                JSONObject data = dataArray.getJSONObject(i);
                HotList hotList = new HotList();
                hotList.uid = data.optString("uid");
                hotList.uname = data.optString("nickname");
                hotList.face = data.optString("face");
                // is_verified defaults to "1" when the key is absent, unlike the other fields,
                // which default to an empty string.
                hotList.is_verified = data.optString("is_verified", "1");
                hotList.level = data.optString("level");
                hotList.cnt = data.optString("cnt");
                hotList.sex = data.optString("sex");
                hotList.relation = data.optString("relation");
                // Entries whose uid is missing come back as an empty string and are skipped here.
                if (hotList.uid != null && !hotList.uid.isEmpty()) {
                    hotListResult.allHot.add(hotList);
                }
            }
            return hotListResult;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class HotList implements Keepbase {
        public String uid;
        public String uname;
        public String face;
        public String is_verified;
        public String level;
        public String cnt;
        public String sex;
        public String relation;
    }
}
