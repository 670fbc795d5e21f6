/*
 * Carries, as a RongCloud message, the id of the one user whose call the host ends, plus the
 * common data. encode writes it as UTF-8 JSON under "endUserId" and the byte[] constructor reads
 * it back. writeToParcel and the Parcel constructor do the same with a Parcel.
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
 * The host ends the video call of one user.
 */
@MessageTag(value = "app:interactendusermsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class InteractEndUserMsgContent extends BaseContent {
    private String endUserId = "";

    /**
     * Stores the id as given, so a null replaces the empty default.
     */
    public InteractEndUserMsgContent(String endUserId) {
        this.endUserId = endUserId;
    }

    /**
     * Unparsable JSON or a missing key leaves the id as ""; with unparsable JSON the common data
     * is skipped as well.
     */
    public InteractEndUserMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            endUserId = json.optString("endUserId", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id comes first, then the common data, as writeToParcel writes them.
     */
    public InteractEndUserMsgContent(Parcel in) {
        endUserId = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException is only printed, so the object is still encoded; null is returned only if
     * UTF-8 fails.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("endUserId", endUserId);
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
        ParcelUtils.writeToParcel(dest, endUserId);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<InteractEndUserMsgContent> CREATOR = new Parcelable.Creator<InteractEndUserMsgContent>() {
        @Override
        public InteractEndUserMsgContent createFromParcel(Parcel source) {
            return new InteractEndUserMsgContent(source);
        }

        @Override
        public InteractEndUserMsgContent[] newArray(int size) {
            return new InteractEndUserMsgContent[size];
        }
    };

    public String getEndUserId() {
        return endUserId;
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
