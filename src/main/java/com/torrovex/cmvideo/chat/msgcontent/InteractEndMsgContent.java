/*
 * Carries the end of a co-host call as a RongCloud message with one int, endMsgType, plus the
 * common data, as UTF-8 JSON or in a Parcel. encode and the byte[] constructor mirror each other,
 * as do writeToParcel and the Parcel constructor.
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
 * The co-host video call ends; end type 0 finishes the call session.
 */
@MessageTag(value = "app:interactendmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class InteractEndMsgContent extends BaseContent {
    private int endMsgType;

    public InteractEndMsgContent(int endMsgType) {
        this.endMsgType = endMsgType;
    }

    /**
     * A missing key, or JSON that fails to parse, leaves endMsgType at 0, which reads the same as
     * an explicit type 0.
     */
    public InteractEndMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            endMsgType = json.optInt("endMsgType", 0);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * endMsgType comes first, then the common data, matching writeToParcel.
     */
    public InteractEndMsgContent(Parcel in) {
        endMsgType = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException is printed and whatever was put is still encoded; null comes back only when
     * UTF-8 is unavailable.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("endMsgType", endMsgType);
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
        ParcelUtils.writeToParcel(dest, endMsgType);
        writeCommonDataToParcel(dest);
    }

    /**
     * Used by Android to recreate the message, and arrays of it, from a Parcel.
     */
    public static final Parcelable.Creator<InteractEndMsgContent> CREATOR = new Parcelable.Creator<InteractEndMsgContent>() {
        @Override
        public InteractEndMsgContent createFromParcel(Parcel source) {
            return new InteractEndMsgContent(source);
        }

        @Override
        public InteractEndMsgContent[] newArray(int size) {
            return new InteractEndMsgContent[size];
        }
    };

    public int getEndMsgType() {
        return endMsgType;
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
