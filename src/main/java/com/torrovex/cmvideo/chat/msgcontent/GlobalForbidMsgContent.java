/*
 * Carries a forbid notice for a chat message: a type code, the forbid text, a user id, a nickname,
 * a video id and an interval, all held in public fields. encode and the byte[] constructor turn
 * these into and out of UTF-8 JSON. writeToParcel and the Parcel constructor copy them through an
 * Android Parcel in one fixed order. Both paths finish with the base class's common data, and the
 * show and send hooks return 1 for every user level.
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
 * The tag string names this content type for the messaging library, and the same tag must be used
 * wherever the type is sent or parsed.
 */
@MessageTag(value = "app:globalforbidmsgcontent", flag = 3)
public class GlobalForbidMsgContent extends BaseContent
{
   public int sMsgType;
   public String sForbidContent;
   public String uId;
   public String sNickName;
   public String sVideoId;
   public int sInterval;

   @Override
   public byte[] encode()
   {
      JSONObject jsonData = new JSONObject();

      try
      {
         jsonData.put("msgtype", this.sMsgType);
         jsonData.put("forbidcontent", this.sForbidContent);
         jsonData.put("uid", this.uId);
         // A null nickname or video id is removed from the object by put, and the byte[]
         // constructor then reads it back as an empty string through optString.
         jsonData.put("nickname",this.sNickName);
         jsonData.put("videoid",this.sVideoId);
         jsonData.put("interval",this.sInterval);
         writeCommonDataToJson(jsonData);
      }
      catch (JSONException e)
      {
         e.getMessage();
      }

      try
      {
         // UTF-8 is a charset every Java platform must support, so the catch below and the null
         // return are not reached in practice.
         return jsonData.toString().getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }

      return null;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // Order here is int, four strings, int, then common data; the Parcel constructor reads in
      // exactly this sequence, and reordering either side shifts every later value.
      ParcelUtils.writeToParcel(dest, this.sMsgType);
      ParcelUtils.writeToParcel(dest, this.sForbidContent);
      ParcelUtils.writeToParcel(dest,this.uId);
      ParcelUtils.writeToParcel(dest,this.sNickName);
      ParcelUtils.writeToParcel(dest,this.sVideoId);
      ParcelUtils.writeToParcel(dest,this.sInterval);
      writeCommonDataToParcel(dest);
   }

   public GlobalForbidMsgContent(Parcel in)
   {
      this.sMsgType = ParcelUtils.readIntFromParcel(in);
      this.sForbidContent = ParcelUtils.readFromParcel(in);
      this.uId = ParcelUtils.readFromParcel(in);
      this.sNickName = ParcelUtils.readFromParcel(in);
      this.sVideoId = ParcelUtils.readFromParcel(in);
      this.sInterval = ParcelUtils.readIntFromParcel(in);
      readCommonDataFromParcel(in);
   }

   public GlobalForbidMsgContent(int type, String content, String uid, String nickName, String videoId, int interval)
   {
      this.sMsgType = type;
      this.sForbidContent = content;
      this.uId = uid;
      this.sNickName = nickName;
      this.sVideoId = videoId;
      this.sInterval = interval;
   }

   public static final Parcelable.Creator<GlobalForbidMsgContent> CREATOR = new Parcelable.Creator()
   {
      public GlobalForbidMsgContent createFromParcel(Parcel source)
      {
         return new GlobalForbidMsgContent(source);
      }

      @Override
      public GlobalForbidMsgContent[] newArray(int size)
      {
         return new GlobalForbidMsgContent[size];
      }
   };

   @Override
   public double probabilityOfShow(int userLevel)
   {
      return 1;
   }

   @Override
   public double probabilityOfSend(int userLevel)
   {
      return 1;
   }

   public GlobalForbidMsgContent(byte[] data)
   {
      String jsonStr = null;

      try
      {
         jsonStr = new String(data, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }

      try
      {
         JSONObject jsonData = new JSONObject(jsonStr);

         // msgtype, forbidcontent and uid are required: if one is missing, getInt or getString
         // throws, the catch skips the remaining assignments, and the later fields and the common
         // data keep their defaults. The last three keys fall back to an empty string or 0.
         this.sMsgType = jsonData.getInt("msgtype");
         this.sForbidContent = jsonData.getString("forbidcontent");
         this.uId = jsonData.getString("uid");
         this.sNickName = jsonData.optString("nickname");
         this.sVideoId = jsonData.optString("videoid");
         this.sInterval = jsonData.optInt("interval");
         readCommonDataFromJson(jsonData);
      }
      catch (JSONException e)
      {
         e.getMessage();
      }
   }

}
