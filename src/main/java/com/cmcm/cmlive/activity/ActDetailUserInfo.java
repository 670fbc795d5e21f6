/*
 * Holds a user-and-event detail response, filled by Gson from a JSONObject, whose data nests one
 * user and one event.
 */
package com.cmcm.cmlive.activity;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

public class ActDetailUserInfo implements Serializable {
    String status;
    private String msg;
    public DataBean data;

    /**
     * Gson maps JSON keys onto field names by reflection, private fields included, so keys such as
     * is_verified must match exactly. Keys with no matching field are skipped.
     */
    public static ActDetailUserInfo parse(JSONObject json) {
        Gson gson = new Gson();
        return gson.fromJson(String.valueOf(json), ActDetailUserInfo.class);
    }

    public static class DataBean implements Serializable {
        public UserBean user;
        public EventBean event;

        public static class UserBean implements Serializable {
            private String sex;
            public String uid;
            public String nickname;
            public String face;
            public String relation;
            private int is_verified;
        }

        public static class EventBean implements Serializable {
            String id;
            String title;
            public String desc;
            public String num;
            String share_url;
            private int user_num;

        }
    }
}
