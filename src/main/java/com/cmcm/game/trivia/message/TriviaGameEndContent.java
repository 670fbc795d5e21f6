/*
 * Marks the end of a trivia game as the chat message app:triviagameover. It has no fields of its
 * own, so the JSON and Parcel forms carry only the BaseContent common data, and show and send
 * probabilities are fixed at 1.
 */
package com.cmcm.game.trivia.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:triviagameover", flag = 3)
public class TriviaGameEndContent extends BaseContent {

    /**
     * Rebuilds instances from parcels through the Parcel constructor.
     */
    public static final Creator<TriviaGameEndContent> CREATOR = new Creator() {
        public TriviaGameEndContent createFromParcel(Parcel parcel) {
            return new TriviaGameEndContent(parcel);
        }

        public TriviaGameEndContent[] newArray(int size) {
            return new TriviaGameEndContent[size];
        }
    };

    public double probabilityOfShow(int policy) {
        return 1;
    }

    public double probabilityOfSend(int policy) {
        return 1;
    }

    /**
     * The JSON holds only what writeCommonDataToJson writes.
     */
    @Override
    public byte[] encode() {

        JSONObject jsonObject = new JSONObject();
        writeCommonDataToJson(jsonObject);

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * If the bytes do not parse as JSON, common data stays unread and the instance keeps its
     * defaults.
     */
    public TriviaGameEndContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);
            readCommonDataFromJson(obj);
        } catch (JSONException e) {
            e.getMessage();

        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the common data, mirroring the Parcel constructor, which reads only the common
     * data.
     */
    public void writeToParcel(Parcel dest, int flags) {

        // 公共属性
        writeCommonDataToParcel(dest);

    }

    public TriviaGameEndContent(Parcel in) {

        // 公共属性
        readCommonDataFromParcel(in);
    }

    public TriviaGameEndContent() {

    }


}
