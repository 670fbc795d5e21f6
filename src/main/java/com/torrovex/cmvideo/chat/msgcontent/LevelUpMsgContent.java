/*
 * Carries a user's level-up notice, made of nickname, uid and new level. It is encoded as UTF-8
 * JSON for sending and as a Parcel for in-process transfer, both together with the base class's
 * common data. The probability hooks return 1 only when the audience count is zero or less, and 0
 * for any positive count.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:levelupmsgcontent")
public class LevelUpMsgContent extends BaseContent {

    /**
     * There are no initializers: nickName and uid stay null until a constructor sets them, and
     * level starts at 0.
     */
    private int level;
    private String nickName;
    private String uid;

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nickName", nickName);
            jsonObject.put("uid", uid);
            jsonObject.put("level", level);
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

    public static final Parcelable.Creator<LevelUpMsgContent> CREATOR = new Parcelable.Creator() {

        @Override
        public LevelUpMsgContent createFromParcel(Parcel source) {
            return new LevelUpMsgContent(source);
        }

        @Override
        public LevelUpMsgContent[] newArray(int size) {
            return new LevelUpMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order nickName, uid, level, then common data must match the Parcel constructor.
        ParcelUtils.writeToParcel(dest, nickName);
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, level);
        this.writeCommonDataToParcel(dest);
    }

    public LevelUpMsgContent(Parcel in) {
        setNickName(ParcelUtils.readFromParcel(in));
        setUid(ParcelUtils.readFromParcel(in));
        setLevel(ParcelUtils.readIntFromParcel(in));
        this.readCommonDataFromParcel(in);
    }

    public LevelUpMsgContent(String nickName, String uid, int level) {
        setNickName(nickName);
        setUid(uid);
        setLevel(level);
    }

    public LevelUpMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // nickName and uid are required and throw when absent, which leaves level and common
            // data unread. level is optional and reads as 0 when missing or not a number.
            setNickName(jsonObj.getString("nickName"));
            setUid(jsonObj.getString("uid"));
            setLevel(jsonObj.optInt("level"));
            this.readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        // Example: audienceCount 0 gives 1.0, and audienceCount 1 or more gives 0.0.
        return audienceCount > 0 ? 0.0D : 1.0D;
    }

    @Override
    public double probabilityOfSend(int audienceCount) {
        return audienceCount > 0 ? 0.0D : 1.0D;
    }
}
