/*
 * A chat message content for a host leaving a room. It carries a status code, an optional message,
 * an admin name and id and a video id, plus the common BaseContent data. It round-trips through
 * UTF-8 JSON and through a Parcel. When the JSON holds a user object, the content also takes user
 * info from it.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:anchorleavemsgcontent", flag = MessageTag.ISPERSISTED
        | MessageTag.ISCOUNTED)
public class AnchorLeaveMsgContent extends BaseContent {

    /**
     * -1 means no status was set; decoding JSON that lacks a status key keeps it at -1.
     */
    private int status = -1;
    private String message;
    // admin的名字
    private String sUName = "";
    // admin的id
    private String sUid = "";
    private String sVid = "";

    public AnchorLeaveMsgContent(int status, String message, String uname, String uid, String vid) {
        this.status = status;
        this.message = message;
        sUName = uname;
        sUid = uid;
        sVid = vid;
    }

    /**
     * Reads status, message, name, uid, vid, then common data, the order writeToParcel writes
     * them.
     */
    public AnchorLeaveMsgContent(Parcel in) {
        setStatus(ParcelUtils.readIntFromParcel(in));
        setMessage(ParcelUtils.readFromParcel(in));
        setsUName(ParcelUtils.readFromParcel(in));
        setsUid(ParcelUtils.readFromParcel(in));
        setsVid(ParcelUtils.readFromParcel(in));
        readCommonDataFromParcel(in);
    }

    /**
     * Unlike the other contents, this uses getInt and getString for all keys but "message", so a
     * missing key throws. The
     * fields after that key keep their defaults. For example, without "uname", the name, uid and
     * vid stay empty.
     */
    public AnchorLeaveMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            setStatus(jsonObj.getInt("status"));
            // The null fallback keeps an absent message null rather than an empty string.
            setMessage(jsonObj.optString("message", null));
            setsUName(jsonObj.getString("uname"));
            setsUid(jsonObj.getString("uid"));
            setsVid(jsonObj.getString("vid"));
            // The user object is optional; the has check keeps getJSONObject from throwing when it
            // is absent.
            if (jsonObj.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }
            // Skipped whenever a required key above throws, so the common data then stays unread.
            readCommonDataFromJson(jsonObj);

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public static final Parcelable.Creator<AnchorLeaveMsgContent> CREATOR
            = new Parcelable.Creator<AnchorLeaveMsgContent>() {
        public AnchorLeaveMsgContent createFromParcel(Parcel source) {
            return new AnchorLeaveMsgContent(source);
        }

        public AnchorLeaveMsgContent[] newArray(int size) {
            return new AnchorLeaveMsgContent[size];
        }
    };

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("status", status);
            // A null message leaves the key out of the JSON. Decoding then reads the
            // message back as null and goes on with the name, uid and vid.
            jsonObj.put("message", message);
            jsonObj.put("uname", sUName);
            jsonObj.put("uid", sUid);
            jsonObj.put("vid", sVid);
            writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        String jsonStr = null;
        try {
            // Example: status 1 with uname "a" encodes as a JSON object holding those keys, with
            // uid, vid and common data beside them.
            jsonStr = jsonObj.toString();
            return jsonStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if getBytes throws.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first because the Parcel constructor reads status first, with readIntFromParcel.
        ParcelUtils.writeToParcel(dest, status);
        ParcelUtils.writeToParcel(dest, message);
        ParcelUtils.writeToParcel(dest, sUName);
        ParcelUtils.writeToParcel(dest, sUid);
        ParcelUtils.writeToParcel(dest, sVid);
        writeCommonDataToParcel(dest);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getsUName() {
        return sUName;
    }

    public void setsUName(String sUName) {
        this.sUName = sUName;
    }

    public String getsUid() {
        return sUid;
    }

    public void setsUid(String sUid) {
        this.sUid = sUid;
    }

    public String getsVid() {
        return sVid;
    }

    public void setsVid(String sVid) {
        this.sVid = sVid;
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
