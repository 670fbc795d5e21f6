/*
 * Carries a chat message tagged app:triviaendvideo whose only payload is the id of the trivia
 * video that ended. The byte constructor decodes UTF-8 JSON and reads vid, and encode writes it
 * back the same way. The Parcel constructor and writeToParcel move vid alone. Both probability
 * hooks return 1.0 for every argument.
 */
package com.cmcm.game.trivia.message;

import android.os.Parcel;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:triviaendvideo", flag = 3)

public class TriviaLiveEndContent extends BaseContent {
    private String vid;

    public TriviaLiveEndContent() {
    }

    public TriviaLiveEndContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // When the key is absent, optString gives an empty string rather than null, and getVid
            // returns that.
            vid = json.optString("vid");
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("vid", vid);
            // Putting a null vid leaves the key out, so the encoded JSON then has no vid entry.
            return json.toString().getBytes("UTF-8");
        } catch (Exception e) {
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
        // Only vid crosses the Parcel, and the Parcel constructor reads it back from that single
        // slot.
        dest.writeString(vid);
    }

    public static final Creator<TriviaLiveEndContent> CREATOR = new Creator<TriviaLiveEndContent>() {

        @Override
        public TriviaLiveEndContent createFromParcel(Parcel source) {
            return new TriviaLiveEndContent(source);
        }

        @Override
        public TriviaLiveEndContent[] newArray(int size) {
            return new TriviaLiveEndContent[size];
        }
    };

    public TriviaLiveEndContent(Parcel in) {
        vid = in.readString();
    }

    @Override
    public double probabilityOfSend(int networkType) {
        return 1.0d;
    }

    @Override
    public double probabilityOfShow(int reserveLength) {
        return 1.0d;
    }

    public String getVid() {
        return vid;
    }
}
