/*
 * Message content tagged "app:matchingactionmsg" that carries four strings: name, sender id,
 * receiver id and type. encode() turns them into UTF-8 JSON, and the byte[] constructor reads that
 * JSON back. writeToParcel and the Parcel constructor copy the same four fields in one fixed
 * order, which CREATOR relies on. Both probability methods return 0.0 for any time.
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
        value = "app:matchingactionmsg"
)
public class MatchActionMsg extends BaseContent {
    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<MatchActionMsg> CREATOR = new Parcelable.Creator<MatchActionMsg>() {
        @Override
        public MatchActionMsg createFromParcel(Parcel in) {
            return new MatchActionMsg(in);
        }

        @Override
        public MatchActionMsg[] newArray(int size) {
            return new MatchActionMsg[size];
        }
    };
    private String name;
    private String fromid;
    private String toid;
    private String type;

    public MatchActionMsg(String name, String fromid, String toid, String type) {
        this.name = name;
        this.fromid = fromid;
        this.toid = toid;
        this.type = type;
    }

    @Override
    public String toString() {
        return "MatchActionMsg{name=\'" + this.name + '\'' + ", fromid=\'" + this.fromid + '\'' + ", toid=\'" + this.toid + '\'' + ", type=\'" + this.type + '\'' + '}';
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Android's JSONObject.put drops the key when the value is null, so null fields are
            // left out of the JSON and come back as "" after decoding.
            jsonObj.put("name", this.name);
            jsonObj.put("fromid", this.fromid);
            jsonObj.put("toid", this.toid);
            jsonObj.put("type", this.type);
        } catch (JSONException ex) {
            // A JSONException here is swallowed and encoding continues with whatever keys were
            // already added.
            ex.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            // null is returned only when UTF-8 is unsupported.
            return null;
        }
    }

    public MatchActionMsg(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            // Absent keys fall back to "", so fields decoded from bytes are never null; a JSON
            // parse failure leaves all four fields null.
            this.name = json.optString("name", "");
            this.fromid = json.optString("fromid", "");
            this.toid = json.optString("toid", "");
            this.type = json.optString("type", "");
        } catch (JSONException ex) {
            ex.getMessage();
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here (name, fromid, toid, type) must match the reads in the Parcel constructor.
        ParcelUtils.writeToParcel(dest, this.name);
        ParcelUtils.writeToParcel(dest, this.fromid);
        ParcelUtils.writeToParcel(dest, this.toid);
        ParcelUtils.writeToParcel(dest, this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double probabilityOfShow(int currentTime) {
        // Returns 0.0 whatever currentTime is; probabilityOfSend below does the same.
        return 0.0D;
    }

    @Override
    public double probabilityOfSend(int currentTime) {
        return 0.0D;
    }

    /**
     * Reads in exactly the order writeToParcel wrote.
     */
    public MatchActionMsg(Parcel in) {
        this.name = ParcelUtils.readFromParcel(in);
        this.fromid = ParcelUtils.readFromParcel(in);
        this.toid = ParcelUtils.readFromParcel(in);
        this.type = ParcelUtils.readFromParcel(in);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromid() {
        return this.fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getToid() {
        return this.toid;
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
