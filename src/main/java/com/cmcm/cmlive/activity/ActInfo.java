/*
 * Parses a paged list response by hand into status, msg, a hasnext string and a list of items read
 * from data.list.
 */
package com.cmcm.cmlive.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActInfo implements Serializable {
    private String msg;
    String status;
    String hasnext;
    List<DataBean> data;

    /**
     * optString gives an empty string for an absent key, so missing fields become empty rather
     * than null.
     */
    public static ActInfo parse(JSONObject json) {
        try {
            ActInfo webResponse = new ActInfo();
            webResponse.status = json.optString("status");
            webResponse.msg = json.optString("msg");
            webResponse.hasnext = json.optJSONObject("data").optString("hasnext");
            List<DataBean> listData = new ArrayList<>();
            JSONArray jsonArray = json.optJSONObject("data").optJSONArray("list");
            // getJSONObject throws JSONException when an element is not an object. In that case
            // the whole parse returns null, not a partial list.
            for (int i = 0; i < jsonArray.length(); i++) {
                DataBean dataBean = new DataBean();
                dataBean.id = jsonArray.getJSONObject(i).optString("id");
                dataBean.title = jsonArray.getJSONObject(i).optString("title");
                dataBean.desc = jsonArray.getJSONObject(i).optString("desc");
                dataBean.num = jsonArray.getJSONObject(i).optString("num");
                // Every item gets view type 1, a fixed value that is not read from the JSON.
                dataBean.viewType = 1;
                listData.add(dataBean);
            }
            webResponse.data = listData;
            return webResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class DataBean implements Serializable {
        public String id;
        public String title;
        public String desc;
        public String num;
        public int viewType;
    }
}
