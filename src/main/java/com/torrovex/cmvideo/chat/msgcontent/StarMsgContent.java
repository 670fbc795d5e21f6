/*
 * Carries a gift-style chat message that is registered with the Rong IM library under the tag
 * app:starmsgcontent and flagged as both persisted and counted. The same eleven fields travel two
 * ways. The encode method and the byte[] constructor map them to and from a UTF-8 JSON object.
 * writeToParcel and the Parcel constructor move them through an Android Parcel in one fixed order.
 * Each path ends with the inherited common data. probabilityOfShow returns lower values for
 * multi-count messages, or for messages not marked as mine, once priority is above zero.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:starmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class StarMsgContent extends BaseContent {

	/**
	 * These starting values remain only if the byte[] constructor fails to parse its JSON, because
	 * every constructor otherwise assigns each field.
	 */
	private String sUid = "";
	private String sLogo = "";
	private String sMyName = "";
	private int animationType;
	private String mStar = "0";
	private String mGiftUrl;
	private String param1;
	private String param2;// giftname
	private String orderStamp;// 下单时间戳
	private int giftCount;
	private String totalStar;

	public static final int TYPE_STAR = 260;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// The Parcel constructor must read fields in exactly this order, with common data last. A
		// new field has to be inserted at the same position in both methods.
		ParcelUtils.writeToParcel(parcel, sLogo);
		ParcelUtils.writeToParcel(parcel, sMyName);
		ParcelUtils.writeToParcel(parcel, sUid);
		ParcelUtils.writeToParcel(parcel, param1);
		ParcelUtils.writeToParcel(parcel, param2);// giftName
		ParcelUtils.writeToParcel(parcel, orderStamp);
		ParcelUtils.writeToParcel(parcel, giftCount);
		ParcelUtils.writeToParcel(parcel, mGiftUrl);
		ParcelUtils.writeToParcel(parcel, animationType);
		ParcelUtils.writeToParcel(parcel, mStar);
		ParcelUtils.writeToParcel(parcel, totalStar);
		writeCommonDataToParcel(parcel);

	}


	public static final Parcelable.Creator<StarMsgContent> CREATOR = new Parcelable.Creator<StarMsgContent>() {
		public StarMsgContent createFromParcel(Parcel source) {
			return new StarMsgContent(source);
		}

		public StarMsgContent[] newArray(int size) {
			return new StarMsgContent[size];
		}
	};

	public StarMsgContent(Parcel parcel){
		setLogo(ParcelUtils.readFromParcel(parcel));
		setMyName(ParcelUtils.readFromParcel(parcel));
		setUid(ParcelUtils.readFromParcel(parcel));

		setParam1(ParcelUtils.readFromParcel(parcel));
		setParam2(ParcelUtils.readFromParcel(parcel));
		setOrderStamp(ParcelUtils.readFromParcel(parcel));
		setGiftCount(ParcelUtils.readIntFromParcel(parcel));
		setGiftUrl(ParcelUtils.readFromParcel(parcel));
		setAnimationType(ParcelUtils.readIntFromParcel(parcel));
		setStar(ParcelUtils.readFromParcel(parcel));
		setTotalStar(ParcelUtils.readFromParcel(parcel));
		readCommonDataFromParcel(parcel);
	}

	/**
	 * Every Java platform supports UTF-8, so the first catch is not reached in practice. The opt
	 * calls never throw: a missing string key yields an empty string and a missing int key yields
	 * 0. Only a malformed document skips the setters.
	 */
	public StarMsgContent(byte[] data) {
		String jsonStr = null;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			setLogo(jsonObject.optString("logo"));
			setMyName(jsonObject.optString("name"));
			setUid(jsonObject.optString("uid"));
			setParam1(jsonObject.optString("param1"));
			setParam2(jsonObject.optString("param2"));
			setOrderStamp(jsonObject.optString("orderstamp"));
			setGiftCount(jsonObject.optInt("giftcount"));
			setGiftUrl(jsonObject.optString("downloaduri"));
			setAnimationType(jsonObject.optInt("animationType"));
			setStar(jsonObject.optString("star"));
			setTotalStar(jsonObject.optString("totalStar"));
			readCommonDataFromJson(jsonObject);
		} catch (JSONException e) {
			e.getMessage();
		}

	}

	/**
	 * giftId is stored in param1 and giftName in param2, which are the same slots the JSON keys
	 * param1 and param2 use.
	 */
	public StarMsgContent(String fromUser, String fromUserLogo, String fromUserId, String giftId, String giftName,
						  String orderstamp, int giftCount, String downloaduri, int animationType, String star, String totalStar){

		sLogo = fromUserLogo;
		sMyName = fromUser;
		sUid = fromUserId;
		param1 = giftId;
		param2 = giftName;
		this.orderStamp = orderstamp;
		this.giftCount = giftCount;
		this.mGiftUrl = downloaduri;
		this.animationType = animationType;
		this.mStar = star;
		this.totalStar = totalStar;
	}

	@Override
	public byte[] encode() {
		JSONObject jsonObject = new JSONObject();
		try {
			// put with a null value leaves the key out, so a null field comes back as an empty
			// string after decoding through optString.
			jsonObject.put("logo", this.sLogo);
			jsonObject.put("name", this.sMyName);
			jsonObject.put("uid", this.sUid);
			jsonObject.put("param1", this.param1);
			jsonObject.put("param2", this.param2);
			jsonObject.put("orderstamp", this.orderStamp);
			jsonObject.put("giftcount", this.giftCount);
			jsonObject.put("downloaduri", this.mGiftUrl);
			jsonObject.put("animationType", this.animationType);
			jsonObject.put("star", this.mStar);
			jsonObject.put("totalStar", this.totalStar);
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

	@Override
	public double probabilityOfSend(int priority) {
		return 1;
	}

	// 过滤连送礼物消息
	@Override
	public double probabilityOfShow(int priority) {

		// 大于0表示过滤
		if (priority > 0) {
			// When priority is above zero, a message whose gift count exceeds 1 gets 0. Otherwise,
			// a message not marked as mine gets 0.0001 times priority: priority 300 gives 0.03,
			// and priority 10000 gives 1.0. Own messages with a count of 1 or less, and any
			// message at priority 0 or below, fall through to 1.
			if (getGiftCount() > 1) {
				return 0;
			} else if (!getIsMine()) {
				return 0.0001 * priority;
			}
		}

		return 1;
	}

	public String getUid() {
		return sUid;
	}

	public void setUid(String sUid) {
		this.sUid = sUid;
	}

	public String getLogo() {
		return sLogo;
	}

	public void setLogo(String sLogo) {
		this.sLogo = sLogo;
	}

	public String getMyName() {
		return sMyName;
	}

	public void setMyName(String sMyName) {
		this.sMyName = sMyName;
	}

	public String getStar() {
		return mStar;
	}

	public void setStar(String mStar) {
		this.mStar = mStar;
	}

	public String getGiftUrl() {
		return mGiftUrl;
	}

	public void setGiftUrl(String mGiftUrl) {
		this.mGiftUrl = mGiftUrl;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getOrderStamp() {
		return orderStamp;
	}

	public void setOrderStamp(String orderStamp) {
		this.orderStamp = orderStamp;
	}

	public int getGiftCount() {
		return giftCount;
	}

	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
	}

	public int getAnimationType() {
		return animationType;
	}

	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public String getTotalStar() {
		return totalStar;
	}

	public void setTotalStar(String totalStar) {
		this.totalStar = totalStar;
	}

	@Override
	public String toString() {
		// The labels use different names from the fields: param2 prints as giftName, sMyName as
		// fromUser and sUid as fromUserId.
		return "giftName=" + param2
				+ " fromUser=" + sMyName
				+ " fromUserId=" + sUid
				+ " mStar=" + mStar
				+ " orderstamp=" + orderStamp
				+ " giftCount=" + giftCount
				+ " animationType=" + animationType
				+ " lastContribute=" + " totalStar=" + totalStar
				+ " commonData=" + commonData.toJson()
				+ " downloaduri=" + mGiftUrl;
	}
}
