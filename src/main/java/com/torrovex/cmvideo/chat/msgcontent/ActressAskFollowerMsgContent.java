/*
 * A chat message content that carries a name, a logo and a host id. It converts to and from UTF-8
 * JSON for sending and to and from a Parcel for passing between Android components. In both forms,
 * the fields shared by every BaseContent follow its own.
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
 * The tag value names this message type to the messaging library; the flags ask for it to be
 * stored and counted.
 */
@MessageTag(value = "app:actressaskfollowermsgcontent", flag = MessageTag.ISPERSISTED
        | MessageTag.ISCOUNTED)
public class ActressAskFollowerMsgContent extends BaseContent {

    private String sMyName = "";
    private String sLogo = "";
    private String sHostId = "";
    public boolean clickable = true;

    /**
     * Missing keys become empty strings through optString. Malformed JSON skips every setter,
     * leaving the fields as empty strings, and the error is dropped.
     */
    public ActressAskFollowerMsgContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            setLogo(jsonObj.optString("logo"));
            setName(jsonObj.optString("name"));
            setHostId(jsonObj.optString("hostid"));
            // Runs after the three fields and only if parsing succeeded.
            readCommonDataFromJson(jsonObj);

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public ActressAskFollowerMsgContent(String name, String logo, String hostId) {
        sMyName = name;
        sLogo = logo;
        sHostId = hostId;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Uses the same keys the byte[] constructor reads, so a round trip keeps all three
            // fields.
            jsonObj.put("logo", sLogo);
            jsonObj.put("name", sMyName);
            jsonObj.put("hostid", sHostId);
            this.writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            // UTF-8 is always supported on Java, so the null return below is not reached in
            // practice.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads in the order writeToParcel writes: logo, name, host id, then common data. Changing one
     * order without the other swaps the fields.
     */
    public ActressAskFollowerMsgContent(Parcel in) {
        setLogo(ParcelUtils.readFromParcel(in));
        setName(ParcelUtils.readFromParcel(in));
        setHostId(ParcelUtils.readFromParcel(in));
        this.readCommonDataFromParcel(in);
    }

    /**
     * Lets Android rebuild instances and arrays of this type from a Parcel.
     */
    public static final Parcelable.Creator<ActressAskFollowerMsgContent> CREATOR = new Parcelable.Creator() {
        @Override
        public ActressAskFollowerMsgContent createFromParcel(Parcel parcel) {
            return new ActressAskFollowerMsgContent(parcel);
        }

        @Override
        public ActressAskFollowerMsgContent[] newArray(int i) {
            return new ActressAskFollowerMsgContent[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelUtils.writeToParcel(parcel, sLogo);
        ParcelUtils.writeToParcel(parcel, sMyName);
        ParcelUtils.writeToParcel(parcel, sHostId);
        this.writeCommonDataToParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return sMyName;
    }

    public void setName(String sMyName) {
        this.sMyName = sMyName;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public String getHostId() {
        return sHostId;
    }

    public void setHostId(String hostId) {
        this.sHostId = hostId;
    }

    @Override
    public double probabilityOfShow(int scenario) {
        return 1;
    }

    @Override
    public double probabilityOfSend(int scenario) {
        return 1;
    }
}
