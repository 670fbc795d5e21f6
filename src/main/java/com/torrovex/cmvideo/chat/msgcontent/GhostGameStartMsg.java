/*
 * Carries the start of a ghost game round as a RongCloud message holding two ints, the animation
 * type and the seconds left, plus the common data. It can only be built from received JSON bytes
 * or from a Parcel. Both paths fill the two ints in the same order that encode and writeToParcel
 * write them.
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
 * The ghost (Halloween) game starts: its animation type and the seconds left.
 */
@MessageTag(value = "app:ghostgamestartmsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class GhostGameStartMsg extends BaseContent {
    private int animationType;
    private int leftTime;

    /**
     * Malformed JSON or a missing key leaves the value at 0, so a leftTime of 0 cannot be told
     * apart from an absent one; malformed JSON also skips the common data.
     */
    public GhostGameStartMsg(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            animationType = json.optInt("animationType", 0);
            leftTime = json.optInt("leftTime", 0);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads animationType, then leftTime, then the common data, the order writeToParcel uses.
     */
    public GhostGameStartMsg(Parcel in) {
        animationType = ParcelUtils.readIntFromParcel(in);
        leftTime = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * Any JSONException is printed and the object is encoded as far as it got; null comes back
     * only if UTF-8 fails.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("animationType", animationType);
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
        ParcelUtils.writeToParcel(dest, animationType);
        ParcelUtils.writeToParcel(dest, leftTime);
        writeCommonDataToParcel(dest);
    }

    /**
     * Lets Android rebuild the message from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<GhostGameStartMsg> CREATOR = new Parcelable.Creator<GhostGameStartMsg>() {
        @Override
        public GhostGameStartMsg createFromParcel(Parcel source) {
            return new GhostGameStartMsg(source);
        }

        @Override
        public GhostGameStartMsg[] newArray(int size) {
            return new GhostGameStartMsg[size];
        }
    };

    public int getAnimationType() {
        return animationType;
    }

    public int getLeftTime() {
        return leftTime;
    }

    /**
     * 1.0 whatever the audience count.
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
