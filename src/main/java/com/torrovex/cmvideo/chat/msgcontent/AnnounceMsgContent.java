/*
 * Carries an announcement's content and type strings as a chat message tagged
 * app:announcemsgcontent, and converts it both to UTF-8 JSON bytes and to an Android Parcel.
 * encode and the byte-array constructor work as a pair over the keys content and type.
 * writeToParcel and the Parcel constructor are a second pair: the constructor must read fields in
 * the order they were written, with the base class's common data last in both.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:announcemsgcontent", flag = 3)
public class AnnounceMsgContent extends BaseContent {

    private String sContent;
    private String sType;

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();

        try {
            object.put("content", sContent);
            object.put("type", sType);

            // The common data goes into the same JSON object. If any put throws, the exception is
            // swallowed and the partly filled object is still encoded.
            writeCommonDataToJson(object);
        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            // Every Java platform must support UTF-8, so the null return below is not reached in
            // practice.
            return object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is content, type, then common data. The Parcel constructor reads in the
        // same order, so both must change together.
        ParcelUtils.writeToParcel(dest, sContent);
        ParcelUtils.writeToParcel(dest, sType);
        writeCommonDataToParcel(dest);
    }

    public AnnounceMsgContent(byte[] data){
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // getString throws when a key is missing. With no type key, content is already set,
            // but type stays null and the common data is skipped, because the exception jumps
            // straight to the catch.
            setContent(jsonObj.getString("content"));
            setType(jsonObj.getString("type"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AnnounceMsgContent(Parcel in){
        setContent(ParcelUtils.readFromParcel(in));
        setType(ParcelUtils.readFromParcel(in));
        readCommonDataFromParcel(in);
    }

    public AnnounceMsgContent(String content, String type){
        setContent(content);
        setType(type);
    }

    public void setContent(String content) {
        this.sContent = content;
    }

    public void setType(String type) {
        this.sType = type;
    }

    public String getContent(){
        return sContent;
    }

    public String getType(){
        return sType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AnnounceMsgContent> CREATOR = new Creator<AnnounceMsgContent>() {

        public AnnounceMsgContent[] newArray(int size) {
            return new AnnounceMsgContent[size];
        }

        @Override
        public AnnounceMsgContent createFromParcel(Parcel source) {
            return new AnnounceMsgContent(source);
        }
    };

    @Override
    public double probabilityOfSend(int networkWeight) {
        // Always returns 1.0 whatever the network weight, as does the show probability below.
        return 1.0;
    }

    @Override
    public double probabilityOfShow(int networkWeight) {
        return 1.0;
    }
}
