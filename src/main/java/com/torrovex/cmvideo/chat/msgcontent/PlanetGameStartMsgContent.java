/*
 * Announces that the planet game has started, with one int, leftTime, placed before the
 * BaseContent common data in both the JSON and the Parcel form. getLeftTime() returns it as
 * stored.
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
 * The planet game starts, with the seconds left.
 */
@MessageTag(value = "app:planetgamestartmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PlanetGameStartMsgContent extends BaseContent {
    /**
     * Stays 0 when the "leftTime" key is missing or the JSON cannot be parsed, so a 0 cannot be
     * told apart from no time being given.
     */
    private int leftTime;

    public PlanetGameStartMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            leftTime = json.optInt("leftTime", 0);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * leftTime must be read first because writeToParcel writes it before the common data; swapping
     * either order shifts every value read.
     */
    public PlanetGameStartMsgContent(Parcel in) {
        leftTime = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException from put or from the common-data write is printed, and the bytes still hold
     * the keys written before it.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("leftTime", leftTime);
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
        ParcelUtils.writeToParcel(dest, leftTime);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<PlanetGameStartMsgContent> CREATOR = new Parcelable.Creator<PlanetGameStartMsgContent>() {
        @Override
        public PlanetGameStartMsgContent createFromParcel(Parcel source) {
            return new PlanetGameStartMsgContent(source);
        }

        @Override
        public PlanetGameStartMsgContent[] newArray(int size) {
            return new PlanetGameStartMsgContent[size];
        }
    };

    public int getLeftTime() {
        return leftTime;
    }

    /**
     * Fixed at 1.0, so audienceCount has no effect on sending or showing.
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
