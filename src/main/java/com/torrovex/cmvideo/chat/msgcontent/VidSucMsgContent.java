/*
 * Reports a successfully made video with one string, vid. In both the JSON form, under the key
 * "vid", and the Parcel form it comes before the BaseContent common data.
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
 * A video of the room was made successfully.
 */
@MessageTag(value = "app:vidsucmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class VidSucMsgContent extends BaseContent {
    /**
     * Defaults to "", which is kept when the key is missing or the JSON cannot be parsed.
     */
    private String vid = "";

    /**
     * Decodes the bytes as UTF-8, reads "vid", then the common data. A parse error is printed and
     * both reads are skipped.
     */
    public VidSucMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            vid = json.optString("vid", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * vid is read first because writeToParcel writes it first; the common data follows in both.
     */
    public VidSucMsgContent(Parcel in) {
        vid = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * Writes "vid" and then the common data. A JSONException is printed, and the UTF-8 bytes of
     * whatever was put are still returned.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("vid", vid);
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
        ParcelUtils.writeToParcel(dest, vid);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<VidSucMsgContent> CREATOR = new Parcelable.Creator<VidSucMsgContent>() {
        @Override
        public VidSucMsgContent createFromParcel(Parcel source) {
            return new VidSucMsgContent(source);
        }

        @Override
        public VidSucMsgContent[] newArray(int size) {
            return new VidSucMsgContent[size];
        }
    };

    /**
     * The send and show probabilities are both 1.0 for any audience count.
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
