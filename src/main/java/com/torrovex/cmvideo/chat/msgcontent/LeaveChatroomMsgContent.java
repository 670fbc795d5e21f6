/*
 * Announces a user leaving a chat room with name, avatar and uid. The notice is converted to UTF-8
 * JSON for sending and to a Parcel for in-process transfer, each alongside the base class's common
 * data. Decoding uses the same keys that encoding writes, and the Parcel constructor reads fields
 * in the order writeToParcel writes them. probabilityOfSend gives smaller audiences a lower
 * probability and has no exemption by user level.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:leavechatroommsgcontent")
public class LeaveChatroomMsgContent extends BaseContent {
    private String sLogo = "";
    private String sMyName = "";
    /**
     * There is no initializer, so uid is null unless a constructor sets it.
     */
    private String sUid;

    public LeaveChatroomMsgContent(String myname, String logo, String uid) {
        sMyName = myname;
        sLogo = logo;
        sUid = uid;
    }

    public LeaveChatroomMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // All three keys are required. A missing one throws, the catch reports it, the
            // remaining setters are skipped and common data is not read.
            setLogo(jsonObj.getString("logo"));
            setName(jsonObj.getString("name"));
            setUid(jsonObj.getString("uid"));
            this.readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("logo", sLogo);
            jsonObj.put("name", sMyName);
            jsonObj.put("uid", sUid);
            this.writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        // Returns null if UTF-8 encoding is unavailable.
        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Parcelable.Creator<LeaveChatroomMsgContent> CREATOR = new Parcelable.Creator<LeaveChatroomMsgContent>() {

        @Override
        public LeaveChatroomMsgContent createFromParcel(Parcel source) {
            return new LeaveChatroomMsgContent(source);
        }

        @Override
        public LeaveChatroomMsgContent[] newArray(int size) {
            return new LeaveChatroomMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in writeToParcel's order: logo, name, uid, then common data.
     */
    public LeaveChatroomMsgContent(Parcel in) {
        setLogo(ParcelUtils.readFromParcel(in));
        setName(ParcelUtils.readFromParcel(in));
        setUid(ParcelUtils.readFromParcel(in));
        this.readCommonDataFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sLogo);
        ParcelUtils.writeToParcel(dest, sMyName);
        ParcelUtils.writeToParcel(dest, sUid);
        this.writeCommonDataToParcel(dest);
    }

    public String getName() {
        return sMyName;
    }

    public void setName(String name) {
        this.sMyName = name;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String logo) {
        this.sLogo = logo;
    }

    public void setUid(String uid) {
        this.sUid = uid;
    }

    public String getUid() {
        return sUid;
    }

	@Override
	public double probabilityOfShow(int audienceCount) {
		return 1.0D;
	}

	@Override
	public double probabilityOfSend(int audienceCount) {
		if (audienceCount > 0) {
        	double probability =  0.0001 *audienceCount;
            if (audienceCount < 10000) {
            	probability = probability / 4; 
            }
            return probability;
        }
        return 1.0D;
	}
}
