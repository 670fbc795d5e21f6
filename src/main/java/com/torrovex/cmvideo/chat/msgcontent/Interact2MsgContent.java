/*
 * Carries one step of a host and guest interaction for a room: room id, room type, a solution id,
 * the host's id, nickname and head URL, the guest id, and a guestAgreed code that the is*
 * predicates test. encode and the byte[] constructor map the fields to and from UTF-8 JSON, and
 * writeToParcel and the Parcel constructor copy them through a Parcel. On both paths the base
 * class's common data sits between guestAgreed and roomType, so room type and solution id always
 * come last. The show and send hooks return 1.0 for every level.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:interact2msgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class Interact2MsgContent extends BaseContent
{

	/**
	 * roomType and solutionId come second and third here, but last in both serialized forms.
	 */
	public Interact2MsgContent(long roomId, int roomType, int solutionId, String hostUserId, String hostNickName,
							   String hostHeadURL, String guestUserId, int guestAgreed)
	{
		this.roomId = roomId;
		this.hostUserId = hostUserId;
		this.hostNickName = hostNickName;
		this.hostHeadURL = hostHeadURL;
		this.guestUserId = guestUserId;
		this.guestAgreed = guestAgreed;
		this.roomType = roomType;
		this.solutionId = solutionId;
	}

	public Interact2MsgContent(Parcel in)
	{
		roomId = ParcelUtils.readLongFromParcel(in);
		hostUserId = ParcelUtils.readFromParcel(in);
		hostNickName = ParcelUtils.readFromParcel(in);
		hostHeadURL = ParcelUtils.readFromParcel(in);
		guestUserId = ParcelUtils.readFromParcel(in);
		guestAgreed = ParcelUtils.readIntFromParcel(in);
		// Common data is read here, between guestAgreed and roomType, mirroring writeToParcel.
		// Moving either call alone would make roomType and solutionId read the wrong bytes.
		readCommonDataFromParcel(in);
		roomType = ParcelUtils.readIntFromParcel(in);
		solutionId = ParcelUtils.readIntFromParcel(in);
	}

	@Override
	public byte[] encode()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("roomId", roomId);
			json.put("hostUserId", hostUserId);
			json.put("hostNickName", hostNickName);
			json.put("hostHeadURL", hostHeadURL);
			json.put("guestUserId", guestUserId);
			json.put("guestAgreed", guestAgreed);
			writeCommonDataToJson(json);
			json.put("roomType",roomType);
			// The solution id is stored under the key "solution", not "solutionId", and the byte[]
			// constructor reads that same key.
			json.put("solution",solutionId);
		}
		catch (JSONException e)
		{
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

		return null;

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ParcelUtils.writeToParcel(dest, roomId);
		ParcelUtils.writeToParcel(dest, hostUserId);
		ParcelUtils.writeToParcel(dest, hostNickName);
		ParcelUtils.writeToParcel(dest, hostHeadURL);
		ParcelUtils.writeToParcel(dest, guestUserId);
		ParcelUtils.writeToParcel(dest, guestAgreed);
		writeCommonDataToParcel(dest);
		ParcelUtils.writeToParcel(dest, roomType);
		ParcelUtils.writeToParcel(dest, solutionId);
	}

	public static final Parcelable.Creator<Interact2MsgContent> CREATOR =
	new Parcelable.Creator()
	{
		public Interact2MsgContent createFromParcel(Parcel source)
		{
			return new Interact2MsgContent(source);
		}

		@Override
		public Interact2MsgContent[] newArray(int size)
		{
			return new Interact2MsgContent[size];
		}
	};
	
	public Interact2MsgContent(byte[] data)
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
			JSONObject json = new JSONObject(jsonStr);
			// Every key is optional: absent values become 0 or an empty string, and guestAgreed
			// becomes -1, so a payload without it reads as a host invitation.
			roomId = json.optLong("roomId", 0);
			hostUserId = json.optString("hostUserId", "");
			hostNickName = json.optString("hostNickName", "");
			hostHeadURL = json.optString("hostHeadURL", "");
			guestUserId = json.optString("guestUserId", "");
			guestAgreed = json.optInt("guestAgreed", -1);
			readCommonDataFromJson(json);
			roomType = json.optInt("roomType",0);
			solutionId = json.optInt("solution",0);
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
	 * Each predicate tests one exact code; any other value, such as 3, makes all four return
	 * false.
	 */
	public boolean isGuestAgreed() { return guestAgreed == 1; }
	public boolean isGuestRefused() { return guestAgreed == 0; }
	public boolean isHostInvitation() { return guestAgreed == -1; }
	public boolean isHostCancelled() { return guestAgreed == 2;	}
	public int getRoomType(){return roomType;}
	public int getSolutionId(){return solutionId;}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public double probabilityOfSend(int userLevel)
	{
		return 1.0;
	}
	
	@Override
	public double probabilityOfShow(int userLevel)
	{
		return 1.0;
	}
	
	private long roomId;
	private String hostUserId;
	private String hostNickName;
	private String hostHeadURL;
	private String guestUserId;
	private int guestAgreed = -1;	//	1:agree,0:refuse,-1:hostinvitation,2:hostcancel
	private int roomType = 0;
	private int solutionId;
}
