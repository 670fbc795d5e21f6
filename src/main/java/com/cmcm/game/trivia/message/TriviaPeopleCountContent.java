/*
 * Carries a chat message tagged app:triviavideonum that reports how many people are watching a
 * trivia video. The payload is UTF-8 JSON with num and vid keys. The byte constructor reads it,
 * encode writes it, and both values are kept as strings. writeToParcel and the Parcel constructor
 * copy the same two strings in the same order, peopleCount then vid, so that order must stay
 * matched. It extends MessageContent directly and has no no-argument constructor.
 */
package com.cmcm.game.trivia.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:triviavideonum",flag = 3)
public class TriviaPeopleCountContent extends MessageContent {
    /**
     * The byte constructor and encode share these keys, so renaming one changes both the read and
     * the write format.
     */
    private final String KEY_VID = "vid";
    private final String KEY_NUM = "num";
    private String peopleCount;
    private String vid;
    /**
     * 构造方法
     *
     * @param data 消息中 data 部分,需要是 json 格式
     */
    public TriviaPeopleCountContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // optString turns a numeric num into its text, so JSON 1200 is stored as "1200".
            peopleCount = json.optString(KEY_NUM);
            vid = json.optString(KEY_VID);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_VID, vid);
            json.put(KEY_NUM, peopleCount);
        } catch (JSONException e) {
            e.getMessage();
        }
        // Encoding still runs if a put failed, so the bytes hold whichever keys were set.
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
        dest.writeString(peopleCount);
        dest.writeString(vid);
    }

    public static final Creator<TriviaPeopleCountContent> CREATOR = new Creator<TriviaPeopleCountContent>() {

        @Override
        public TriviaPeopleCountContent createFromParcel(Parcel source) {
            return new TriviaPeopleCountContent(source);
        }

        @Override
        public TriviaPeopleCountContent[] newArray(int size) {
            return new TriviaPeopleCountContent[size];
        }
    };

    protected TriviaPeopleCountContent(Parcel in) {
        peopleCount = in.readString();
        vid = in.readString();
    }

    public String getPeopleCount() {
        return peopleCount;
    }

    public String getVid() {
        return vid;
    }
}
