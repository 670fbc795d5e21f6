/*
 * Holds a like-count notice made of name, logo, count, the isbozhu flag and an id, followed by the
 * BaseContent common data. encode() and the byte[] constructor map it to UTF-8 JSON,
 * writeToParcel() and the Parcel constructor map it to a positional Parcel, and the getters return
 * the fields unchanged.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like count milestone: the likes a user sent, or with isbozhu 1 the likes the host received.
 */
@MessageTag(value = "app:praisecountmsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PraiseCountMsgContent extends BaseContent {
    /**
     * Strings default to "" and ints to 0, which is also what a missing key or unparsable JSON
     * leaves.
     */
    private String name = "";
    private String logo = "";
    private int count;
    private int isbozhu;
    private String id = "";

    /**
     * Stores the arguments as given. A null string makes encode() drop that key, since
     * JSONObject.put removes the mapping for a null value.
     */
    public PraiseCountMsgContent(String name, String logo, int count, int isbozhu, String id) {
        this.name = name;
        this.logo = logo;
        this.count = count;
        this.isbozhu = isbozhu;
        this.id = id;
    }

    /**
     * isbozhu is read from the JSON key "bozhume", not "isbozhu". encode() writes the same key, so
     * the two agree, and a payload that uses "isbozhu" leaves the field at 0.
     */
    public PraiseCountMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            name = json.optString("name", "");
            logo = json.optString("logo", "");
            count = json.optInt("count", 0);
            isbozhu = json.optInt("bozhume", 0);
            id = json.optString("id", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads name, logo, count, isbozhu and id in writeToParcel's order, then the common data; both
     * methods must change together.
     */
    public PraiseCountMsgContent(Parcel in) {
        name = ParcelUtils.readFromParcel(in);
        logo = ParcelUtils.readFromParcel(in);
        count = ParcelUtils.readIntFromParcel(in);
        isbozhu = ParcelUtils.readIntFromParcel(in);
        id = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException from any put is printed, and the keys written before it remain in the
     * returned bytes.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("logo", logo);
            json.put("count", count);
            json.put("bozhume", isbozhu);
            json.put("id", id);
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, logo);
        ParcelUtils.writeToParcel(dest, count);
        ParcelUtils.writeToParcel(dest, isbozhu);
        ParcelUtils.writeToParcel(dest, id);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<PraiseCountMsgContent> CREATOR = new Parcelable.Creator<PraiseCountMsgContent>() {
        @Override
        public PraiseCountMsgContent createFromParcel(Parcel source) {
            return new PraiseCountMsgContent(source);
        }

        @Override
        public PraiseCountMsgContent[] newArray(int size) {
            return new PraiseCountMsgContent[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the raw int; nothing here restricts it to 0 or 1.
     */
    public int getIsbozhu() {
        return isbozhu;
    }

    public String getId() {
        return id;
    }

    /**
     * Both probabilities stay at 1.0 whatever the audience count.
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
