/*
 * Carries a single on/off flag for the interact function as a chat message. The flag is serialized
 * as UTF-8 JSON for sending and as a Parcel for in-process transfer, each time with the common
 * data kept by the base class. Receivers read it through isSwitchOn, and both probability hooks
 * return 1 for any audience count.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:interactswitchmsgcontent")
public class InteractSwitchMsgContent extends BaseContent {
    private boolean interactFunctionOn;

    public InteractSwitchMsgContent(boolean isOn) {
        this.interactFunctionOn = isOn;
    }

    @Override
    public byte[] encode() {
        JSONObject data = new JSONObject();
        try {
            data.put("interactFunctionOn", interactFunctionOn);
            this.writeCommonDataToJson(data);
        } catch (JSONException e) {
            e.getMessage();
        }

        // If UTF-8 encoding is unavailable, encode returns null instead of bytes.
        try {
            return data.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }

    @Override
    public double probabilityOfSend(int audienceCount) {
        return 1.0D;
    }

    public InteractSwitchMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A payload without the key decodes as switched off.
            interactFunctionOn = jsonObject.optBoolean("interactFunctionOn", false);
            this.readCommonDataFromJson(jsonObject);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public static final Parcelable.Creator<InteractSwitchMsgContent> CREATOR = new Parcelable.Creator() {

        @Override
        public InteractSwitchMsgContent createFromParcel(Parcel source) {
            return new InteractSwitchMsgContent(source);
        }

        @Override
        public InteractSwitchMsgContent[] newArray(int size) {
            return new InteractSwitchMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes into the Parcel as the int 1 or 0, and the Parcel constructor treats
        // any nonzero int as true. In both methods this int must come before the common data.
        ParcelUtils.writeToParcel(dest, Integer.valueOf(interactFunctionOn ? 1 : 0));
        this.writeCommonDataToParcel(dest);
    }

    public InteractSwitchMsgContent(Parcel in) {
        interactFunctionOn = ParcelUtils.readIntFromParcel(in) != 0;
        this.readCommonDataFromParcel(in);
    }

    public boolean isSwitchOn() {
        return interactFunctionOn;
    }

}
