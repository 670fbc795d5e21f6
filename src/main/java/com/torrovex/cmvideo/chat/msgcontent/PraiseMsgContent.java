/*
 * Carries one batch of likes made of name, logo, count, colour, a first flag and an id, followed
 * by the BaseContent common data. It converts to and from UTF-8 JSON by key and to and from a
 * Parcel by position. setFirst() is the only member that changes a field after construction.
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
 * A batch of likes (praises) a viewer sent: the count, the heart colour, and whether it is the first batch.
 */
@MessageTag(value = "app:praisemsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PraiseMsgContent extends BaseContent {
    private String name = "";
    private String logo = "";
    private int count;
    /**
     * color and first are plain ints passed through as received; nothing here checks their range.
     */
    private int color;
    private int first;
    private String id = "";

    /**
     * Stores the arguments as given, without null checks.
     */
    public PraiseMsgContent(String name, String logo, int count, int color, int first, String id) {
        this.name = name;
        this.logo = logo;
        this.count = count;
        this.color = color;
        this.first = first;
        this.id = id;
    }

    /**
     * Each missing key falls back to "" or 0. Invalid JSON is printed and leaves every field at
     * those defaults, with no common data read.
     */
    public PraiseMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            name = json.optString("name", "");
            logo = json.optString("logo", "");
            count = json.optInt("count", 0);
            color = json.optInt("color", 0);
            first = json.optInt("first", 0);
            id = json.optString("id", "");
            readCommonDataFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order is name, logo, count, color, first, id, then the common data, exactly as
     * writeToParcel writes them. A field added to one method must be added to the other at the
     * same position.
     */
    public PraiseMsgContent(Parcel in) {
        name = ParcelUtils.readFromParcel(in);
        logo = ParcelUtils.readFromParcel(in);
        count = ParcelUtils.readIntFromParcel(in);
        color = ParcelUtils.readIntFromParcel(in);
        first = ParcelUtils.readIntFromParcel(in);
        id = ParcelUtils.readFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * A JSONException during the puts is printed, and the keys already written stay in the output.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("logo", logo);
            json.put("count", count);
            json.put("color", color);
            json.put("first", first);
            json.put("id", id);
            writeCommonDataToJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, logo);
        ParcelUtils.writeToParcel(dest, count);
        ParcelUtils.writeToParcel(dest, color);
        ParcelUtils.writeToParcel(dest, first);
        ParcelUtils.writeToParcel(dest, id);
        writeCommonDataToParcel(dest);
    }

    public static final Parcelable.Creator<PraiseMsgContent> CREATOR = new Parcelable.Creator<PraiseMsgContent>() {
        @Override
        public PraiseMsgContent createFromParcel(Parcel source) {
            return new PraiseMsgContent(source);
        }

        @Override
        public PraiseMsgContent[] newArray(int size) {
            return new PraiseMsgContent[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public int getCount() {
        return count;
    }

    public int getColor() {
        return color;
    }

    public int getFirst() {
        return first;
    }

    public String getId() {
        return id;
    }

    /**
     * Changes first after construction, so any later getFirst(), encode() or writeToParcel() sees
     * the new value.
     */
    public void setFirst(int first) {
        this.first = first;
    }

    /**
     * Always 1.0, independent of audienceCount.
     */
    @Override
    public double probabilityOfSend(int audienceCount) {
        return 1.0D;
    }

    @Override
    public double probabilityOfShow(int audienceCount) {
        return 1.0D;
    }
}
