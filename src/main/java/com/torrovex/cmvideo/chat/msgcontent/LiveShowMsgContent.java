/*
 * Marks a change in the live show game's status and has no fields of its own. The JSON and Parcel
 * paths move only the BaseContent common data, so the payload is whatever that data holds.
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
 * The status of the live show game changed; the game manager reads it.
 */
@MessageTag(value = "app:liveshowmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class LiveShowMsgContent extends BaseContent {

    /**
     * If the bytes are not valid JSON, the exception is printed and no common data is read.
     */
    public LiveShowMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LiveShowMsgContent(Parcel in) {
        readCommonDataFromParcel(in);
    }

    /**
     * writeCommonDataToJson is called outside any try, so it throws no checked JSONException; only
     * the UTF-8 step can fail.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        writeCommonDataToJson(json);
        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The Parcel constructor reads only the common data, which matches this single write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<LiveShowMsgContent> CREATOR = new Parcelable.Creator<LiveShowMsgContent>() {
        @Override
        public LiveShowMsgContent createFromParcel(Parcel source) {
            return new LiveShowMsgContent(source);
        }

        @Override
        public LiveShowMsgContent[] newArray(int size) {
            return new LiveShowMsgContent[size];
        }
    };

    /**
     * Both probabilities are 1.0 for any audience count.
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
