/*
 * Holds a system chat message made of three strings (a message text, a live id and a user id)
 * under the Rong IM tag app:systemmsgcontent. It converts them to and from UTF-8 JSON with the
 * keys msg, vid and uid. It also writes them to and reads them from an Android Parcel in that same
 * order, ending with the inherited common data. Both probability methods always return 1.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:systemmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class SystemMsgContent extends BaseContent {

	private String mMessage; //系统消息内容
	private String mLiveId;
	private String mUserId;


	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
	    // Writing goes through the getters, so a null field is written as an empty string. The
	    // Parcel constructor reads these three values back in this order before the common data.
	    ParcelUtils.writeToParcel(parcel, getMessage());
	    ParcelUtils.writeToParcel(parcel, getLiveId());
	    ParcelUtils.writeToParcel(parcel, getUserId());
	    writeCommonDataToParcel(parcel);
    }

	public static final Parcelable.Creator<SystemMsgContent> CREATOR = new Parcelable.Creator<SystemMsgContent>() {
		public SystemMsgContent createFromParcel(Parcel source) {
			return new SystemMsgContent(source);
		}

		public SystemMsgContent[] newArray(int size) {
			return new SystemMsgContent[size];
		}
	};

	public SystemMsgContent(Parcel parcel){
		mMessage = ParcelUtils.readFromParcel(parcel);
		mLiveId = ParcelUtils.readFromParcel(parcel);
		mUserId = ParcelUtils.readFromParcel(parcel);
		readCommonDataFromParcel(parcel);
	}

	public SystemMsgContent(String message, String vid, String uid) {
		mMessage = message;
		mLiveId = vid;
		mUserId = uid;
	}

	public SystemMsgContent(byte[] data) {
		String jsonStr = null;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// The explicit empty default makes a missing key decode to an empty string rather than
			// null.
			mMessage = jsonObject.optString("msg", "");
			mLiveId = jsonObject.optString("vid", "");
			mUserId = jsonObject.optString("uid", "");
			readCommonDataFromJson(jsonObject);
		}catch (JSONException e) {
			e.getMessage();
		}
	}

	@Override
	public byte[] encode() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("msg", getMessage());
			jsonObject.put("vid", getLiveId());
			jsonObject.put("uid", getUserId());
			writeCommonDataToJson(jsonObject);
		}catch (JSONException e) {
			e.getMessage();
		}
		try {
			return jsonObject.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each getter turns a null field into an empty string. This also covers values passed as null
	 * to the three-argument constructor.
	 */
	public String getMessage() { return mMessage != null ? mMessage : ""; }

	public String getLiveId() {
		return mLiveId != null ? mLiveId : "";
	}


	public String getUserId() { return mUserId != null ? mUserId : ""; }

	@Override
	public double probabilityOfSend(int priority) {
		return 1;
	}

	@Override
	public double probabilityOfShow(int priority) {
		return 1;
	}
}
