/*
 * Carries the notice that a live video stopped, with a logo, a name, a message text and a stop
 * type, as a chat message payload. encode and the byte-array constructor use a UTF-8 JSON object,
 * while writeToParcel and the Parcel constructor, reached through CREATOR, use an Android parcel.
 * Both put the base class's common data after the four own fields. Every constructor first sets
 * the strings to "" and stopType to 0 before reading its source.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:livevideostopmsgcontent")
public class LiveVideoStopMsgContent extends BaseContent {
    private String sLogo;
    private String sMyName;
    private String sMessage;
    private int stopType;

    public double probabilityOfSend( int occurType) {
        return 1.0d;
    }

    public double probabilityOfShow( int occurType) {
        return 1.0d;
    }

    /**
     * The keys are "logo", "name", "message" and "stopType", and "name" holds sMyName. A
     * JSONException is swallowed after whatever puts already succeeded, and null is returned only
     * when UTF-8 encoding fails.
     */
    public byte[] encode() {
        JSONObject data = new JSONObject();
        try {
            data.put("logo", this.sLogo);
            data.put("name", this.sMyName);
            data.put("message", this.sMessage);
            data.put("stopType", this.stopType);
            writeCommonDataToJson(data);
        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            return data.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * The "" defaults are overwritten at once, so a null argument ends up stored as null.
     */
    public LiveVideoStopMsgContent(String sMyName, String sLogo, String sMessage, int stopType) {
        this.sLogo = "";
        this.sMyName = "";
        this.sMessage = "";
        this.stopType = 0;
        this.sMyName = sMyName;
        this.sLogo = sLogo;
        this.sMessage = sMessage;
        this.stopType = stopType;
    }

    /**
     * optString and optInt give "" and 0 for absent keys. If the bytes are not valid JSON, the
     * defaults remain and the common data is not read.
     */
    public LiveVideoStopMsgContent(byte[] data) {
        String jsonStr = null;
        this.sLogo = "";
        this.sMyName = "";
        this.sMessage = "";
        this.stopType = 0;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            setLogo(jsonObj.optString("logo"));
            setName(jsonObj.optString("name"));
            setMessage(jsonObj.optString("message"));
            stopType = jsonObj.optInt("stopType");
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order logo, name, message, stopType, then common data must match the Parcel constructor
     * read-for-read.
     */
    public void writeToParcel(Parcel out, int i) {
        ParcelUtils.writeToParcel(out, this.sLogo);
        ParcelUtils.writeToParcel(out, this.sMyName);
        ParcelUtils.writeToParcel(out, this.sMessage);
        ParcelUtils.writeToParcel(out, Integer.valueOf(this.stopType));
        writeCommonDataToParcel(out);
    }

    public static final Parcelable.Creator<LiveVideoStopMsgContent> CREATOR = new Parcelable.Creator() {
        public LiveVideoStopMsgContent createFromParcel(Parcel source) {
            return new LiveVideoStopMsgContent(source);
        }

        public LiveVideoStopMsgContent[] newArray(int size) {
            return new LiveVideoStopMsgContent[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; the stop type is unboxed from the Integer
     * read.
     */
    public LiveVideoStopMsgContent(Parcel in) {
        this.sLogo = "";
        this.sMyName = "";
        this.sMessage = "";
        this.stopType = 0;
        setLogo(ParcelUtils.readFromParcel(in));
        setName(ParcelUtils.readFromParcel(in));
        setMessage(ParcelUtils.readFromParcel(in));
        this.stopType = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    public String getName() {
        return this.sMyName;
    }

    public void setName(String sMyName) {
        this.sMyName = sMyName;
    }

    public String getLogo() {
        return this.sLogo;
    }

    public void setLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public void setMessage(String message) {
        this.sMessage = message;
    }

    public String getsMessage() {
        return sMessage;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public int getStopType() {
        return this.stopType;
    }
}
