/*
 * Carries a guard notice about a host: room id, nickname, uid, avatar and sex, plus a minimum
 * guard price, a duration, a diamond count and a last contribution figure. Every constructor fills
 * the nine private fields through the setters. encode and the byte[] constructor map them to and
 * from UTF-8 JSON under keys equal to the field names. writeToParcel and the Parcel constructor
 * copy them through a Parcel in one fixed order, and both paths end with the base class's common
 * data. The show and send hooks return 1, so no user level is filtered out.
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
 * The counted and persisted flags are combined with a bitwise OR into the single flag value the
 * tag takes.
 */
@MessageTag(value = "app:newguardmsgcontent", flag = MessageTag.ISCOUNTED| MessageTag.ISPERSISTED)
public class GuardinMsgContent extends BaseContent
{

    private String hostid;	//房间id
    private String name;        //主播昵称
    private String uid;  //主播uid   puid
    private String avatar ; //主播logo
    private String sex ;
    private int guardMinPrice ;	//新守护最低价格
    /**
     * Held as a long, so it is written as a long and read back with getLong and
     * readLongFromParcel.
     */
    private long guardDuration ;		//新时长
    private int anchorDiamond ; 	    //主播代币
    private int lastContribute;
    @Override
    public byte[] encode()
    {
        JSONObject jsonData = new JSONObject();

        try
        {
            // A null string field is removed from the object by put, so a message with a null
            // avatar encodes with no "avatar" key.
            jsonData.put("hostid",hostid);
            jsonData.put("name",name);
            jsonData.put("uid",uid);
            jsonData.put("avatar",avatar);
            jsonData.put("sex",sex);
            jsonData.put("guardMinPrice",guardMinPrice);
            jsonData.put("guardDuration",guardDuration);
            jsonData.put("anchorDiamond",anchorDiamond);
            jsonData.put("lastContribute",lastContribute);
            writeCommonDataToJson(jsonData);
        }
        catch (JSONException e)
        {
            e.getMessage();
        }

        try
        {
            // UTF-8 support is required of every Java platform, so the null return below is
            // reached only if that charset lookup fails.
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
        // The layout is five strings, then int, long, int, int, then common data. The Parcel
        // constructor must read in this exact sequence, and reading guardDuration as an int would
        // misalign every value after it.
        ParcelUtils.writeToParcel(dest, hostid);
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, avatar);
        ParcelUtils.writeToParcel(dest, sex);
        ParcelUtils.writeToParcel(dest, guardMinPrice);
        ParcelUtils.writeToParcel(dest,guardDuration);
        ParcelUtils.writeToParcel(dest,anchorDiamond);
        ParcelUtils.writeToParcel(dest,lastContribute);
        writeCommonDataToParcel(dest);
    }

    public GuardinMsgContent(Parcel in)
    {
        // Values come back in writeToParcel's order and pass through the same setters the other
        // constructors use.
        this.setHostid(ParcelUtils.readFromParcel(in));
        this.setName(ParcelUtils.readFromParcel(in));
        this.setUid(ParcelUtils.readFromParcel(in));
        this.setAvatar(ParcelUtils.readFromParcel(in));
        this.setSex(ParcelUtils.readFromParcel(in));
        this.setGuardMinPrice(ParcelUtils.readIntFromParcel(in));
        this.setGuardDuration(ParcelUtils.readLongFromParcel(in));
        this.setAnchorDiamond(ParcelUtils.readIntFromParcel(in));
        this.setLastContribute(ParcelUtils.readIntFromParcel(in));
        readCommonDataFromParcel(in);
    }

    /**
     * Sex is a String and guardDuration a long; the other numbers are ints, matching their JSON
     * and Parcel types.
     */
    public GuardinMsgContent(String hostid, String name, String uid, String avatar,String sex,
                             int guardMinPrice,long guardDuration,int anchorDiamond,int lastContribute)
    {
        this.setHostid(hostid);
        this.setName(name);
        this.setUid(uid);
        this.setAvatar(avatar);
        this.setSex(sex);
        this.setGuardMinPrice(guardMinPrice);
        this.setGuardDuration(guardDuration);
        this.setAnchorDiamond(anchorDiamond);
        this.setLastContribute(lastContribute);
    }

    /**
     * Android calls createFromParcel to rebuild a message passed in a Parcel, and newArray to
     * allocate typed arrays for bulk reads.
     */
    public static final Parcelable.Creator<GuardinMsgContent> CREATOR = new Parcelable.Creator()
    {
        public GuardinMsgContent createFromParcel(Parcel source)
        {
            return new GuardinMsgContent(source);
        }

        @Override
        public GuardinMsgContent[] newArray(int size)
        {
            return new GuardinMsgContent[size];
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

    public GuardinMsgContent(byte[] data)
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
            // All nine keys are read with getString, getInt or getLong, so all are required. If,
            // say, "sex" is absent, getString throws and the catch skips sex through
            // lastContribute and readCommonDataFromJson; those fields stay null or 0.
            this.setHostid(jsonData.getString("hostid"));
            this.setName(jsonData.getString("name"));
            this.setUid(jsonData.getString("uid"));
            this.setAvatar(jsonData.getString("avatar"));
            this.setSex(jsonData.getString("sex"));
            this.setGuardMinPrice(jsonData.getInt("guardMinPrice"));
            this.setGuardDuration(jsonData.getLong("guardDuration"));
            this.setAnchorDiamond(jsonData.getInt("anchorDiamond"));
            this.setLastContribute(jsonData.getInt("lastContribute"));
            readCommonDataFromJson(jsonData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    public String getHostid() {
        return hostid;
    }

    public void setHostid(String hostid) {
        this.hostid = hostid;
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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getGuardMinPrice() {
        return guardMinPrice;
    }

    public void setGuardMinPrice(int guardMinPrice) {
        this.guardMinPrice = guardMinPrice;
    }

    /**
     * Returns the duration exactly as received; no path converts its unit.
     */
    public long getGuardDuration() {
        return guardDuration;
    }

    public void setGuardDuration(long guardDuration) {
        this.guardDuration = guardDuration;
    }

    public int getAnchorDiamond() {
        return anchorDiamond;
    }

    public void setAnchorDiamond(int anchorDiamond) {
        this.anchorDiamond = anchorDiamond;
    }

    public int getLastContribute() {
        return lastContribute;
    }

    public void setLastContribute(int lastContribute) {
        this.lastContribute = lastContribute;
    }
}
