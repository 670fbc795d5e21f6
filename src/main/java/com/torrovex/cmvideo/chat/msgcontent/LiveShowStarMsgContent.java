/*
 * Carries a diamond count and a star count as a chat message payload, in two wire forms. encode
 * and the byte-array constructor use a UTF-8 JSON object, while writeToParcel and the Parcel
 * constructor, reached through CREATOR, use an Android parcel. Both forms put the base class's
 * common data after the two own fields, so readers and writers must keep the same order.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 16, value = "app:liveshowstarmsgcontent")
public class LiveShowStarMsgContent extends BaseContent {
    private int diamond;
    private int starNum;

    public double probabilityOfSend( int occurType) {
        return 1.0d;
    }

    /**
     * Returns 0.0 for any positive occurType and 1.0 otherwise; for example 1 gives 0.0, while 0
     * or -1 give 1.0.
     */
    public double probabilityOfShow( int occurType) {
        return occurType > 0 ? 0.0d : 1.0d;
    }

    /**
     * Writes diamond and starNum under the keys "diamond" and "starNum", then the common data. A
     * JSONException is swallowed, so the bytes hold whatever was put before it, and null is
     * returned only when UTF-8 encoding fails.
     */
    public byte[] encode() {
        JSONObject data = new JSONObject();
        try {
            data.put("diamond", this.diamond);
            data.put("starNum", this.starNum);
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

    public LiveShowStarMsgContent(String sMyName, int type, int diamond, int starNum) {
        this.diamond = diamond;
        this.starNum = starNum;
    }

    /**
     * Absent keys come back as 0 from optInt; if the bytes do not parse as JSON, both fields stay
     * 0 and the common data is not read.
     */
    public LiveShowStarMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            setDiamond(jsonObj.optInt("diamond"));
            setStarNum(jsonObj.optInt("starNum"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public int getDiamond() {
        return diamond;
    }

    public void setDiamond(int diamond) {
        this.diamond = diamond;
    }

    public int getStarNum() {
        return starNum;
    }

    public void setStarNum(int starNum) {
        this.starNum = starNum;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, Integer.valueOf(diamond));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(starNum));
        writeCommonDataToParcel(dest);

    }


    public static final Parcelable.Creator<LiveShowStarMsgContent> CREATOR = new Parcelable.Creator() {
        public LiveShowStarMsgContent createFromParcel(Parcel source) {
            return new LiveShowStarMsgContent(source);
        }

        public LiveShowStarMsgContent[] newArray(int size) {
            return new LiveShowStarMsgContent[size];
        }
    };

    /**
     * Reads diamond, starNum, then the common data, the same order writeToParcel writes them; the
     * Integer reads are unboxed into the int setters.
     */
    public LiveShowStarMsgContent(Parcel in) {
        setDiamond(ParcelUtils.readIntFromParcel(in).intValue());
        setStarNum(ParcelUtils.readIntFromParcel(in).intValue());
        readCommonDataFromParcel(in);
    }
}
