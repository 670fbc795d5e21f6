/*
 * Carries a chat-room management event as a chat message payload, naming a host, an admin, a video
 * id and an integer type. encode and the byte-array constructor use a UTF-8 JSON object, while
 * writeToParcel and the Parcel constructor, reached through CREATOR, use an Android parcel. Both
 * put the base class's common data after the six own fields. Constructors set the strings to ""
 * before filling them from their source.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:managermsgcontent")
public class ManagerMsgContent extends BaseContent {
    private String adminName;
    private String adminUid;

    private String hostName;
    private String hostUid;
    /**
     * Carried as-is through JSON "type" and the parcel; nothing here gives its values a meaning.
     */
    private int type;
    private String videoId;

    public double probabilityOfSend(int occurType) {
        return 1.0d;
    }

    public double probabilityOfShow(int occurType) {
        return 1.0d;
    }

    /**
     * The JSON keys differ from the field names: hostUid goes under "tuid", hostName under "name",
     * adminUid under "userid" and adminName under "managername". The byte-array constructor reads
     * the same keys back. A JSONException is swallowed, and null is returned only when UTF-8
     * encoding fails.
     */
    public byte[] encode() {
        JSONObject data = new JSONObject();
        try {
            data.put("tuid", this.hostUid);
            data.put("name", this.hostName);
            data.put("userid", this.adminUid);
            data.put("managername", this.adminName);
            data.put("videoid", this.videoId);
            data.put("type", this.type);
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
     * userUid and userName fill the admin fields. Because the "" defaults are overwritten, null
     * arguments are stored as null.
     */
    public ManagerMsgContent(String hostUid, String hostName, String userUid, String userName, String videoId, int type) {
        this.hostUid = "";
        this.hostName = "";
        this.adminUid = "";
        this.adminName = "";
        this.videoId = "";
        this.hostUid = hostUid;
        this.hostName = hostName;
        this.adminUid = userUid;
        this.adminName = userName;
        this.videoId = videoId;
        this.type = type;
    }

    /**
     * Absent keys come back as "" from optString and 0 from optInt. Invalid JSON leaves the ""
     * defaults and type 0 in place and skips the common data.
     */
    public ManagerMsgContent(byte[] data) {
        String jsonStr = null;
        this.hostUid = "";
        this.hostName = "";
        this.adminUid = "";
        this.adminName = "";
        this.videoId = "";
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            setHostUid(jsonObj.optString("tuid"));
            setHostName(jsonObj.optString("name"));
            setAdminUid(jsonObj.optString("userid"));
            setAdminName(jsonObj.optString("managername"));
            setVideoId(jsonObj.optString("videoid"));
            setType(jsonObj.optInt("type"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public String getHostUid() {
        return this.hostUid;
    }

    public void setHostUid(String hostUid) {
        this.hostUid = hostUid;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAdminUid() {
        return this.adminUid;
    }

    public void setAdminUid(String userUid) {
        this.adminUid = userUid;
    }

    public String getAdminName() {
        return this.adminName;
    }

    public void setAdminName(String userName) {
        this.adminName = userName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public int describeContents() {
        return 0;
    }


    /**
     * The order hostUid, hostName, adminUid, adminName, videoId, type, then common data must match
     * the Parcel constructor read-for-read.
     */
    public void writeToParcel(Parcel out, int i) {
        ParcelUtils.writeToParcel(out, this.hostUid);
        ParcelUtils.writeToParcel(out, this.hostName);
        ParcelUtils.writeToParcel(out, this.adminUid);
        ParcelUtils.writeToParcel(out, this.adminName);
        ParcelUtils.writeToParcel(out, this.videoId);
        ParcelUtils.writeToParcel(out, Integer.valueOf(this.type));
        writeCommonDataToParcel(out);
    }

    public static final Parcelable.Creator<ManagerMsgContent> CREATOR = new Parcelable.Creator() {
        public ManagerMsgContent createFromParcel(Parcel source) {
            return new ManagerMsgContent(source);
        }

        public ManagerMsgContent[] newArray(int size) {
            return new ManagerMsgContent[size];
        }
    };

    /**
     * Follows writeToParcel's order exactly, so a new field must go at the same position on both
     * sides. The "" defaults are replaced by whatever the parcel holds.
     */
    public ManagerMsgContent(Parcel in) {
        this.hostUid = "";
        this.hostName = "";
        this.adminUid = "";
        this.adminName = "";
        this.videoId = "";
        setHostUid(ParcelUtils.readFromParcel(in));
        setHostName(ParcelUtils.readFromParcel(in));
        setAdminUid(ParcelUtils.readFromParcel(in));
        setAdminName(ParcelUtils.readFromParcel(in));
        setVideoId(ParcelUtils.readFromParcel(in));
        setType(ParcelUtils.readIntFromParcel(in));
        readCommonDataFromParcel(in);
    }
}
