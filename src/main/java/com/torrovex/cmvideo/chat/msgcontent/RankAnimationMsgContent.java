/*
 * Represents a ranking-animation broadcast: an effect type plus a user's uid, name, logo, count
 * and verified flag, all held as strings. encode and the byte[] constructor convert to and from
 * UTF-8 JSON with the same six keys plus BaseContent's common data. writeToParcel pairs with the
 * Parcel constructor, which CREATOR calls. Both probability methods return 1.0 only when nothing
 * is queued or being sent, and 0 otherwise.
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
 * The object name and flags decide how this type is matched and stored. It is counted and
 * persisted like the promotion content.
 */
@MessageTag(value = "app:rankanimationmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class RankAnimationMsgContent extends BaseContent {
    private String effectType;//广播特效的类型
    private String uid;//用户Uid
    private String name;//用户昵称
    private String logo;//用户头像
    private String cnt;//杀手数量
    /**
     * Kept as text rather than a boolean in every form; the JSON value and the parcel entry are
     * both strings.
     */
    private String is_verified;//是否认证

    @Override
    public String toString() {
        return "MyVoiceGiftBean{" +
                "effectType='" + effectType + '\'' +
                ", uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", logo='" + logo + '\'' +
                ", cnt='" + cnt + '\'' +
                ", is_verified='" + is_verified + '\'' +
                '}';
    }

    /**
     * Sets the six own fields only. Common data is not touched here.
     */
    public RankAnimationMsgContent(String effectType, String uid, String name, String logo,String cnt,String is_verified) {
        this.effectType = effectType;
        this.uid = uid;
        this.name = name;
        this.logo = logo;
        this.cnt = cnt;
        this.is_verified = is_verified;
    }

    /**
     * optString returns "" for a missing key, so an absent field is empty and the other fields
     * and the common data are still read.
     */
    public RankAnimationMsgContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Setters run in a different order from the constructor arguments. With keyed JSON the
            // order does not matter.
            this.setCnt(jsonObj.optString("cnt"));
            this.setUid(jsonObj.optString("uid"));
            this.setLogo(jsonObj.optString("logo"));
            this.setName(jsonObj.optString("name"));
            this.setEffectType(jsonObj.optString("effectType"));
            this.setIs_verified(jsonObj.optString("is_verified"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor's setter calls: effectType, uid, name, logo,
        // cnt, is_verified, then common data. Parcels are read by position, so swapping two lines
        // would silently exchange their values.
        ParcelUtils.writeToParcel(dest, this.effectType);
        ParcelUtils.writeToParcel(dest, this.uid);
        ParcelUtils.writeToParcel(dest, this.name);
        ParcelUtils.writeToParcel(dest, this.logo);
        ParcelUtils.writeToParcel(dest, this.cnt);
        ParcelUtils.writeToParcel(dest, this.is_verified);
        writeCommonDataToParcel(dest);
    }

    public RankAnimationMsgContent(Parcel source) {
        this.setEffectType(ParcelUtils.readFromParcel(source));
        this.setUid(ParcelUtils.readFromParcel(source));
        this.setName(ParcelUtils.readFromParcel(source));
        this.setLogo(ParcelUtils.readFromParcel(source));
        this.setCnt(ParcelUtils.readFromParcel(source));
        this.setIs_verified(ParcelUtils.readFromParcel(source));
        readCommonDataFromParcel(source);
    }

    /**
     * Android uses this field to rebuild the content, and createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<RankAnimationMsgContent> CREATOR = new Parcelable.Creator() {
        public RankAnimationMsgContent createFromParcel(Parcel source) {
            return new RankAnimationMsgContent(source);
        }

        public RankAnimationMsgContent[] newArray(int size) {
            return new RankAnimationMsgContent[size];
        }
    };

    @Override
    public byte[] encode() {
        // put drops a key whose value is null. The byte[] constructor reads such a missing
        // key back as "".
        JSONObject jsonObj = new JSONObject();
        try {
            // Keys mirror the byte[] constructor's optString names exactly, including camel-case
            // effectType and the underscore in is_verified.
            jsonObj.put("effectType", effectType);
            jsonObj.put("uid", uid);
            jsonObj.put("name", name);
            jsonObj.put("logo", logo);
            jsonObj.put("cnt",cnt);
            jsonObj.put("is_verified",is_verified);
            writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getEffectType() {
        return effectType;
    }

    public void setEffectType(String effectType) {
        this.effectType = effectType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCnt() {
        return cnt;
    }

    public void setCnt(String cnt) {
        this.cnt = cnt;
    }

    public String getIs_verified() {
        return is_verified;
    }

    public void setIs_verified(String is_verified) {
        this.is_verified = is_verified;
    }

    @Override
    public double probabilityOfShow(int queueSize) {
        // All or nothing: queueSize 3 gives 0, and queueSize 0 or any negative size gives 1.0.
        return queueSize > 0 ? 0 : 1.0;
    }

    @Override
    public double probabilityOfSend(int sendingSize) {
        // Same rule for sending, so sendingSize 1 already gives 0.
        return sendingSize > 0 ? 0 : 1.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
