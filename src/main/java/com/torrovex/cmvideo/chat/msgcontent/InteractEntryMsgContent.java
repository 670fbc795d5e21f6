/*
 * Carries a viewer's request to join or leave the call list as a RongCloud message: three strings,
 * three ints and a long, plus the common data. encode and the byte[] constructor map them to UTF-8
 * JSON keys of the same names, and writeToParcel and the Parcel constructor keep one fixed order.
 * contribution is the only field with a setter, so it can change after the message is decoded and
 * before it is encoded or parcelled again.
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
 * A viewer asks to join (msgType 0) or leaves (msgType 1) the host's video call list.
 */
@MessageTag(value = "app:interactentrymsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class InteractEntryMsgContent extends BaseContent {
    private String uid = "";
    private String nickName = "";
    private String faceUrl = "";
    private int verifyType;
    private int contribution;
    private long currentExp;
    private int msgType;

    /**
     * Only this constructor and the Parcel one exist, so every instance comes from received data.
     * Missing keys give "" or 0; malformed JSON leaves all defaults and skips the common data.
     */
    public InteractEntryMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            uid = json.optString("uid", "");
            nickName = json.optString("nickName", "");
            faceUrl = json.optString("faceUrl", "");
            verifyType = json.optInt("verifyType", 0);
            contribution = json.optInt("contribution", 0);
            currentExp = json.optLong("currentExp", 0);
            // A missing msgType reads as 0, the same as a join request.
            msgType = json.optInt("msgType", 0);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order must match writeToParcel: uid, nickName, faceUrl, verifyType, contribution,
     * currentExp as a long, msgType, then the common data.
     */
    public InteractEntryMsgContent(Parcel in) {
        uid = ParcelUtils.readFromParcel(in);
        nickName = ParcelUtils.readFromParcel(in);
        faceUrl = ParcelUtils.readFromParcel(in);
        verifyType = ParcelUtils.readIntFromParcel(in);
        contribution = ParcelUtils.readIntFromParcel(in);
        currentExp = ParcelUtils.readLongFromParcel(in);
        msgType = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException is printed and the partly built object is still encoded; null comes back
     * only when UTF-8 is unavailable.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("nickName", nickName);
            json.put("faceUrl", faceUrl);
            json.put("verifyType", verifyType);
            json.put("contribution", contribution);
            // currentExp is a long, so values beyond the int range survive both the JSON and the
            // Parcel.
            json.put("currentExp", currentExp);
            json.put("msgType", msgType);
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
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, nickName);
        ParcelUtils.writeToParcel(dest, faceUrl);
        ParcelUtils.writeToParcel(dest, verifyType);
        ParcelUtils.writeToParcel(dest, contribution);
        ParcelUtils.writeToParcel(dest, currentExp);
        ParcelUtils.writeToParcel(dest, msgType);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<InteractEntryMsgContent> CREATOR = new Parcelable.Creator<InteractEntryMsgContent>() {
        @Override
        public InteractEntryMsgContent createFromParcel(Parcel source) {
            return new InteractEntryMsgContent(source);
        }

        @Override
        public InteractEntryMsgContent[] newArray(int size) {
            return new InteractEntryMsgContent[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public int getVerifyType() {
        return verifyType;
    }

    public int getContribution() {
        return contribution;
    }

    public long getCurrentExp() {
        return currentExp;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Changes only this copy; the new value goes out on the next encode or writeToParcel.
     */
    public void setContribution(int contribution) {
        this.contribution = contribution;
    }

    @Override
    public double probabilityOfSend(int audienceCount) {
        return 1.0D;
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }
}
