/*
 * Carries a tag message with six fields (tagmsg, logo, name, uid, vid, verify_type) and converts
 * it in two ways. encode() and the byte[] constructor turn it into UTF-8 JSON and back.
 * writeToParcel and the Parcel constructor copy it through a Parcel. In both pairs the base class
 * handles its shared data after the six own fields. isShowButton is in neither path, so every
 * decoded copy starts with it false.
 */
package com.cmcm.user.hostTag;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:chathosttagmsgcontent", flag = 3)
public class InteractHostTagContent extends BaseContent {//主播标签直播间
	/**
	 * Rebuilds instances from a Parcel through the Parcel constructor; newArray only allocates an
	 * empty array of the requested size.
	 */
	public static final Parcelable.Creator<InteractHostTagContent> CREATOR = new Parcelable.Creator() {
		public InteractHostTagContent createFromParcel(Parcel source) {
			return new InteractHostTagContent(source);
		}

		public InteractHostTagContent[] newArray(int size) {
			return new InteractHostTagContent[size];
		}
	};

	private String tagmsg;
	private String logo;
	private String name;
	private String uid;
	private String vid;
	private int verify_type;

	private boolean isShowButton;//本地状态，不参与编码和序列化

	public InteractHostTagContent(String tagmsg, String logo, String name, String uid, String vid, int verify_type) {
		this.tagmsg = tagmsg;
		this.logo = logo;
		this.name = name;
		this.uid = uid;
		this.vid = vid;
		this.verify_type = verify_type;
	}

	/**
	 * Puts the six fields into a JSON object under their own names, lets the base class add its
	 * data to the same object, and returns the UTF-8 bytes of the text; it returns null only if
	 * the UTF-8 conversion is refused. Example: tagmsg "hi" and verify_type 2 produce
	 * {"tagmsg":"hi",...,"verify_type":2}.
	 */
	public byte[] encode() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("tagmsg", this.tagmsg);
			jsonObject.put("logo", this.logo);
			jsonObject.put("name", this.name);
			jsonObject.put("uid", this.uid);
			jsonObject.put("vid", this.vid);
			jsonObject.put("verify_type", this.verify_type);
			super.writeCommonDataToJson(jsonObject);
		} catch (JSONException e) {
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
	 * Reads back what encode() wrote; a missing key gives "" for the strings and 0 for
	 * verify_type. If the text fails to parse as JSON, the exception is caught, the strings stay
	 * null, verify_type stays 0, and the base class data is not read.
	 */
	public InteractHostTagContent(byte[] data) {
		String jsonStr;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			jsonStr = null;
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			this.tagmsg = jsonObject.optString("tagmsg", "");
			this.logo = jsonObject.optString("logo", "");
			this.name = jsonObject.optString("name", "");
			this.uid = jsonObject.optString("uid", "");
			this.vid = jsonObject.optString("vid", "");
			this.verify_type = jsonObject.optInt("verify_type", 0);
			super.readCommonDataFromJson(jsonObject);
		} catch (JSONException e) {
			e.getMessage();
		}

	}

	/**
	 * Writes the six fields in a fixed order, then the base class data. The Parcel constructor
	 * must read them in exactly this order and with matching types, or every later value shifts.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel(dest, this.tagmsg);
		ParcelUtils.writeToParcel(dest, this.logo);
		ParcelUtils.writeToParcel(dest, this.name);
		ParcelUtils.writeToParcel(dest, this.uid);
		ParcelUtils.writeToParcel(dest, this.vid);
		ParcelUtils.writeToParcel(dest, this.verify_type);
		super.writeCommonDataToParcel(dest);
	}

	public InteractHostTagContent(Parcel source) {
		this.tagmsg = ParcelUtils.readFromParcel(source);
		this.logo = ParcelUtils.readFromParcel(source);
		this.name = ParcelUtils.readFromParcel(source);
		this.uid = ParcelUtils.readFromParcel(source);
		this.vid = ParcelUtils.readFromParcel(source);
		this.verify_type = ParcelUtils.readIntFromParcel(source);
		super.readCommonDataFromParcel(source);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Returns 1.0 for every conversation type, as probabilityOfShow does.
	 */
	public double probabilityOfSend(int conversationType) {
		return 1.0D;
	}

	public double probabilityOfShow(int conversationType) {
		return 1.0D;
	}

	public String getTagmsg() {
		return tagmsg;
	}

	public void setTagmsg(String tagmsg) {
		this.tagmsg = tagmsg;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public int getVerify_type() {
		return verify_type;
	}

	public void setVerify_type(int verify_type) {
		this.verify_type = verify_type;
	}

	public boolean getIsShowButton() {
		return isShowButton;
	}

	public void setIsShowButton(boolean isShowButton) {
		this.isShowButton = isShowButton;
	}

}
