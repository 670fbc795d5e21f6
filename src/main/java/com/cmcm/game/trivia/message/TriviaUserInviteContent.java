/*
 * Carries a chat message tagged app:livegametriviauserlife that delivers the user's current life
 * count. The payload is UTF-8 JSON holding current_life plus the common fields that the
 * BaseContent helpers read and write. The Parcel path writes current_life first and then the
 * common data, and the Parcel constructor reads them in that same order, so the two must change
 * together. Both probability hooks return 1.0 whatever the argument.
 */
package com.cmcm.game.trivia.message;

import android.os.Parcel;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:livegametriviauserlife", flag = 3)
public class TriviaUserInviteContent extends BaseContent {


    private int current_life;


    public TriviaUserInviteContent() {
    }

    public TriviaUserInviteContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing or non-numeric current_life becomes 0 instead of failing the parse.
            current_life = json.optInt("current_life", 0);
            // Common fields are read only after current_life. If the JSON itself fails to parse,
            // neither is read and both keep their defaults.
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("current_life", current_life);
            // encode mirrors the byte constructor: current_life first, then the shared fields, so
            // one side's output is the other side's input.
            writeCommonDataToJson(json);
        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below, which reads the int first and
        // then the common data.
        ParcelUtils.writeToParcel(dest, this.current_life);
        writeCommonDataToParcel(dest);
    }

    public static final Creator<TriviaUserInviteContent> CREATOR = new Creator<TriviaUserInviteContent>() {

        @Override
        public TriviaUserInviteContent createFromParcel(Parcel source) {
            return new TriviaUserInviteContent(source);
        }

        @Override
        public TriviaUserInviteContent[] newArray(int size) {
            return new TriviaUserInviteContent[size];
        }
    };

    public TriviaUserInviteContent(Parcel in) {
        current_life = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    @Override
    public double probabilityOfSend(int networkType) {
        return 1.0d;
    }

    @Override
    public double probabilityOfShow(int reserveLength) {
        return 1.0d;
    }

    public int getCurrent_life() {
        return current_life;
    }

    public void setCurrent_life(int current_life) {
        this.current_life = current_life;
    }

    @Override
    public String toString() {
        // For example, a life count of 2 prints as "livegametriviauserlife  current_life:2".
        return "livegametriviauserlife" + "  current_life:" + current_life;
    }
}
