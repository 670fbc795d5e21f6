/*
 * Carries an unfollow notice with the sender's uid, logo and name, plus a second uid and name,
 * tagged app:unfollowactressmsgcontent. The five strings go to and from UTF-8 JSON under the keys
 * logo, name, uid, fuid and fname. They go to and from a Parcel in that same order, each path
 * followed by the inherited common data. The send probability depends on priority, while the show
 * probability is always 1.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:unfollowactressmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class UnFollowActressMsgContent extends BaseContent {


    /**
     * Every constructor overwrites these empty defaults, except when the byte[] constructor fails
     * to parse its JSON.
     */
    private String sUid = "";
    private String sLogo = "";
    private String sMyName = "";
    private String fUid;
    private String fName;

    @Override
    public byte[] encode() {

        JSONObject jsonObject = new JSONObject();
        try {
            // put drops a field whose value is null, and that field decodes back as an empty
            // string through optString.
            jsonObject.put("logo", sLogo);
            jsonObject.put("name", sMyName);
            jsonObject.put("uid", sUid);
            jsonObject.put("fuid", fUid);
            jsonObject.put("fname", fName);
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
    public int describeContents() {
        return 0;
    }

    @Override
    public double probabilityOfSend(int priority) {
        // Priority 0 or below gives 1. Above 0, the base is 0.0001 times priority, divided by four
        // when priority is below 10000. Priority 2000 gives 0.2 and then 0.05. Priority 10000
        // gives exactly 1.0 with no division, and priority 20000 gives 2.0.
        double pro = 1;
        if(priority > 0) {
            pro = 0.0001 * priority;
            if(priority < 10000) {
                pro = pro / 4;
            }
        }
        return pro;
    }

    @Override
    public double probabilityOfShow(int priority) {
        return 1;
    }

    /**
     * Parcel 序列化并生成 UnFollowActressMsgContent{ @link UnFollowActressMsgContent}
     *
     * @param parcel 序列化
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The Parcel constructor must read in this same order (logo, name, uid, fuid, fname), then
        // the common data.
        ParcelUtils.writeToParcel(parcel, sLogo);
        ParcelUtils.writeToParcel(parcel, sMyName);
        ParcelUtils.writeToParcel(parcel, sUid);
        ParcelUtils.writeToParcel(parcel, fUid);
        ParcelUtils.writeToParcel(parcel, fName);
        writeCommonDataToParcel(parcel);

    }

    /**
     * 读取接口，目的是要从Parcel中构造一个实现了Parcelable的类的实例处理。
     */
    public static final Parcelable.Creator<UnFollowActressMsgContent> CREATOR = new Parcelable.Creator<UnFollowActressMsgContent>() {

        @Override
        public UnFollowActressMsgContent createFromParcel(Parcel source) {
            return new UnFollowActressMsgContent(source);
        }

        @Override
        public UnFollowActressMsgContent[] newArray(int size) {
            return new UnFollowActressMsgContent[size];
        }
    };

    public UnFollowActressMsgContent(Parcel parcel) {
        setLogo(ParcelUtils.readFromParcel(parcel));
        setName(ParcelUtils.readFromParcel(parcel));
        setUid(ParcelUtils.readFromParcel(parcel));
        setFuid(ParcelUtils.readFromParcel(parcel));
        setFName(ParcelUtils.readFromParcel(parcel));
        readCommonDataFromParcel(parcel);

    }

    /**
     * Arguments come in name, logo, uid order, not the logo, name, uid order used by the JSON and
     * Parcel paths.
     */
    public UnFollowActressMsgContent(String sMyName, String sLogo, String sUid, String fuid, String fName) {
        this.sMyName = sMyName;
        this.sLogo = sLogo;
        this.sUid = sUid;
        this.fName = fName;
        this.fUid = fuid;
    }

    public UnFollowActressMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            // UTF-8 is always supported in Java, so this catch does not run in practice. The
            // optString calls never throw, so only malformed JSON skips the setters.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            setLogo(jsonObject.optString("logo"));
            setName(jsonObject.optString("name"));
            setUid(jsonObject.optString("uid"));
            setFuid(jsonObject.optString("fuid"));
            setFName(jsonObject.optString("fname"));
            readCommonDataFromJson(jsonObject);

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public String getName() {
        return sMyName;
    }

    public void setName(String sMyName) {
        this.sMyName = sMyName;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public String getFName() {
        return fName;
    }

    public void setFName(String fName) {
        this.fName = fName;
    }

    public String getUid() {
        return sUid;
    }

    public void setUid(String sUid) {
        this.sUid = sUid;
    }

    public String getFuid() {
        return fUid;
    }

    public void setFuid(String fUid) {
        this.fUid = fUid;
    }

}
