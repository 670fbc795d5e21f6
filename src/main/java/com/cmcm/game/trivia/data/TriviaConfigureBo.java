/*
 * Holds a game session's configuration: the next game's time and prize, the player's lives and
 * rank, timing lengths, guide entries and the money unit. parseJson builds it from a server JSON
 * object, and the Parcel constructor rebuilds it from what writeToParcel wrote. Those two must
 * therefore keep the same field order and types.
 */
package com.cmcm.game.trivia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriviaConfigureBo implements Parcelable {
    /**
     * Lets Android rebuild instances from a Parcel by calling the protected Parcel constructor.
     */
    public static final Creator<TriviaConfigureBo> CREATOR = new Creator<TriviaConfigureBo>() {
        public final TriviaConfigureBo[] newArray(int i) {
            return new TriviaConfigureBo[i];
        }

        public final TriviaConfigureBo createFromParcel(Parcel parcel) {
            return new TriviaConfigureBo(parcel);
        }
    };
    public long answer_len;
    private long ask_len;
    public int count_down;
    public int currentlife;
    private String currentmoney;
    public int currentrank;
    private long explain_len;
    private long clean_len;
    public long nexttime;
    public String nextmoney;
    private long alert_len;
    public long server_time;
    private String share_url;
    public String vid;
    public String uid;
    public String invitecode;
    /**
     * This is null after parseJson when the reply has no guide array, but it becomes an empty list
     * after a Parcel round trip.
     */
    private List<GuideTriviaBean> guide;
    public boolean hasStart;

    private int type;
    public int is_input;
    public int is_obs;
    public int money_unit;
    public String money_unit_text;
    public String money_unit_icon;

    public int describeContents() {
        return 0;
    }

    /**
     * is_input and is_obs start at 0. parseJson then overwrites them, and a missing key also gives
     * 0.
     */
    public TriviaConfigureBo() {
        this.is_input = 0;
        this.is_obs = 0;
    }

    /**
     * jsonObject must not be null. A missing numeric key reads as 0 and a missing string as "", so
     * an incomplete reply gives zero times and lengths rather than an error.
     */
    public static TriviaConfigureBo parseJson(JSONObject jsonObject) {
        TriviaConfigureBo bean = new TriviaConfigureBo();
        bean.vid = jsonObject.optString("vid");
        bean.nexttime = jsonObject.optLong("nexttime");
        bean.nextmoney = jsonObject.optString("nextmoney");
        bean.currentlife = jsonObject.optInt("currentlife");
        bean.currentmoney = jsonObject.optString("currentmoney");
        bean.currentrank = jsonObject.optInt("currentrank");
        bean.share_url = jsonObject.optString("share_url");
        // The invite code is read from the key "code", not "invitecode".
        bean.invitecode = jsonObject.optString("code");
        bean.uid = jsonObject.optString("uid");
        bean.type = jsonObject.optInt("type");
        bean.ask_len = jsonObject.optLong("ask_len");
        bean.answer_len = jsonObject.optLong("answer_len");
        bean.clean_len = jsonObject.optLong("clean_len");
        bean.explain_len = jsonObject.optLong("explain_len");
        bean.server_time = jsonObject.optLong("server_time");
        bean.alert_len = jsonObject.optLong("alert_len");
        // hasStart is true only for exactly 1, so a value of 2, a value of 0 or a missing key all
        // give false.
        int hasStartInt = jsonObject.optInt("hasStart");
        boolean hasStart = true;
        if (hasStartInt != 1) {
            hasStart = false;
        }
        bean.hasStart = hasStart;
        JSONArray jsonArray = jsonObject.optJSONArray("guide");
        if (jsonArray != null) {
            bean.guide = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = null;
                try {
                    object = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON keys map to differently spelled fields: title goes to tittle and
                // img_url goes to imgurl.
                GuideTriviaBean guideTriviaBean = new GuideTriviaBean();
                guideTriviaBean.tittle = object.optString("title");
                guideTriviaBean.content = object.optString("content");
                guideTriviaBean.imgurl = object.optString("img_url");
                bean.guide.add(guideTriviaBean);
            }
        }
        bean.is_input = jsonObject.optInt("is_input");
        bean.is_obs = jsonObject.optInt("is_obs");
        bean.count_down = jsonObject.optInt("count_down");
        bean.money_unit = jsonObject.optInt("money_unit");
        bean.money_unit_text = jsonObject.optString("money_unit_text");
        bean.money_unit_icon = jsonObject.optString("money_unit_icon");
        return bean;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.vid);
        dest.writeLong(this.nexttime);
        dest.writeString(this.nextmoney);
        dest.writeInt(this.currentlife);
        dest.writeString(this.currentmoney);
        dest.writeInt(this.currentrank);
        dest.writeString(this.share_url);
        dest.writeString(this.invitecode);
        dest.writeString(this.uid);
        dest.writeInt(this.type);
        dest.writeLong(this.ask_len);
        dest.writeLong(this.answer_len);
        dest.writeLong(this.clean_len);
        dest.writeLong(this.explain_len);
        dest.writeLong(this.server_time);
        dest.writeLong(this.alert_len);
        // hasStart is written as a byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (this.hasStart ? 1 : 0));
        // writeList stores each GuideTriviaBean through its own writeToParcel, and readList below
        // needs that class's loader to find its CREATOR.
        dest.writeList(this.guide);
        dest.writeInt(this.is_input);
        dest.writeInt(this.is_obs);
        dest.writeInt(this.count_down);
        dest.writeInt(this.money_unit);
        dest.writeString(this.money_unit_text);
        dest.writeString(this.money_unit_icon);
    }

    protected TriviaConfigureBo(Parcel in) {
        this.is_input = 0;
        this.is_obs = 0;
        this.vid = in.readString();
        this.nexttime = in.readLong();
        this.nextmoney = in.readString();
        this.currentlife = in.readInt();
        this.currentmoney = in.readString();
        this.currentrank = in.readInt();
        this.share_url = in.readString();
        this.invitecode = in.readString();
        this.uid = in.readString();
        this.type = in.readInt();
        this.ask_len = in.readLong();
        this.answer_len = in.readLong();
        this.clean_len = in.readLong();
        this.explain_len = in.readLong();
        this.server_time = in.readLong();
        this.alert_len = in.readLong();
        this.hasStart = in.readByte() != 0;
        // readList fills a fresh list, so guide is never null after reading from a Parcel, even if
        // it was null when written.
        this.guide = new ArrayList<>();
        in.readList(this.guide, GuideTriviaBean.class.getClassLoader());
        this.is_input = in.readInt();
        this.is_obs = in.readInt();
        this.count_down = in.readInt();
        this.money_unit = in.readInt();
        this.money_unit_text = in.readString();
        this.money_unit_icon = in.readString();
    }
}
