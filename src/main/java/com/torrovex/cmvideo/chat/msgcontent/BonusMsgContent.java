/*
 * Carries a bonus event in a chat, tagged app:bonusmsgcontent: the user's id, nickname and logo
 * URL, a gold amount, a bonus id and a per-mille value. encode writes these under short JSON keys,
 * and the byte-array constructor reads them back with defaults for missing keys. writeToParcel and
 * the Parcel constructor use a fixed field order that ends with the base class's common data. The
 * isNeedAddMessage flag is kept only in memory; neither format carries it, so every decoded copy
 * starts as true.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:bonusmsgcontent", flag = 3)
public class BonusMsgContent extends BaseContent {
    private String mUserId;
    private String mUserNickname;
    private String mUserLogoUrl;
    private int mGold;
    private String mBonusId;
    private int mPermill;
    private boolean isNeedAddMessage = true;

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();

        try {
            object.put("gold", getGold());
            object.put("uid", getUserId());
            object.put("name", getUserNickname());
            object.put("logo", getUserLogoUrl());
            // The bonus id is read directly, not through a null-to-empty guard. With org.json,
            // putting a null value removes the key, so a null id is sent without a bonusid entry
            // and decodes as an empty string.
            object.put("bonusid", getBonusId());
            object.put("permill", getPermill());

            writeCommonDataToJson(object);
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
        // Gold is written first as an int, then the strings, then permill, and the Parcel
        // constructor must read them in exactly this order. The getters turn null names into empty
        // strings, so those fields never come back null.
        ParcelUtils.writeToParcel(dest, getGold());
        ParcelUtils.writeToParcel(dest, getUserId());
        ParcelUtils.writeToParcel(dest, getUserNickname());
        ParcelUtils.writeToParcel(dest, getUserLogoUrl());
        ParcelUtils.writeToParcel(dest, getBonusId());
        ParcelUtils.writeToParcel(dest, getPermill());
        writeCommonDataToParcel(dest);
    }

    public BonusMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            mGold = jsonObj.optInt("gold", 0);
            mUserId = jsonObj.optString("uid", "");
            mUserNickname = jsonObj.optString("name", "");
            mUserLogoUrl = jsonObj.optString("logo", "");
            mBonusId = jsonObj.optString("bonusid", "");
            // A missing permill decodes as 1000, while a missing gold decodes as 0 and missing
            // strings as empty strings.
            mPermill = jsonObj.optInt("permill", 1000);

            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            // Every read uses an opt method, so only malformed JSON reaches here, and it leaves
            // all fields at their Java defaults.
            e.getMessage();
        }
    }

    public BonusMsgContent(Parcel in) {
        mGold = ParcelUtils.readIntFromParcel(in);
        mUserId = ParcelUtils.readFromParcel(in);
        mUserNickname = ParcelUtils.readFromParcel(in);
        mUserLogoUrl = ParcelUtils.readFromParcel(in);
        mBonusId = ParcelUtils.readFromParcel(in);
        mPermill =  ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    public BonusMsgContent(String userId, String userName,
                           String logo, int gold, String bonusId, int permill) {
        this.mUserId = userId;
        this.mUserNickname = userName;
        this.mUserLogoUrl = logo;
        this.mGold = gold;
        this.mBonusId = bonusId;
        this.mPermill = permill;
    }

    public String getUserId(){
        // Null is reported as an empty string here and in the two getters below, so encode and
        // writeToParcel never see null for these three fields.
        return mUserId != null ? mUserId : "";
    }
    public String getUserNickname(){
        return mUserNickname != null ? mUserNickname : "";
    }
    public String getUserLogoUrl(){
        return mUserLogoUrl != null ? mUserLogoUrl : "";
    }
    public int getGold(){
        return mGold;
    }
    public String getBonusId(){
        return mBonusId;
    }
    public int getPermill(){ return mPermill;}

    public boolean isNeedAddMessage() {
        return isNeedAddMessage;
    }

    public void setIsNeedAddMessage(boolean isNeedAddMessage) {
        this.isNeedAddMessage = isNeedAddMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BonusMsgContent> CREATOR = new Creator<BonusMsgContent>() {
        public BonusMsgContent[] newArray(int size) {
            return new BonusMsgContent[size];
        }

        @Override
        public BonusMsgContent createFromParcel(Parcel source) {
            return new BonusMsgContent(source);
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
