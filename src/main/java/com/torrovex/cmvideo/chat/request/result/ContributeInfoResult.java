/*
 * Parses one user's contribution profile from JSON into a status, a message and a data part. The
 * data part extends the icon-list entry with praise, hot value, hot rank and reward privilege. A
 * missing required key makes the whole parse fail, while optional keys fall back to defaults.
 */
package com.torrovex.cmvideo.chat.request.result;

import com.torrovex.db.Keepbase;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributeInfoResult implements Keepbase{
    public Data data;

    private int status;

    private String msg;

    public boolean isSuccess() {
        return status == 200;
    }

    /**
     * Status 1 makes isSuccess return false.
     */
    public void setError() {
        this.status = 1;
    }

    public static ContributeInfoResult parse(String result) {
        try {
            ContributeInfoResult r = new ContributeInfoResult();
            r.data = new Data();

            JSONObject jsonObject = new JSONObject(result);
            // status, msg, data, uid, nickname and face are required; if any one is missing, parse
            // returns null.
            r.status = jsonObject.getInt("status");
            r.msg = jsonObject.getString("msg");
            JSONObject data = jsonObject.getJSONObject("data");
            r.data.uid = data.getString("uid");
            r.data.nickname = data.getString("nickname");
            r.data.face = data.getString("face");
            // Defaults: reg_type "1", verify_type 2, contribution 0, rewardPrivilege "0000",
            // praise 0, hotValue -1, hotRank 500.
            r.data.type = data.optString("reg_type", "1");
            r.data.verify_type = data.optInt("verify_type", 2);
            r.data.contribute = data.optInt("contribution", 0);
            r.data.rewardPrivilege = data.optString("rewardPrivilege", "0000");
            r.data.praise = data.optInt("praise", 0);
            r.data.hotValue = data.optInt("hotValue", -1);
            r.data.hotRank = data.optInt("hotRank", 500);
            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * parse never sets level, so it keeps the inherited default "1".
     */
    public static class Data extends IconListResult.Data{
        public int hotValue;
        public int praise;
        public String rewardPrivilege;
        public int hotRank;

    }
}
