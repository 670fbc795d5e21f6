/*
 * A chat message content recording an admin silencing a user on a video: who acted, who was
 * silenced, the video id and an int type. It has the same JSON and Parcel round trips as the other
 * contents, using JSON keys that differ from the field names.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:adminforbidmsgcontent", flag = MessageTag.ISPERSISTED
        | MessageTag.ISCOUNTED)
public class AdminForbidMsgContent extends BaseContent {

    // 管理员UID
    private String adminUid = "";
    // 管理员名字
    private String adminName = "";
    // 被禁言者UID
    private String forbidUid = "";
    // 被禁言者名字
    private String forbidName = "";
    // 视频VID
    private String vid = "";
    // 禁言类型
    private int type;

    /**
     * Maps adminuid, adminnickname, commonuid, commonnickname, videoid and optype onto the fields.
     * Missing strings become empty, and a missing or unparseable optype becomes 0.
     */
    public AdminForbidMsgContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            setAdminUid(jsonObj.optString("adminuid"));
            setAdminName(jsonObj.optString("adminnickname"));
            setForbidUid(jsonObj.optString("commonuid"));
            setForbidName(jsonObj.optString("commonnickname"));
            setVid(jsonObj.optString("videoid"));
            // optInt also converts numeric strings, so an optype given as "2" reads as 2.
            setType(jsonObj.optInt("optype"));
            readCommonDataFromJson(jsonObj);

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Builds content for sending. The values are not checked, so null strings pass as given into
     * encode and writeToParcel.
     */
    public AdminForbidMsgContent(String adminUid, String adminName, String forbidUid,
            String forbidName, String vid, int type) {
        this.adminUid = adminUid;
        this.adminName = adminName;
        this.forbidUid = forbidUid;
        this.forbidName = forbidName;
        this.vid = vid;
        this.type = type;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Writes the same keys the byte[] constructor reads, so a round trip keeps every
            // field.
            jsonObj.put("adminuid", adminUid);
            jsonObj.put("adminnickname", adminName);
            jsonObj.put("commonuid", forbidUid);
            jsonObj.put("commonnickname", forbidName);
            jsonObj.put("videoid", vid);
            jsonObj.put("optype", type);
            this.writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must match writeToParcel's order: five strings, then the int type, then common data.
     */
    public AdminForbidMsgContent(Parcel in) {
        setAdminUid(ParcelUtils.readFromParcel(in));
        setAdminName(ParcelUtils.readFromParcel(in));
        setForbidUid(ParcelUtils.readFromParcel(in));
        setForbidName(ParcelUtils.readFromParcel(in));
        setVid(ParcelUtils.readFromParcel(in));
        setType(ParcelUtils.readIntFromParcel(in));
        this.readCommonDataFromParcel(in);
    }

    public static final Parcelable.Creator<AdminForbidMsgContent> CREATOR
            = new Parcelable.Creator() {
        @Override
        public AdminForbidMsgContent createFromParcel(Parcel parcel) {
            return new AdminForbidMsgContent(parcel);
        }

        @Override
        public AdminForbidMsgContent[] newArray(int i) {
            return new AdminForbidMsgContent[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelUtils.writeToParcel(parcel, adminUid);
        ParcelUtils.writeToParcel(parcel, adminName);
        ParcelUtils.writeToParcel(parcel, forbidUid);
        ParcelUtils.writeToParcel(parcel, forbidName);
        ParcelUtils.writeToParcel(parcel, vid);
        // Boxed to Integer; the Parcel constructor reads it back with readIntFromParcel.
        ParcelUtils.writeToParcel(parcel, Integer.valueOf(type));
        this.writeCommonDataToParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAdminUid() {
        return adminUid;
    }

    public void setAdminUid(String adminUid) {
        this.adminUid = adminUid;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getForbidUid() {
        return forbidUid;
    }

    public void setForbidUid(String forbidUid) {
        this.forbidUid = forbidUid;
    }

    public String getForbidName() {
        return forbidName;
    }

    public void setForbidName(String forbidName) {
        this.forbidName = forbidName;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
