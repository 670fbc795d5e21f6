/*
 * Carries a fan-rank chat message for one user, tagged app:topfansrankmsgcontent, with an id, a
 * name, an avatar, a rank and a gap value. The fields are public and also have setters, which the
 * byte[] and Parcel constructors use to fill them. JSON and Parcel both carry the five values
 * followed by the inherited common data. Both probability methods return 0 for any priority above
 * zero and 1 otherwise.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:topfansrankmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class TopFansRankMsgContent extends BaseContent {

	public String uid;
	public String uname;//当前用户名称
	public String avatar;//当前用户头像
	public int fansRank;//当前用户的粉丝等级
	public int gap;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getFansRank() {
		return fansRank;
	}

	public void setFansRank(int fansRank) {
		this.fansRank = fansRank;
	}

	public int getGap() {
		return gap;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}

	/**
	 * The no-argument constructor leaves the strings null and both ints at 0.
	 */
	public TopFansRankMsgContent() {
	}

	public TopFansRankMsgContent(String uid, String uname, String avatar, int fansRank, int gap) {

		this.uid = uid;
		this.uname = uname;
		this.avatar = avatar;
		this.fansRank = fansRank;
		this.gap = gap;
	}

	public TopFansRankMsgContent(byte[] data) {
		String jsonStr = null;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// getString and getInt throw JSONException on a missing or unconvertible key, so
			// decoding stops at the first bad field. Setters already called keep their values,
			// later fields stay null or 0, and the common data is not read.
			setUid(jsonObject.getString("uid"));
			setUname(jsonObject.getString("uname"));
			setAvatar(jsonObject.getString("avatar"));
			setFansRank(jsonObject.getInt("fansRank"));
			setGap(jsonObject.getInt("gap"));
			readCommonDataFromJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public double probabilityOfSend(int priority) {
		// Returns 0 for any positive priority and 1 for zero or a negative priority; the 0f float
		// literal widens to 0.0.
		return priority > 0 ? 0f : 1;
	}

	@Override
	public double probabilityOfShow(int priority) {
		return priority > 0 ? 0f : 1;
	}

	@Override
	public byte[] encode() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Decoding requires all five keys, so each string field should be non-null here,
			// because put drops a key whose value is null.
			jsonObject.put("uid", uid);
			jsonObject.put("uname", uname);
			jsonObject.put("avatar", avatar);
			jsonObject.put("fansRank", fansRank);
			jsonObject.put("gap", gap);
			writeCommonDataToJson(jsonObject);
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
	 * Parcel 序列化并生成 TopFansRankMsgContent{ @link TopFansRankMsgContent}
	 *
	 * @param parcel 序列化
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// The Parcel constructor reads the same five values in this order, then the common data.
		ParcelUtils.writeToParcel(parcel, uid);
		ParcelUtils.writeToParcel(parcel, uname);
		ParcelUtils.writeToParcel(parcel, avatar);
		ParcelUtils.writeToParcel(parcel, fansRank);
		ParcelUtils.writeToParcel(parcel, gap);
		writeCommonDataToParcel(parcel);
	}

	/**
	 * 读取接口，目的是要从Parcel中构造一个实现了Parcelable的类的实例处理。
	 */
	public static final Parcelable.Creator<TopFansRankMsgContent> CREATOR = new Parcelable.Creator<TopFansRankMsgContent>() {

		@Override
		public TopFansRankMsgContent createFromParcel(Parcel source) {
			return new TopFansRankMsgContent(source);
		}

		@Override
		public TopFansRankMsgContent[] newArray(int size) {
			return new TopFansRankMsgContent[size];
		}
	};

	public TopFansRankMsgContent(Parcel parcel) {
		setUid(ParcelUtils.readFromParcel(parcel));
		setUname(ParcelUtils.readFromParcel(parcel));
		setAvatar(ParcelUtils.readFromParcel(parcel));
		setFansRank(ParcelUtils.readIntFromParcel(parcel));
		setGap(ParcelUtils.readIntFromParcel(parcel));
		readCommonDataFromParcel(parcel);
	}
}
