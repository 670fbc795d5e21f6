/*
 * Carries a star's room entrance as chat message content: a sender builds it from values, encode
 * turns it into UTF-8 JSON for the IM, and the byte[] constructor reads that JSON back. The Parcel
 * constructor, writeToParcel and CREATOR move it between Android components. Each path handles the
 * five own fields and then the BaseContent common fields. Keys and parcel order must stay paired
 * between reader and writer.
 */
package com.torrovex.cmvideo.chat.myvoice;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A verified star joined the chat room; it is shown as a flashy entrance.
 */
@MessageTag(value = "app:starjoinchatroombean", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class StarJoinChatroomBean extends BaseContent {
    private String logo = "";
    /**
     * Defaults to 0 when the JSON lacks it; level, by contrast, is kept as text.
     */
    private int verify_type;
    private String uid = "";
    private String name = "";
    private String level = "";

    /**
     * Values are stored as given; a null here is not written by encode, because JSONObject.put
     * with a null value removes the key, so the receiver decodes that field as "".
     */
    public StarJoinChatroomBean(String logo, int verify_type, String uid, String name, String level) {
        this.logo = logo;
        this.verify_type = verify_type;
        this.uid = uid;
        this.name = name;
        this.level = level;
    }

    public StarJoinChatroomBean(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            logo = json.optString("logo", "");
            // optInt yields 0 for an absent or non-numeric verify_type, and coerces a numeric
            // string such as "2" to 2.
            verify_type = json.optInt("verify_type", 0);
            uid = json.optString("uid", "");
            name = json.optString("name", "");
            level = json.optString("level", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The read order (logo, verify_type, uid, name, level, common data) must match writeToParcel,
     * or fields receive each other's values.
     */
    public StarJoinChatroomBean(Parcel in) {
        logo = ParcelUtils.readFromParcel(in);
        verify_type = ParcelUtils.readIntFromParcel(in);
        uid = ParcelUtils.readFromParcel(in);
        name = ParcelUtils.readFromParcel(in);
        level = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * Writes the keys the byte[] constructor reads, with common data in the same object; returns
     * null only if UTF-8 conversion throws.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("logo", logo);
            json.put("verify_type", verify_type);
            json.put("uid", uid);
            json.put("name", name);
            json.put("level", level);
            writeCommonDataToJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * verify_type goes through the int overload so that readIntFromParcel can read it back in the
     * second slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, logo);
        ParcelUtils.writeToParcel(dest, verify_type);
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, level);
        writeCommonDataToParcel(dest);
    }

    /**
     * Android's required static factory; it rebuilds via the Parcel constructor.
     */
    public static final Parcelable.Creator<StarJoinChatroomBean> CREATOR = new Parcelable.Creator<StarJoinChatroomBean>() {
        @Override
        public StarJoinChatroomBean createFromParcel(Parcel source) {
            return new StarJoinChatroomBean(source);
        }

        @Override
        public StarJoinChatroomBean[] newArray(int size) {
            return new StarJoinChatroomBean[size];
        }
    };

    public String getLogo() {
        return logo;
    }

    public int getVerify_type() {
        return verify_type;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Always 1.0, so the audience size never thins out star entrances.
     */
    @Override
    public double probabilityOfSend(int audienceCount) {
        return 1.0D;
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }
}
