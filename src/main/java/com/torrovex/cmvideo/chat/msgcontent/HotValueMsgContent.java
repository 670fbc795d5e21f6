/*
 * Carries a hot-value update for a video id: the hot value, a status code and a rank. encode and
 * the byte[] constructor map these to and from UTF-8 JSON. writeToParcel and the Parcel
 * constructor copy them through a Parcel in a fixed order, and both paths add the base class's
 * common data. The send hook returns 1 for all levels, while the show hook depends on the user
 * level.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:hotvaluemsgcontent", flag = MessageTag.STATUS)
public class HotValueMsgContent extends BaseContent
{

    private String vid;
    private int hotValue;
    private int status;
    private int hotRank;

    @Override
    public byte[] encode()
    {
        JSONObject jsonData = new JSONObject();

        try
        {
            // A null vid is removed from the object by put, and the byte[] constructor then reads
            // it back as an empty string.
            jsonData.put("vid", this.vid);
            jsonData.put("hotValue", this.hotValue);
            jsonData.put("status", this.status);
            jsonData.put("hotRank", this.hotRank);
            writeCommonDataToJson(jsonData);
        }
        catch (JSONException e)
        {
            e.getMessage();
        }

        try
        {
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
        // The order is one string, then three ints, then common data; the Parcel constructor reads
        // back in this exact order.
        ParcelUtils.writeToParcel(dest, vid);
        ParcelUtils.writeToParcel(dest, hotValue);
        ParcelUtils.writeToParcel(dest, status);
        ParcelUtils.writeToParcel(dest, hotRank);
        writeCommonDataToParcel(dest);
    }

    public HotValueMsgContent(Parcel in)
    {
        this.vid = ParcelUtils.readFromParcel(in);
        this.hotValue = ParcelUtils.readIntFromParcel(in);
        this.status = ParcelUtils.readIntFromParcel(in);
        this.hotRank = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * Stores the four values as given with no checks, so a negative hot value or rank is kept
     * unchanged.
     */
    public HotValueMsgContent(String vid, int hotValue, int status, int hotRank)
    {
        this.vid = vid;
        this.hotValue = hotValue;
        this.status = status;
        this.hotRank = hotRank;
    }

    public static final Parcelable.Creator<HotValueMsgContent> CREATOR = new Parcelable.Creator()
    {
        public HotValueMsgContent createFromParcel(Parcel source)
        {
            return new HotValueMsgContent(source);
        }

        @Override
        public HotValueMsgContent[] newArray(int size)
        {
            return new HotValueMsgContent[size];
        }
    };

    @Override
    public double probabilityOfShow(int userLevel)
    {
        // Returns 0 for any positive level and 1 otherwise: level 3 gives 0, while level 0 or -1
        // gives 1.
        if (userLevel > 0)
        {
            return 0;
        }

        return 1;
    }

    @Override
    public double probabilityOfSend(int userLevel)
    {
        return 1;
    }

    public HotValueMsgContent(byte[] data)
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
            this.vid = jsonData.optString("vid");
            // Missing keys fall back to different defaults: hotValue -1, status 0, hotRank 500,
            // and vid an empty string. These defaults apply only on the JSON path; the Parcel path
            // carries the written values, and the four-argument constructor takes them from the
            // caller.
            this.hotValue = jsonData.optInt("hotValue", -1);
            this.status = jsonData.optInt("status", 0);
            this.hotRank = jsonData.optInt("hotRank", 500);
            readCommonDataFromJson(jsonData);
        }
        catch (JSONException e)
        {
            e.getMessage();
        }
    }

    /**
     * Accessors read and write the fields directly; encode builds a new byte array on each call,
     * so a later setter call does not change bytes already produced.
     */
    public String getVid()
    {
        return vid;
    }

    public void setVid(String vid)
    {
        this.vid = vid;
    }

    public int getHotValue()
    {
        return hotValue;
    }

    public void setHotValue(int hotValue)
    {
        this.hotValue = hotValue;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getHotRank()
    {
        return hotRank;
    }

    public void setHotRank(int hotRank)
    {
        this.hotRank = hotRank;
    }
}
