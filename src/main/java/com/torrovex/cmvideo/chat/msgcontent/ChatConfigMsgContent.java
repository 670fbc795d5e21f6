/*
 * Carries a chat setting, tagged app:chatconfigmsgcontent: a target user id, a host user id and an
 * int flag named all_blocked_from_host. encode and the byte-array constructor map the fields to
 * JSON keys of the same names. writeToParcel and the Parcel constructor share a fixed order of
 * target, host, flag, then the base class's common data. The string fields start as empty strings
 * and the flag as 0, and those values remain whenever decoding stops early.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:chatconfigmsgcontent", flag = 3)
public class ChatConfigMsgContent extends BaseContent {
    private String mtarget_uid = "";
    private String mhost_uid = "";
    private int mall_blocked_from_host = 0;

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();

        try {
            object.put("target_uid", mtarget_uid);
            object.put("host_uid", mhost_uid);
            object.put("all_blocked_from_host", mall_blocked_from_host);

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
        ParcelUtils.writeToParcel(dest, mtarget_uid);
        ParcelUtils.writeToParcel(dest, mhost_uid);
        ParcelUtils.writeToParcel(dest, mall_blocked_from_host);
        writeCommonDataToParcel(dest);
    }

    public ChatConfigMsgContent(byte[] data){
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // getString throws on a missing key. For example, if the message was built with a null
            // target id, encode drops the key, because org.json removes a key put with null.
            // Decoding then throws here, so target and host stay empty, the flag stays 0, and the
            // common data is not read.
            mtarget_uid = jsonObj.getString("target_uid");
            mhost_uid = jsonObj.getString("host_uid");
            // Unlike the two ids, a missing or non-numeric flag quietly becomes 0.
            mall_blocked_from_host = jsonObj.optInt("all_blocked_from_host");
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public ChatConfigMsgContent(Parcel in){
        mtarget_uid = ParcelUtils.readFromParcel(in);
        mhost_uid = ParcelUtils.readFromParcel(in);
        mall_blocked_from_host = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
    }

    /**
     * Arguments are stored as given, including null, which overrides the empty-string defaults.
     */
    public ChatConfigMsgContent(String target_uid, String host_uid, int all_blocked_from_host){
        mtarget_uid = target_uid;
        mhost_uid = host_uid;
        mall_blocked_from_host = all_blocked_from_host;
    }

    public int getall_blocked_from_host(){
        return mall_blocked_from_host;
    }

    public String getTargetUid(){
        return mtarget_uid;
    }

    public String getHostUid(){
        return mhost_uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ChatConfigMsgContent> CREATOR = new Creator<ChatConfigMsgContent>() {

        public ChatConfigMsgContent[] newArray(int size) {
            return new ChatConfigMsgContent[size];
        }

        @Override
        public ChatConfigMsgContent createFromParcel(Parcel source) {
            return new ChatConfigMsgContent(source);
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
