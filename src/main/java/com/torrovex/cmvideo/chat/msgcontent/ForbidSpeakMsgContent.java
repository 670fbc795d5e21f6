/*
 * Carries a mute or unmute of one user in one room as a RongCloud message. encode writes four
 * strings and the int forbid, plus the common data, as UTF-8 JSON, and the byte[] constructor
 * reads them back. writeToParcel and the Parcel constructor carry the same fields across Android
 * process boundaries in the same fixed order. Both tag flags are set, so the message is stored and
 * counted as unread.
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
 * The host muted (forbid 1) or unmuted (forbid 0) the user uid in the live room vid.
 */
@MessageTag(value = "app:forbidspeakmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class ForbidSpeakMsgContent extends BaseContent {
    private String name = "";
    private String logo = "";
    private String uid = "";
    private String vid = "";
    private int forbid;

    /**
     * Keeps the arguments as given, so null strings replace the empty defaults.
     */
    public ForbidSpeakMsgContent(String name, String logo, String uid, String vid, int forbid) {
        this.name = name;
        this.logo = logo;
        this.uid = uid;
        this.vid = vid;
        this.forbid = forbid;
    }

    /**
     * Malformed JSON leaves the defaults: empty strings, forbid 0 and no common data. A missing
     * forbid key also reads as 0, the same as an explicit unmute.
     */
    public ForbidSpeakMsgContent(byte[] data) {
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
            vid = json.optString("vid", "");
            forbid = json.optInt("forbid", 0);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order must match writeToParcel: name, logo, uid, vid, the forbid int, then the common
     * data.
     */
    public ForbidSpeakMsgContent(Parcel in) {
        name = ParcelUtils.readFromParcel(in);
        logo = ParcelUtils.readFromParcel(in);
        uid = ParcelUtils.readFromParcel(in);
        vid = ParcelUtils.readFromParcel(in);
        forbid = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException is only printed and the partial object is still encoded; null comes back
     * only when UTF-8 is unavailable.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("logo", logo);
            json.put("uid", uid);
            json.put("vid", vid);
            json.put("forbid", forbid);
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
        ParcelUtils.writeToParcel(dest, vid);
        // Written as an int and read back by readIntFromParcel on the other side.
        ParcelUtils.writeToParcel(dest, forbid);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<ForbidSpeakMsgContent> CREATOR = new Parcelable.Creator<ForbidSpeakMsgContent>() {
        @Override
        public ForbidSpeakMsgContent createFromParcel(Parcel source) {
            return new ForbidSpeakMsgContent(source);
        }

        @Override
        public ForbidSpeakMsgContent[] newArray(int size) {
            return new ForbidSpeakMsgContent[size];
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

    public String getVid() {
        return vid;
    }

    public int getForbid() {
        return forbid;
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
