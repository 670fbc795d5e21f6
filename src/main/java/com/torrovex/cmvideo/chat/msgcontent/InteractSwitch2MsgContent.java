/*
 * Carries an integer interact switch value as a chat message. It converts the value to and from
 * UTF-8 JSON for sending, and to and from a Parcel for in-process transfer. Two fields travel
 * together: interact, which the int constructor zeroes for 16 and 64, and interact2, which keeps
 * the value as given. solutionId, the JSON decoder and the Parcel pair all prefer interact2 once
 * it is non-negative, and the base class's common data is read and written alongside in both
 * formats.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:interactswitch2msgcontent")
public class InteractSwitch2MsgContent extends BaseContent {

    private int interact;
    /**
     * Example: new InteractSwitch2MsgContent(16) leaves interact 0 and interact2 16, so encode
     * emits both and solutionId returns 16; for 5, both fields hold 5.
     */
    public InteractSwitch2MsgContent(int interact ) {
        this.interact = interact;
        interact2 = interact;
        if(interact == 16 || interact == 64){
            this.interact = 0;
        }
    }

    /**
     * -1 means unset. Field initializers run before any constructor body, so the int constructor's
     * assignment to interact2 is not overwritten by this one.
     */
    private int interact2 = -1;
    public int solutionId(){
        return interact2 >= 0 ? interact2 : interact;
    }


    public InteractSwitch2MsgContent(byte[] data) {

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            interact = jsonObj.optInt("interact",0);

            // A payload without interact2 falls back to interact and copies it into interact2.
            // When interact2 is present it overwrites interact, so {interact:0, interact2:16}
            // decodes to 16 in both fields.
            interact2 = jsonObj.optInt("interact2",-1);
            if(interact2 >= 0) {
                interact = interact2;
            }
            else
                interact2 = interact;

            this.readCommonDataFromJson(jsonObj);

        } catch (JSONException e) {
            e.getMessage();
        }

    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("interact", interact);
            jsonObject.put("interact2", interact2);
            this.writeCommonDataToJson(jsonObject);

        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Parcelable.Creator<InteractSwitch2MsgContent> CREATOR = new Parcelable.Creator() {
        public InteractSwitch2MsgContent createFromParcel(Parcel source) {
            return new InteractSwitch2MsgContent(source);
        }

        public InteractSwitch2MsgContent[] newArray(int size) {
            return new InteractSwitch2MsgContent[size];
        }
    };

    public double probabilityOfShow(int online) {
        return 1.0;
    }

    public double probabilityOfSend(int online) {
        return 1.0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads must mirror writeToParcel exactly: interact, then common data, then interact2.
     * Reordering either side shifts every later value.
     */
    public InteractSwitch2MsgContent(Parcel in) {
        interact = ParcelUtils.readIntFromParcel(in);
        this.readCommonDataFromParcel(in);
        interact2 = ParcelUtils.readIntFromParcel(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, Integer.valueOf(interact));
        this.writeCommonDataToParcel(dest);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(interact2));
    }
}
