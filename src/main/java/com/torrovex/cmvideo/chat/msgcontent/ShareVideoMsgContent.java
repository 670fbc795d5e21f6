/*
 * Holds a video-share notice: a logo, a name, a uid and a gold amount as strings, plus a
 * guide-button flag. encode and the byte[] constructor map the four strings to the logo, name, uid
 * and gold JSON keys along with BaseContent's common data. writeToParcel and the Parcel
 * constructor, reached through CREATOR, carry the same four strings and the common data in a fixed
 * order. The send probability depends on how many messages are being sent, while the show
 * probability is always 1.0.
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
 * Sent under this object name as a counted and persisted message.
 */
@MessageTag(value = "app:sharevideomsgcontent2", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class ShareVideoMsgContent extends BaseContent {

    private String sLogo;
    private String sMyName;
    private String sUid;
    private String sGold;
    /**
     * Neither the JSON nor the parcel carries this flag, so a decoded or unparcelled copy starts
     * at false and only setIsGuideButton changes it.
     */
    private boolean sIsGuideButton = false;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is logo, name, uid, gold, then common data, and the Parcel constructor
        // reads in exactly this order.
        ParcelUtils.writeToParcel(dest, sLogo);
        ParcelUtils.writeToParcel(dest, sMyName);
        ParcelUtils.writeToParcel(dest, sUid);
        ParcelUtils.writeToParcel(dest, sGold);
        writeCommonDataToParcel(dest);
    }

    public ShareVideoMsgContent(Parcel source){
        this.setLogo(ParcelUtils.readFromParcel(source));
        this.setMyName(ParcelUtils.readFromParcel(source));
        this.setUid(ParcelUtils.readFromParcel(source));
        this.setGold(ParcelUtils.readFromParcel(source));
        readCommonDataFromParcel(source);
    }

    public static final Parcelable.Creator<ShareVideoMsgContent> CREATOR = new Parcelable.Creator() {
        public ShareVideoMsgContent createFromParcel(Parcel source) {
            return new ShareVideoMsgContent(source);
        }

        public ShareVideoMsgContent[] newArray(int size) {
            return new ShareVideoMsgContent[size];
        }
    };


    /**
     * towhom is stored as the name and touid as the uid, and encode sends them under the name and
     * uid keys.
     */
    public ShareVideoMsgContent(String logo, String towhom, String touid, String gold) {
        this.setLogo(logo);
        this.setMyName(towhom);
        this.setUid(touid);
        this.setGold(gold);
    }
    /**
     * A missing key reads back as "" and the remaining fields and common data are still read.
     */
    public ShareVideoMsgContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.setLogo(jsonObj.optString("logo"));
            // The name key fills sMyName, matching what encode writes from it.
            this.setMyName(jsonObj.optString("name"));
            this.setUid(jsonObj.optString("uid"));
            this.setGold(jsonObj.optString("gold"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * 转换为 json 字符串
     */
    @Override
    public byte[] encode() {
        // put drops null values, and the byte[] constructor then reads that key back as "".
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("logo", sLogo);
            jsonObj.put("name", sMyName);
            jsonObj.put("uid",sUid);
            jsonObj.put("gold",sGold);
            writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.getMessage();
        }

        return null;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public void setMyName(String name){
        this.sMyName = name;
    }
    public String getMyName(){
        return this.sMyName;
    }

    public String getUid(){
        return sUid;
    }

    public void setUid(String uid){
        this.sUid = uid;
    }

    public String getGold(){
        return sGold;
    }

    public void setGold(String gold){
        this.sGold = gold;
    }

    public boolean getIsGuideButton(){
        return this.sIsGuideButton;
    }

    public void setIsGuideButton(boolean isGuideButton){
        this.sIsGuideButton = isGuideButton;
    }

    @Override
    public double probabilityOfShow(int queueSize) {
        return 1.0;
    }

    @Override
    public double probabilityOfSend(int sendingSize) {
        // A positive count gives a base of sendingSize × 0.0001, divided by 4 below 10000. So 400
        // gives 0.04 / 4 = 0.01, 9999 gives about 0.25, and 10000 jumps to 1.0. Zero or a negative
        // count keeps 1.0.
        double x = 1.0;
        if (sendingSize > 0) {
            x = sendingSize * 0.0001;
            if (sendingSize < 10000) {
                x /= 4.0;
            }
        }
        return x;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
