/*
 * Signals a planet game gift and carries no fields of its own. Construction from bytes or from a
 * Parcel, and both writers, move only the BaseContent common data.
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
 * A gift was sent in the planet game.
 */
@MessageTag(value = "app:planetgiftmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PlanetGiftMsgContent extends BaseContent {

    /**
     * Invalid JSON is printed and leaves the common data unread rather than failing construction.
     */
    public PlanetGiftMsgContent(byte[] data) {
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

    public PlanetGiftMsgContent(Parcel in) {
        readCommonDataFromParcel(in);
    }

    /**
     * Adds no key of its own; the JSON holds only what writeCommonDataToJson puts in, which throws
     * no checked JSONException since no try surrounds it.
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
     * Must stay in step with the Parcel constructor, which reads just the common data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<PlanetGiftMsgContent> CREATOR = new Parcelable.Creator<PlanetGiftMsgContent>() {
        @Override
        public PlanetGiftMsgContent createFromParcel(Parcel source) {
            return new PlanetGiftMsgContent(source);
        }

        @Override
        public PlanetGiftMsgContent[] newArray(int size) {
            return new PlanetGiftMsgContent[size];
        }
    };

    /**
     * Returns 1.0 regardless of the audience count.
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
