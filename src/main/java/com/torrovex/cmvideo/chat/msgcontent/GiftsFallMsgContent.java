/*
 * Carries a gift-fall channel event made of a logo, an id and an animation type, along with the
 * inherited common data. It travels either as UTF-8 JSON through encode and the byte[]
 * constructor, or through a Parcel via writeToParcel, CREATOR and the Parcel constructor. Each
 * pair keeps the same field order.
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
 * GiftsFallMsgContent, 礼物掉落频道消息。
 */
@MessageTag(value = "app:giftsfallmsgcontent", flag = 3)
public class GiftsFallMsgContent extends BaseContent {
    /**
     * Assigned in a static block. It hands each Parcel to the Parcel constructor, which must read
     * in the order writeToParcel writes.
     */
    public static final Parcelable.Creator<GiftsFallMsgContent> CREATOR;

    static {
        CREATOR = new Parcelable.Creator() {
            @Override
            public final GiftsFallMsgContent createFromParcel(Parcel parcel) {
                return new GiftsFallMsgContent(parcel);
            }

            @Override
            public final GiftsFallMsgContent[] newArray(int size) {
                return new GiftsFallMsgContent[size];
            }
        };
    }

    private String id;
    private String logo;
    /**
     * Sent and read under the JSON key "animationType", not "type".
     */
    private int type;

    public GiftsFallMsgContent(String logo, String id, int type) {
        setLogo(logo);
        setId(id);
        setType(type);
    }

    /**
     * This decode uses getString and getInt, which throw for a missing key, and the JSONException
     * is only printed. So a missing "id" leaves logo set, id null, the common data unread and type
     * at 0.
     */
    public GiftsFallMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            this.setLogo(json.getString("logo"));
            this.setId(json.getString("id"));
            this.readCommonDataFromJson(json);
            this.setType(json.getInt("animationType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key names match the byte[] constructor. org.json drops a null logo or id on put, which then
     * makes getString throw on the receiving side.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();

        try {
            json.put("logo", this.logo);
            json.put("id", this.id);
            this.writeCommonDataToJson(json);
            json.put("animationType", this.type);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            byte[] bytes = json.toString().getBytes("UTF-8");
            return bytes;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public double probabilityOfSend(int num) {
        return 1.0D;
    }

    /**
     * Always shown, whatever num is.
     */
    @Override
    public double probabilityOfShow(int num) {
        return 1.0D;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLogo() {
        return this.logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The order is logo, id, common data, type, and the Parcel constructor below reads in exactly
     * this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.logo);
        ParcelUtils.writeToParcel(dest, this.id);
        this.writeCommonDataToParcel(dest);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.type));
    }

    public GiftsFallMsgContent(Parcel in) {
        this.setLogo(ParcelUtils.readFromParcel(in));
        this.setId(ParcelUtils.readFromParcel(in));
        this.readCommonDataFromParcel(in);
        this.setType(ParcelUtils.readIntFromParcel(in));
    }
}
