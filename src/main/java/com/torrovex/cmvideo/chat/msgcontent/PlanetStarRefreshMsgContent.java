/*
 * Tells clients that the planet game's star changed, carrying starId and starName before the
 * BaseContent common data. The JSON keys and the Parcel order both put the two strings first, and
 * the getters return them as stored.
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
 * The planet game moved to a new star.
 */
@MessageTag(value = "app:planetstarrefreshmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PlanetStarRefreshMsgContent extends BaseContent {
    /**
     * Both default to "", which is also what a missing key or unparsable JSON leaves behind.
     */
    private String starId = "";
    private String starName = "";

    /**
     * Reads "starId" and "starName" with "" as the fallback, then the common data. A parse error
     * is printed and all three reads are skipped.
     */
    public PlanetStarRefreshMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            starId = json.optString("starId", "");
            starName = json.optString("starName", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order must match writeToParcel: starId, starName, then the common data.
     */
    public PlanetStarRefreshMsgContent(Parcel in) {
        starId = ParcelUtils.readFromParcel(in);
        starName = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * Writes the two star keys before the common data. A JSONException is printed, and any keys
     * already put stay in the output.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("starId", starId);
            json.put("starName", starName);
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
        ParcelUtils.writeToParcel(dest, starId);
        ParcelUtils.writeToParcel(dest, starName);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<PlanetStarRefreshMsgContent> CREATOR = new Parcelable.Creator<PlanetStarRefreshMsgContent>() {
        @Override
        public PlanetStarRefreshMsgContent createFromParcel(Parcel source) {
            return new PlanetStarRefreshMsgContent(source);
        }

        @Override
        public PlanetStarRefreshMsgContent[] newArray(int size) {
            return new PlanetStarRefreshMsgContent[size];
        }
    };

    public String getStarId() {
        return starId;
    }

    public String getStarName() {
        return starName;
    }

    /**
     * Both probabilities are 1.0 for any audience count.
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
