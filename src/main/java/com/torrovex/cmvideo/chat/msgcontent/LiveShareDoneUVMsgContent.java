/*
 * Carries a share notice with message text, logo, name and a share count. It is encoded to UTF-8
 * JSON for sending and to a Parcel for in-process transfer, each with the base class's common
 * data. Every JSON key is optional, so a partial payload decodes with empty strings and a count of
 * 0. getShareNum is the only accessor, and both probability hooks return 1 for any online count.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:livesharedonwuvmsgcontent")
public class LiveShareDoneUVMsgContent extends BaseContent {

    private String message = "";
    private String logo = "";
    private String name = "";
    private int shareNum = 0;


    public LiveShareDoneUVMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // The defaults match the field initializers, so a missing key leaves the field as it
            // was after construction.
            message = jsonObj.optString("message", "");
            logo = jsonObj.optString("logo", "");
            name = jsonObj.optString("name", "");
            shareNum = jsonObj.optInt("shareNum", 0);

            this.readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message);
            jsonObject.put("logo", logo);
            jsonObject.put("name", name);
            jsonObject.put("shareNum", shareNum);
            this.writeCommonDataToJson(jsonObject);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            // Returns null if UTF-8 encoding is unavailable.
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final Parcelable.Creator<LiveShareDoneUVMsgContent> CREATOR = new Parcelable.Creator() {

        @Override
        public LiveShareDoneUVMsgContent createFromParcel(Parcel source) {
            return new LiveShareDoneUVMsgContent(source);
        }

        @Override
        public LiveShareDoneUVMsgContent[] newArray(int size) {
            return new LiveShareDoneUVMsgContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, message);
        ParcelUtils.writeToParcel(dest, logo);
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, shareNum);
        this.writeCommonDataToParcel(dest);
    }

    /**
     * Reads follow writeToParcel's order: message, logo, name, share count, then common data.
     */
    public LiveShareDoneUVMsgContent(Parcel in) {
        message = ParcelUtils.readFromParcel(in);
        logo = ParcelUtils.readFromParcel(in);
        name = ParcelUtils.readFromParcel(in);
        shareNum = ParcelUtils.readIntFromParcel(in);
        this.readCommonDataFromParcel(in);
    }

    public int getShareNum() {
        return shareNum;
    }

    @Override
    public double probabilityOfSend(int online) {
        return 1;
    }

    @Override
    public double probabilityOfShow(int online) {
        return 1;
    }

}
