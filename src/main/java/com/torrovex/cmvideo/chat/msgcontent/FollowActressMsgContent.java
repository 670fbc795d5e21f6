/*
 * Carries a follow event between clients as a RongCloud message. encode writes five strings plus
 * the common data as UTF-8 JSON, and the byte[] constructor reads them back. The Parcel
 * constructor and writeToParcel move the same fields across Android process boundaries in one
 * fixed order. The tag flags mark the message to be stored and counted as unread.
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
 * A user (uid) followed the user fuid (usually the host) in the room.
 */
@MessageTag(value = "app:followactressmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class FollowActressMsgContent extends BaseContent {
    private String name = "";
    private String logo = "";
    private String uid = "";
    private String fuid = "";
    private String fName = "";

    /**
     * Takes the values as given, so a null argument replaces the empty-string default.
     */
    public FollowActressMsgContent(String name, String logo, String uid, String fuid, String fName) {
        this.name = name;
        this.logo = logo;
        this.uid = uid;
        this.fuid = fuid;
        this.fName = fName;
    }

    /**
     * Malformed JSON is caught: the fields keep their empty defaults and the common data is not
     * read. A missing key also yields "".
     */
    public FollowActressMsgContent(byte[] data) {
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
            uid = json.optString("uid", "");
            fuid = json.optString("fuid", "");
            // The JSON key is lowercase "fname", matching encode, while the field is fName.
            fName = json.optString("fname", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the exact order writeToParcel writes: name, logo, uid, fuid, fName, then the common
     * data. Any change must be made on both sides.
     */
    public FollowActressMsgContent(Parcel in) {
        name = ParcelUtils.readFromParcel(in);
        logo = ParcelUtils.readFromParcel(in);
        uid = ParcelUtils.readFromParcel(in);
        fuid = ParcelUtils.readFromParcel(in);
        fName = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException is only printed, so a partly filled object is still encoded; null is
     * returned only if UTF-8 encoding fails.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("logo", logo);
            json.put("uid", uid);
            json.put("fuid", fuid);
            json.put("fname", fName);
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
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, fuid);
        ParcelUtils.writeToParcel(dest, fName);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<FollowActressMsgContent> CREATOR = new Parcelable.Creator<FollowActressMsgContent>() {
        @Override
        public FollowActressMsgContent createFromParcel(Parcel source) {
            return new FollowActressMsgContent(source);
        }

        @Override
        public FollowActressMsgContent[] newArray(int size) {
            return new FollowActressMsgContent[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getUid() {
        return uid;
    }

    public String getFuid() {
        return fuid;
    }

    public String getFName() {
        return fName;
    }

    @Override
    public double probabilityOfSend(int audienceCount) {
        return 1.0D;
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }
}
