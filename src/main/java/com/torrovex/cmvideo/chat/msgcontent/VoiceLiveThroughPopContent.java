/*
 * Carries a rank-game notice as chat message content in two forms: JSON bytes for the IM (the
 * byte[] constructor and encode) and a Parcel between Android components (the Parcel constructor,
 * writeToParcel and CREATOR). Each form handles the seven own fields first and then the fields
 * BaseContent shares, through its readCommon and writeCommon helpers. Each reader must therefore
 * match its writer in keys or in order. JSON keys that are absent fall back to "" or 0.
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
 * A host broke through in the voice rank game: the host, the room (videoId) and whether it is live.
 */
@MessageTag(value = "app:voicelivethroughpopcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class VoiceLiveThroughPopContent extends BaseContent {
    /**
     * The "" defaults stay until a constructor overwrites them.
     */
    private String uid = "";
    private String videoId = "";
    private String liveStatus = "";
    private String anchorLogo = "";
    private String anchorName = "";
    private int anchorLevel;
    private String starName = "";

    public VoiceLiveThroughPopContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // optString with a default means an absent key yields "" instead of throwing
            // JSONException.
            uid = json.optString("uid", "");
            videoId = json.optString("videoId", "");
            liveStatus = json.optString("liveStatus", "");
            anchorLogo = json.optString("anchorLogo", "");
            anchorName = json.optString("anchorName", "");
            // optInt coerces a numeric string, so "anchorLevel":"7" reads as 7, while an absent or
            // non-numeric value gives 0.
            anchorLevel = json.optInt("anchorLevel", 0);
            starName = json.optString("starName", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reads must follow writeToParcel exactly (uid, videoId, liveStatus, anchorLogo,
     * anchorName, anchorLevel, starName, then common data); swapping two would put values into the
     * wrong fields.
     */
    public VoiceLiveThroughPopContent(Parcel in) {
        uid = ParcelUtils.readFromParcel(in);
        videoId = ParcelUtils.readFromParcel(in);
        liveStatus = ParcelUtils.readFromParcel(in);
        anchorLogo = ParcelUtils.readFromParcel(in);
        anchorName = ParcelUtils.readFromParcel(in);
        // An int read, matching the int overload written for anchorLevel in writeToParcel.
        anchorLevel = ParcelUtils.readIntFromParcel(in);
        starName = ParcelUtils.readFromParcel(in);
        // Common data comes last because writeToParcel writes it after the own fields.
        readCommonDataFromParcel(in);
    }

    /**
     * Uses the same keys the byte[] constructor reads, so decoding encode's output restores every
     * field; returns null only when the UTF-8 conversion throws.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("videoId", videoId);
            json.put("liveStatus", liveStatus);
            json.put("anchorLogo", anchorLogo);
            json.put("anchorName", anchorName);
            json.put("anchorLevel", anchorLevel);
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
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, videoId);
        ParcelUtils.writeToParcel(dest, liveStatus);
        ParcelUtils.writeToParcel(dest, anchorLogo);
        ParcelUtils.writeToParcel(dest, anchorName);
        ParcelUtils.writeToParcel(dest, anchorLevel);
        ParcelUtils.writeToParcel(dest, starName);
        writeCommonDataToParcel(dest);
    }

    /**
     * Android looks up this static field to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<VoiceLiveThroughPopContent> CREATOR = new Parcelable.Creator<VoiceLiveThroughPopContent>() {
        @Override
        public VoiceLiveThroughPopContent createFromParcel(Parcel source) {
            return new VoiceLiveThroughPopContent(source);
        }

        @Override
        public VoiceLiveThroughPopContent[] newArray(int size) {
            return new VoiceLiveThroughPopContent[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getLiveStatus() {
        return liveStatus;
    }

    public String getAnchorLogo() {
        return anchorLogo;
    }

    public String getAnchorName() {
        return anchorName;
    }

    public int getAnchorLevel() {
        return anchorLevel;
    }

    public String getStarName() {
        return starName;
    }

    /**
     * Fixed at 1.0 whatever audienceCount is, so a large audience never lowers this notice's
     * chance of being sent or shown.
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
