/*
 * Carries a media chat message, tagged app:chatmultimediamsgcontent: the sender's name, logo and
 * uid, an int type, a media file name and a vid. encode writes them under the keys logo, name,
 * uid, type, mmfile and vid, and the byte-array constructor reads them back through the setters.
 * writeToParcel and the Parcel constructor follow the same field order, ending with the base
 * class's common data. mCurrentCount is a public counter that neither format carries, so decoded
 * copies always start at 0.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:chatmultimediamsgcontent", flag = 3)
public class ChatMultiMediaMsgContent extends BaseContent {
    private String sMyName = "";
    private String sLogo = "";
    private String sUid = "";
    private int type;
    private String multiMediaFileName;
    private String vid;
    public int mCurrentCount = 0;

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();

        try {
            object.put("logo", sLogo);
            object.put("name", sMyName);
            object.put("uid", sUid);
            object.put("type", type);
            // The file name and vid start as null, unlike the other strings. Under org.json rules
            // a null value removes the key, and decoding turns the missing key into an empty
            // string.
            object.put("mmfile", multiMediaFileName);
            object.put("vid", vid);

            writeCommonDataToJson(object);

        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            return object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sLogo);
        ParcelUtils.writeToParcel(dest, sMyName);
        ParcelUtils.writeToParcel(dest, sUid);
        // type is the only int in the sequence, so the Parcel constructor must read it with
        // readIntFromParcel at this same position.
        ParcelUtils.writeToParcel(dest, type);
        ParcelUtils.writeToParcel(dest, multiMediaFileName);
        ParcelUtils.writeToParcel(dest, vid);
        writeCommonDataToParcel(dest);
    }

    public ChatMultiMediaMsgContent(byte[] data){
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Every read uses an opt method, so a missing key gives an empty string or 0 instead
            // of an exception. Only malformed JSON reaches the catch, and it leaves the fields at
            // their defaults.
            setLogo(jsonObj.optString("logo"));
            setName(jsonObj.optString("name"));
            setUid(jsonObj.optString("uid"));
            setType(jsonObj.optInt("type"));
            setMultiMediaFileName(jsonObj.optString("mmfile"));
            setVid(jsonObj.optString("vid"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public ChatMultiMediaMsgContent(Parcel in){
        setLogo( ParcelUtils.readFromParcel(in));
        setName(ParcelUtils.readFromParcel(in));
        setUid(ParcelUtils.readFromParcel(in));
        setType(ParcelUtils.readIntFromParcel(in));
        setMultiMediaFileName(ParcelUtils.readFromParcel(in));
        setVid(ParcelUtils.readFromParcel(in));
        readCommonDataFromParcel(in);
    }

    /**
     * The parameter order is name, logo, uid, file, type, vid, which differs from both the JSON
     * and the Parcel orders, so callers must match it by position.
     */
    public ChatMultiMediaMsgContent(String name, String logo, String uid, String mmFile, int type, String vid){
        sMyName = name;
        sLogo = logo;
        sUid = uid;
        this.type = type;
        multiMediaFileName = mmFile;
        this.vid = vid;
    }

    public String getName(){
        return sMyName;
    }

    public void setName(String name) {
        this.sMyName = name;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String logo) {
        this.sLogo = logo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUid() {
        return sUid;
    }

    public void setUid(String uid) {
        this.sUid = uid;
    }

    public String getMultiMediaFileName() {
        return multiMediaFileName;
    }

    public void setMultiMediaFileName(String multiMediaFileName) {
        this.multiMediaFileName = multiMediaFileName;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ChatMultiMediaMsgContent> CREATOR = new Creator<ChatMultiMediaMsgContent>() {

        public ChatMultiMediaMsgContent[] newArray(int size) {
            return new ChatMultiMediaMsgContent[size];
        }

        @Override
        public ChatMultiMediaMsgContent createFromParcel(Parcel source) {
            return new ChatMultiMediaMsgContent(source);
        }
    };

    @Override
    public double probabilityOfSend(int networkWeight) {
        return 1.0;
    }

    @Override
    public double probabilityOfShow(int networkWeight) {
        return 1.0;
    }
}
