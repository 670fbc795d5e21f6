/*
 * Turns a winners-list JSON reply into read-only objects, top down: parse reads the status,
 * DataBean.parse reads the page data, and ListBean.parse reads one winner per list entry. Missing
 * values fall back to 0 or empty strings. A missing data object gives an empty page, not null.
 */
package com.cmcm.milliondance.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the million dance winners list: the reply status, whether more pages follow, the
 * total prize and the winners on this page.
 */
public class WinListBean {
    private int status;
    private DataBean data;

    /**
     * The argument must not be null, since optInt is called on it directly; status is 0 when the
     * key is absent.
     */
    public static WinListBean parse(JSONObject json) {
        WinListBean bean = new WinListBean();
        bean.status = json.optInt("status");
        // optJSONObject gives null for a missing or non-object value, which DataBean.parse turns
        // into an empty page, so getData never returns null after parse.
        bean.data = DataBean.parse(json.optJSONObject("data"));
        return bean;
    }

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int hasnext;
        private long gold;
        private List<ListBean> list = new ArrayList<>();

        static DataBean parse(JSONObject json) {
            DataBean data = new DataBean();
            // Without a data object the page keeps its defaults: hasnext 0, gold 0 and an empty
            // list.
            if (json == null) {
                return data;
            }
            data.hasnext = json.optInt("hasnext");
            data.gold = json.optLong("gold");
            JSONArray array = json.optJSONArray("list");
            if (array != null) {
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array; for [{..}, 5, {..}] it holds two winners.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        data.list.add(ListBean.parse(item));
                    }
                }
            }
            return data;
        }

        public int getHasnext() {
            return hasnext;
        }

        public long getGold() {
            return gold;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String uid;
            private String uname;
            private String face;
            private String awardiamond;
            private String is_relation;

            static ListBean parse(JSONObject json) {
                ListBean bean = new ListBean();
                // A key missing from the entry becomes an empty string, the optString default.
                bean.uid = json.optString("uid");
                bean.uname = json.optString("uname");
                bean.face = json.optString("face");
                bean.awardiamond = json.optString("awardiamond");
                bean.is_relation = json.optString("is_relation");
                return bean;
            }

            public String getUid() {
                return uid;
            }

            public String getUname() {
                return uname;
            }

            public String getFace() {
                return face;
            }

            public String getAwardiamond() {
                return awardiamond;
            }

            public String getIs_relation() {
                return is_relation;
            }

            /**
             * The only field that can change after parsing.
             */
            public void setIs_relation(String is_relation) {
                this.is_relation = is_relation;
            }
        }
    }
}
