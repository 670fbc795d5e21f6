/*
 * Carries a danmaku chat message, tagged app:danmakumsgcontent: text, sender id, nickname and logo
 * URL, a price sent under the key gold, and an int type. The class also defines five DANMAKU_TYPE
 * constants, numbered 1 to 5, for that type. Unlike the other fields, type is written after the
 * base class's common data in both JSON and Parcel form, and the readers follow the same order.
 * The bad-content flag exists only in memory and neither format carries it.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:danmakumsgcontent", flag = 3)
public class DanmakuMsgContent extends BaseContent {

    private String mMessage;
    private String mUserId;
    private String mUserNickname;
    private String mUserLogoUrl;
    private boolean mBadContent;
    private int mPrice;
    private int type;

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();

        try {
            // The strings go through the getters, which turn null into empty strings, so all four
            // keys are always present. The price goes out under the gold key.
            object.put("msg", getMessage());
            object.put("uid", getUserId());
            object.put("name", getUserNickname());
            object.put("logo", getUserLogoUrl());
            object.put("gold", getPrice());

            writeCommonDataToJson(object);
            
            // This is put after the common data, so if writeCommonDataToJson also wrote a type
            // key, this value replaces it.
            object.put("type", getType());

        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            return object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getMessage());
        ParcelUtils.writeToParcel(dest, getUserId());
        ParcelUtils.writeToParcel(dest, getUserNickname());
        ParcelUtils.writeToParcel(dest, getUserLogoUrl());
        ParcelUtils.writeToParcel(dest, getPrice());
        writeCommonDataToParcel(dest);
        // type must stay after the common data here, because the Parcel constructor reads it only
        // after readCommonDataFromParcel. Moving one without the other shifts every later read.
        ParcelUtils.writeToParcel(dest, type);
    }

    public DanmakuMsgContent(Parcel in) {
        mMessage = ParcelUtils.readFromParcel(in);
        mUserId = ParcelUtils.readFromParcel(in);
        mUserNickname = ParcelUtils.readFromParcel(in);
        mUserLogoUrl = ParcelUtils.readFromParcel(in);
        mPrice = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
        type = ParcelUtils.readIntFromParcel(in);
    }

    public DanmakuMsgContent(String message, String userId,
                             String userNickname, String userLogo, int price, int type) {
        this.mMessage = message;
        this.mUserId = userId;
        this.mUserNickname = userNickname;
        this.mUserLogoUrl = userLogo;
        this.mPrice = price;
        this.type = type;
    }

    public DanmakuMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            mMessage = jsonObj.optString("msg", "");
            mUserId = jsonObj.optString("uid", "");
            mUserNickname = jsonObj.optString("name", "");
            mUserLogoUrl = jsonObj.optString("logo", "");
            // Missing keys give empty strings and 0 here. A missing type gives 0, which matches
            // none of the DANMAKU_TYPE constants below.
            mPrice = jsonObj.optInt("gold", 0);
            readCommonDataFromJson(jsonObj);
            type = jsonObj.optInt("type", 0);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public String getMessage(){
        return mMessage != null ? mMessage : "";
    }
    public String getUserId(){
        return mUserId != null ? mUserId : "";
    }
    public String getUserNickname(){
        return mUserNickname != null ? mUserNickname : "";
    }
    public String getUserLogoUrl(){
        return mUserLogoUrl != null ? mUserLogoUrl : "";
    }
    public int getPrice() { return mPrice;}
    /**
     * This is set only through setBadContent, and neither encode nor writeToParcel carries it, so
     * decoded copies report false.
     */
    public boolean isBadContent(){ return mBadContent; }
    public void setBadContent(boolean isBad) { mBadContent = isBad; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    /**
     * These are the values 1 to 5 for type; nothing in this class checks that type holds one of
     * them.
     */
    public final static int DANMAKU_TYPE_NORMAL = 1;
    public final static int DANMAKU_TYPE_SYSTEM = 2;
    public final static int DANMAKU_TYPE_THANKSGIVING = 3;
    public final static int DANMAKU_TYPE_OFFICAL_LIVE = 4;
    public final static int DANMAKU_TYPE_VIP_USER = 5;
    
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DanmakuMsgContent> CREATOR = new Creator<DanmakuMsgContent>() {
        public DanmakuMsgContent[] newArray(int size) {
            return new DanmakuMsgContent[size];
        }

        @Override
        public DanmakuMsgContent createFromParcel(Parcel source) {
            return new DanmakuMsgContent(source);
        }
    };

    @Override
    public double probabilityOfSend(int networkWeight) {
        return 1.0;
    }

    @Override
    public double probabilityOfShow(int networkWeight) {
        return 1.0;
    }

}
