/*
 * Message content tagged "app:matchfailmsg" that carries a single version string. encode() writes
 * it as UTF-8 JSON, the byte[] constructor reads it back, and the Parcel path copies just that one
 * field. Both probability methods return 0.0 for any time.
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

@MessageTag(
        flag = 3,
        value = "app:matchfailmsg"
)
public class MtachFaildMsg extends BaseContent {
    /**
     * Rebuilds instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<MtachFaildMsg> CREATOR = new Parcelable.Creator<MtachFaildMsg>() {
        @Override
        public MtachFaildMsg createFromParcel(Parcel in) {
            return new MtachFaildMsg(in);
        }

        @Override
        public MtachFaildMsg[] newArray(int size) {
            return new MtachFaildMsg[size];
        }
    };
    private String version;

    public MtachFaildMsg(String version) {
        this.version = version;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // A null version removes the key, so the encoded JSON is then "{}" and decodes back to
            // an empty version.
            jsonObj.put("version", this.version);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            // null is returned only if UTF-8 is unsupported.
            return null;
        }
    }

    public MtachFaildMsg(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            // An absent key gives "", not null; a JSON parse failure leaves version null.
            this.version = json.optString("version", "");
        } catch (JSONException ex) {
            ex.getMessage();
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field written; the Parcel constructor reads exactly one value back.
        ParcelUtils.writeToParcel(dest, this.version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double probabilityOfShow(int currentTime) {
        // Returns 0.0 for every currentTime, as does probabilityOfSend.
        return 0.0D;
    }

    @Override
    public double probabilityOfSend(int currentTime) {
        return 0.0D;
    }

    public MtachFaildMsg(Parcel in) {
        this.version = ParcelUtils.readFromParcel(in);
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
