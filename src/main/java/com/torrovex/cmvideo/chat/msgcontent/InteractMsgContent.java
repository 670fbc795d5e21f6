/*
 * Carries a room invitation between host and guest as IM message content, in two forms. encode and
 * the byte[] constructor turn it into and out of UTF-8 JSON for the IM. writeToParcel and the
 * Parcel constructor move it between components. Both forms place the base class's common data
 * after guestAgreed and before roomType. guestAgreed holds the step of the invitation, read
 * through the is* methods.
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
 * The tag value is the type name the IM library matches when it decodes this content; the flags
 * make such messages counted and stored.
 */
@MessageTag(value = "app:interactmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class InteractMsgContent extends BaseContent
{

	/**
	 * The base class's common data is not set by this constructor.
	 */
	public InteractMsgContent(long roomId, int roomType, String hostUserId, String hostNickName,
							   String hostHeadURL, String guestUserId, int guestAgreed)
	{
		this.roomId = roomId;
		this.hostUserId = hostUserId;
		this.hostNickName = hostNickName;
		this.hostHeadURL = hostHeadURL;
		this.guestUserId = guestUserId;
		this.guestAgreed = guestAgreed;
		this.roomType = roomType;
	}

	/**
	 * Reads in exactly the writeToParcel order. The base data sits between guestAgreed and
	 * roomType.
	 */
	public InteractMsgContent(Parcel in)
	{
		roomId = ParcelUtils.readLongFromParcel(in);
		hostUserId = ParcelUtils.readFromParcel(in);
		hostNickName = ParcelUtils.readFromParcel(in);
		hostHeadURL = ParcelUtils.readFromParcel(in);
		guestUserId = ParcelUtils.readFromParcel(in);
		guestAgreed = ParcelUtils.readIntFromParcel(in);
		readCommonDataFromParcel(in);
		roomType = ParcelUtils.readIntFromParcel(in);
	}

	@Override
	public byte[] encode()
	{
		// These keys are what the byte[] constructor reads, so renaming one on either side loses
		// that field.
		JSONObject json = new JSONObject();
		try
		{
			// org.json drops a key whose value is null, so a null string is decoded as "" on the
			// other side.
			json.put("roomId", roomId);
			json.put("hostUserId", hostUserId);
			json.put("hostNickName", hostNickName);
			json.put("hostHeadURL", hostHeadURL);
			json.put("guestUserId", guestUserId);
			json.put("guestAgreed", guestAgreed);
			writeCommonDataToJson(json);
			json.put("roomType",roomType);
		}
		catch (JSONException e)
		{
			// A JSON error is ignored, and the keys put so far are still encoded.
			e.getMessage();
		}

		try
		{
			return json.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Null is returned only when UTF-8 encoding fails.
		return null;

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order must match the Parcel constructor field for field, or every later value is
		// read into the wrong field.
		ParcelUtils.writeToParcel(dest, roomId);
		ParcelUtils.writeToParcel(dest, hostUserId);
		ParcelUtils.writeToParcel(dest, hostNickName);
		ParcelUtils.writeToParcel(dest, hostHeadURL);
		ParcelUtils.writeToParcel(dest, guestUserId);
		ParcelUtils.writeToParcel(dest, guestAgreed);
		writeCommonDataToParcel(dest);
		ParcelUtils.writeToParcel(dest, roomType);
	}

	public static final Parcelable.Creator<InteractMsgContent> CREATOR =
	new Parcelable.Creator()
	{
		public InteractMsgContent createFromParcel(Parcel source)
		{
			return new InteractMsgContent(source);
		}

		@Override
		public InteractMsgContent[] newArray(int size)
		{
			return new InteractMsgContent[size];
		}
	};
	
	/**
	 * Every key is optional. A missing guestAgreed reads as -1, which isHostInvitation() treats as
	 * a host invitation. A missing roomId or roomType reads as 0, and a missing string reads as "".
	 */
	public InteractMsgContent(byte[] data)
	{
		String jsonStr = null;
		try
		{
			jsonStr = new String(data, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}

		try
		{
			// Malformed JSON ends the parsing here. Fields not yet read keep their initial values:
			// roomId and roomType 0, guestAgreed -1, strings null rather than "".
			JSONObject json = new JSONObject(jsonStr);
			roomId = json.optLong("roomId", 0);
			hostUserId = json.optString("hostUserId", "");
			hostNickName = json.optString("hostNickName", "");
			hostHeadURL = json.optString("hostHeadURL", "");
			guestUserId = json.optString("guestUserId", "");
			guestAgreed = json.optInt("guestAgreed", -1);
			readCommonDataFromJson(json);
			roomType = json.optInt("roomType",0);
		}
		catch (JSONException e)
		{
			e.getMessage();
		}
	}
	
	public long getRoomId() { return roomId; }
	public String getHostUserId() { return hostUserId; }
	public String getHostNickName() { return hostNickName; }
	public String getHostHeadURL() { return hostHeadURL; }
	public String getGuestUserId() { return guestUserId; }
	/**
	 * 1 means the guest agreed, 0 refused, -1 a host invitation and 2 a host cancel. Any other
	 * value makes all four checks false.
	 */
	public boolean isGuestAgreed() { return guestAgreed == 1; }
	public boolean isGuestRefused() { return guestAgreed == 0; }
	public boolean isHostInvitation() { return guestAgreed == -1; }
	public boolean isHostCancelled() { return guestAgreed == 2;	}
	public int getRoomType(){return roomType;}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public double probabilityOfSend(int userLevel)
	{
		// Sent whatever the user's level is.
		return 1.0;
	}
	
	@Override
	public double probabilityOfShow(int userLevel)
	{
		// Shown whatever the user's level is.
		return 1.0;
	}
	
	private long roomId;
	private String hostUserId;
	private String hostNickName;
	private String hostHeadURL;
	private String guestUserId;
	/**
	 * Starts at -1, so a content that never sets it counts as a host invitation.
	 */
	private int guestAgreed = -1;	//	1:agree,0:refuse,-1:hostinvitation,2:hostcancel
	private int roomType = 0;
}
