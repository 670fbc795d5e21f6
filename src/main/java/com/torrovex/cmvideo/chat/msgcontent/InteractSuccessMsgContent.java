/*
 * Carries a viewer's join to a video call as a Rong IM message content. It is built directly, from
 * UTF-8 JSON bytes off the wire, or from a Parcel, and goes back out through encode() or
 * writeToParcel(). The JSON pair matches fields by key and the Parcel pair matches them by
 * position, each covering thirteen fields plus the BaseContent common data. Values pass through
 * without validation.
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
 * A viewer joined the host's video call: who, and where the small picture sits in the mixed stream.
 */
@MessageTag(value = "app:interactsuccessmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class InteractSuccessMsgContent extends BaseContent {
    /**
     * The strings start as "" so that a failed JSON parse leaves "" rather than null; the numeric
     * fields below stay 0 in that case.
     */
    private String uid = "";
    private String nickName = "";
    private String faceUrl = "";
    private int level;
    private int contribution;
    private int verifyType;
    private int timestamp;
    /**
     * These six floats are stored and returned as given, with no scaling, clamping or check that
     * the picture fits inside streamWidth by streamHeight.
     */
    private float interviewX;
    private float interviewY;
    private float interviewWidth;
    private float interviewHeight;
    private float streamWidth;
    private float streamHeight;

    /**
     * Copies each argument as is. A null string replaces the "" default, and encode() then drops
     * that key, because JSONObject.put removes a mapping for a null value, so a later decode reads
     * it back as "".
     */
    public InteractSuccessMsgContent(String uid, String nickName, String faceUrl, int level, int contribution, int verifyType, int timestamp, float interviewX, float interviewY, float interviewWidth, float interviewHeight, float streamWidth, float streamHeight) {
        this.uid = uid;
        this.nickName = nickName;
        this.faceUrl = faceUrl;
        this.level = level;
        this.contribution = contribution;
        this.verifyType = verifyType;
        this.timestamp = timestamp;
        this.interviewX = interviewX;
        this.interviewY = interviewY;
        this.interviewWidth = interviewWidth;
        this.interviewHeight = interviewHeight;
        this.streamWidth = streamWidth;
        this.streamHeight = streamHeight;
    }

    /**
     * A missing key falls back to "" for strings and 0 for numbers. Invalid JSON is printed, and
     * the object keeps its field defaults with no common data read.
     */
    public InteractSuccessMsgContent(byte[] data) {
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
            level = json.optInt("level", 0);
            contribution = json.optInt("contribution", 0);
            verifyType = json.optInt("verifyType", 0);
            timestamp = json.optInt("timestamp", 0);
            // JSON returns a double that is narrowed to float. encode() widened it, so 0.1f goes
            // out as 0.10000000149011612, and this cast gives back exactly 0.1f.
            interviewX = (float) json.optDouble("interviewX", 0);
            interviewY = (float) json.optDouble("interviewY", 0);
            interviewWidth = (float) json.optDouble("interviewWidth", 0);
            interviewHeight = (float) json.optDouble("interviewHeight", 0);
            streamWidth = (float) json.optDouble("streamWidth", 0);
            streamHeight = (float) json.optDouble("streamHeight", 0);
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in writeToParcel's order: three strings, four ints, six floats, then the common data
     * last. A new field must go into both methods at the same position.
     */
    public InteractSuccessMsgContent(Parcel in) {
        uid = ParcelUtils.readFromParcel(in);
        nickName = ParcelUtils.readFromParcel(in);
        faceUrl = ParcelUtils.readFromParcel(in);
        level = ParcelUtils.readIntFromParcel(in);
        contribution = ParcelUtils.readIntFromParcel(in);
        verifyType = ParcelUtils.readIntFromParcel(in);
        timestamp = ParcelUtils.readIntFromParcel(in);
        interviewX = ParcelUtils.readFloatFromParcel(in);
        interviewY = ParcelUtils.readFloatFromParcel(in);
        interviewWidth = ParcelUtils.readFloatFromParcel(in);
        interviewHeight = ParcelUtils.readFloatFromParcel(in);
        streamWidth = ParcelUtils.readFloatFromParcel(in);
        streamHeight = ParcelUtils.readFloatFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * JSONObject.put throws for NaN or infinite doubles. A NaN interviewWidth therefore ends the
     * block there, so interviewHeight, both stream sizes and the common data are left out, while
     * the bytes still hold the earlier keys.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("nickName", nickName);
            json.put("faceUrl", faceUrl);
            json.put("level", level);
            json.put("contribution", contribution);
            json.put("verifyType", verifyType);
            json.put("timestamp", timestamp);
            json.put("interviewX", interviewX);
            json.put("interviewY", interviewY);
            json.put("interviewWidth", interviewWidth);
            json.put("interviewHeight", interviewHeight);
            json.put("streamWidth", streamWidth);
            json.put("streamHeight", streamHeight);
            writeCommonDataToJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Every Java platform must support UTF-8, so the null return below is not reached in
            // practice.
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
        ParcelUtils.writeToParcel(dest, level);
        ParcelUtils.writeToParcel(dest, contribution);
        ParcelUtils.writeToParcel(dest, verifyType);
        ParcelUtils.writeToParcel(dest, timestamp);
        ParcelUtils.writeToParcel(dest, interviewX);
        ParcelUtils.writeToParcel(dest, interviewY);
        ParcelUtils.writeToParcel(dest, interviewWidth);
        ParcelUtils.writeToParcel(dest, interviewHeight);
        ParcelUtils.writeToParcel(dest, streamWidth);
        ParcelUtils.writeToParcel(dest, streamHeight);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<InteractSuccessMsgContent> CREATOR = new Parcelable.Creator<InteractSuccessMsgContent>() {
        @Override
        public InteractSuccessMsgContent createFromParcel(Parcel source) {
            return new InteractSuccessMsgContent(source);
        }

        @Override
        public InteractSuccessMsgContent[] newArray(int size) {
            return new InteractSuccessMsgContent[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public int getLevel() {
        return level;
    }

    public float getInterviewX() {
        return interviewX;
    }

    public float getInterviewY() {
        return interviewY;
    }

    public float getInterviewWidth() {
        return interviewWidth;
    }

    public float getInterviewHeight() {
        return interviewHeight;
    }

    public float getStreamWidth() {
        return streamWidth;
    }

    public float getStreamHeight() {
        return streamHeight;
    }

    /**
     * Both probabilities are fixed at 1.0 whatever the audience count.
     */
    @Override
    public double probabilityOfSend(int audienceCount) {
        return 1.0D;
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }
}
