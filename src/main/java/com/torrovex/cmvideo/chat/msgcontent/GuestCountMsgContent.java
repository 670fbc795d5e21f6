/*
 * Carries a guest count update: a logo, a name, a uid and a count. encode and the byte[]
 * constructor map the four fields to and from UTF-8 JSON under the keys logo, name, uid and count.
 * writeToParcel and the Parcel constructor copy them through a Parcel in that same order, and each
 * path is followed by the base class's common data. The show and send hooks return 1 for any user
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

/**
 * Uses the library's STATUS flag instead of the counted and persisted flags that some sibling
 * types use.
 */
@MessageTag(value = "app:guestcountmsgcontent", flag = MessageTag.STATUS)
public class GuestCountMsgContent extends BaseContent
{

    /**
     * Fields start as empty strings and 0, so if parsing fails in the byte[] constructor the
     * getters return these values rather than null.
     */
    private String sLogo = "";
    private String sMyName = "";
    private String sUid = "";
    private int nCount = 0;

    @Override
    public byte[] encode()
    {
        JSONObject jsonData = new JSONObject();

        try
        {
            jsonData.put("logo", sLogo);
            jsonData.put("name", sMyName);
            jsonData.put("uid", sUid);
            jsonData.put("count", nCount);
            writeCommonDataToJson(jsonData);
        }
        catch (JSONException e)
        {
            e.getMessage();
        }

        try
        {
            return jsonData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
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
        // The order is three strings, then one int, then common data; the Parcel constructor must
        // read back in exactly this order.
        ParcelUtils.writeToParcel(dest, sLogo);
        ParcelUtils.writeToParcel(dest, sMyName);
        ParcelUtils.writeToParcel(dest, sUid);
        ParcelUtils.writeToParcel(dest, nCount);
        writeCommonDataToParcel(dest);
    }

    public GuestCountMsgContent(Parcel in)
    {
        this.setLogo(ParcelUtils.readFromParcel(in));
        this.setName(ParcelUtils.readFromParcel(in));
        this.setUid(ParcelUtils.readFromParcel(in));
        this.setCount(ParcelUtils.readIntFromParcel(in));
        readCommonDataFromParcel(in);
    }

    /**
     * Name comes first here, but logo comes first on the JSON and Parcel paths. Swapping two
     * String arguments compiles without error and silently mixes them up.
     */
    public GuestCountMsgContent(String sMyName, String sLogo, String sUid, int nCount)
    {

        this.sMyName =  sMyName;
        this.sLogo =  sLogo;
        this.sUid =  sUid;
        this.nCount =  nCount;
    }

    public static final Parcelable.Creator<GuestCountMsgContent> CREATOR = new Parcelable.Creator()
    {
        public GuestCountMsgContent createFromParcel(Parcel source)
        {
            return new GuestCountMsgContent(source);
        }

        @Override
        public GuestCountMsgContent[] newArray(int size)
        {
            return new GuestCountMsgContent[size];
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

    public GuestCountMsgContent(byte[] data)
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
            // Every key uses an opt reader, so a missing key gives an empty string or 0 and never
            // aborts. Only text that is not a JSON object sends control into the catch.
            this.setLogo(jsonData.optString("logo"));
            this.setName(jsonData.optString("name"));
            this.setUid(jsonData.optString("uid"));
            this.setCount(jsonData.optInt("count"));
            readCommonDataFromJson(jsonData);
        }
        catch (JSONException e)
        {
            e.getMessage();
        }
    }

    /**
     * The name setter and getter both back sMyName, which travels under the JSON key "name".
     */
    public void setName(String name) {
        this.sMyName = name;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String logo) {
        this.sLogo = logo;
    }

    public void setUid(String uid)
    {
        this.sUid = uid;
    }

    public String getUid()
    {
        return this.sUid;
    }

    public void setCount(int count)
    {
        this.nCount = count;
    }

    public int getCount()
    {
        return this.nCount;
    }

    public String getName()
    {
        return this.sMyName;

    }
}
