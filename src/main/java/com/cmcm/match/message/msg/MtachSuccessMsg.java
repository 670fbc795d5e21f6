/*
 * Carries a match-success notice in two forms: JSON bytes for the messaging library, through
 * encode and the byte[] constructor, and an Android Parcel, through writeToParcel, the Parcel
 * constructor and CREATOR. Both routes move the same seven string fields. After construction the
 * getters only read those fields. The two routes are separate, so each pair must agree with
 * itself: the JSON pair on key names, the Parcel pair on field order.
 */
package com.cmcm.match.message.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tagged "app:matchsuccessmsg" for the Rong IM library: the partner found for a match, with the
 * room to join and the partner's profile. Built like MtachFaildMsg.
 */
@MessageTag(
        flag = 3,
        value = "app:matchsuccessmsg"
)
public class MtachSuccessMsg extends BaseContent {
    /**
     * Android rebuilds instances from a Parcel through this creator, which passes the Parcel to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<MtachSuccessMsg> CREATOR = new Parcelable.Creator<MtachSuccessMsg>() {
        @Override
        public MtachSuccessMsg createFromParcel(Parcel in) {
            return new MtachSuccessMsg(in);
        }

        @Override
        public MtachSuccessMsg[] newArray(int size) {
            return new MtachSuccessMsg[size];
        }
    };
    private String version;
    private String roomid;
    private String fromid;
    private String logo;
    private String country;
    private String sex;
    private String age;

    /**
     * Decodes the UTF-8 JSON that encode builds. optString with an empty default turns each
     * missing key into an empty string. If the text is not a JSON object, the JSONException is
     * swallowed and all seven fields stay null.
     */
    public MtachSuccessMsg(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            this.version = json.optString("version", "");
            this.roomid = json.optString("roomid", "");
            this.fromid = json.optString("fromid", "");
            this.logo = json.optString("logo", "");
            this.country = json.optString("country", "");
            this.sex = json.optString("sex", "");
            this.age = json.optString("age", "");
        } catch (JSONException ex) {
            ex.getMessage();
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order in one
     * place but not the other shifts each value into the wrong field.
     */
    public MtachSuccessMsg(Parcel in) {
        this.version = ParcelUtils.readFromParcel(in);
        this.roomid = ParcelUtils.readFromParcel(in);
        this.fromid = ParcelUtils.readFromParcel(in);
        this.logo = ParcelUtils.readFromParcel(in);
        this.country = ParcelUtils.readFromParcel(in);
        this.sex = ParcelUtils.readFromParcel(in);
        this.age = ParcelUtils.readFromParcel(in);
    }

    /**
     * Writes the seven fields under the keys the byte[] constructor reads. put drops a null field
     * from the object, so that field decodes back as an empty string. If the byte conversion
     * fails, null is returned instead of bytes.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("version", this.version);
            jsonObj.put("roomid", this.roomid);
            jsonObj.put("fromid", this.fromid);
            jsonObj.put("logo", this.logo);
            jsonObj.put("country", this.country);
            jsonObj.put("sex", this.sex);
            jsonObj.put("age", this.age);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.version);
        ParcelUtils.writeToParcel(dest, this.roomid);
        ParcelUtils.writeToParcel(dest, this.fromid);
        ParcelUtils.writeToParcel(dest, this.logo);
        ParcelUtils.writeToParcel(dest, this.country);
        ParcelUtils.writeToParcel(dest, this.sex);
        ParcelUtils.writeToParcel(dest, this.age);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double probabilityOfShow(int currentTime) {
        return 0.0D;
    }

    @Override
    public double probabilityOfSend(int currentTime) {
        return 0.0D;
    }

    public String getVersion() {
        return this.version;
    }

    public String getRoomid() {
        return this.roomid;
    }

    public String getFromid() {
        return this.fromid;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getCountry() {
        return this.country;
    }

    public String getSex() {
        return this.sex;
    }

    public String getAge() {
        return this.age;
    }
}
