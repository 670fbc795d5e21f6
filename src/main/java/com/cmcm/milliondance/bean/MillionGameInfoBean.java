/*
 * Declares the JSON shape of a game-info response and parses it with Gson. InfoBean holds one
 * game's numbers, texts and countdowns.
 */
package com.cmcm.milliondance.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class MillionGameInfoBean {

    public int status;
    public MillionGameInfoBean.InfoBean data;

    public static class InfoBean {

        public int online_num;
        public String play_time;
        public String ready_time;
        public String rule_desc;
        public String share_url;
        public String start_string;
        public String reward;
        public int life;
        public int all_num;

        public int true_life;
        public String game_id;

        public long time_countdown_in;


        public long time_countdown;


    }


    /**
     * Gson parse of the whole response. On malformed JSON it prints the stack trace and returns
     * null, so callers must check for null.
     */
    public static MillionGameInfoBean parse(String data) {
        Gson gson = new Gson();
        MillionGameInfoBean millionGameInfoBean;
        try {
            millionGameInfoBean = gson.fromJson(data, MillionGameInfoBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return millionGameInfoBean;
    }


}
