/*
 * Chat message content that carries a reward type, an idx and a rand value. It converts to and
 * from UTF-8 JSON bytes and to and from an Android Parcel. Both formats write the three fields
 * first and the base class's common data after them, and each reader consumes them in that same
 * order. The chance of showing and the chance of sending are both 1.0 for every flag.
 */
package com.cmcm.game.christmas.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "app:planetrewardmsgcontent")
public class TempletRewardMsgContent extends BaseContent {

    private int type;
    private String idx;
    private int rand;

    /**
     * Android uses this creator to rebuild an instance from a Parcel through the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<TempletRewardMsgContent> CREATOR = new Parcelable.Creator() {
        @Override
        public TempletRewardMsgContent createFromParcel(Parcel in) {
            return new TempletRewardMsgContent(in);
        }

        @Override
        public TempletRewardMsgContent[] newArray(int size) {
            return new TempletRewardMsgContent[size];
        }
    };

    public TempletRewardMsgContent(int type, String idx, int rand) {
        this.type = type;
        this.idx = idx;
        this.rand = rand;
    }

    /**
     * Decodes the bytes as UTF-8 JSON. Missing keys default to type 0, idx "" and rand 1000. If
     * parsing fails, the fields keep their Java defaults (0, null, 0) and the common data is not
     * read.
     */
    public TempletRewardMsgContent(byte[] bytes) {
        String contentStr = null;

        try {
            contentStr = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(contentStr);
            this.type = jsonObj.optInt("type", 0);
            this.idx = jsonObj.optString("idx", "");
            this.rand = jsonObj.optInt("rand", 1000);

            this.readCommonDataFromJson(jsonObj);

        } catch (JSONException e) {
            e.getMessage();
        }

    }

    /**
     * Writes the same keys the byte constructor reads, so encoding and then decoding keeps type,
     * idx and rand.
     */
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("type", this.getType());
            jsonObj.put("idx", this.getIdx());
            jsonObj.put("rand", this.getRand());
            this.writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Null is returned only if UTF-8 encoding is reported as unsupported.
            return null;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order is type, idx, rand, then the common data. It must match the order the Parcel
     * constructor reads in.
     */
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.getType()));
        ParcelUtils.writeToParcel(dest, this.getIdx());
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.getRand()));
        this.writeCommonDataToParcel(dest);
    }

    /**
     * Reads in the exact order writeToParcel wrote. Reordering either side would shift values into
     * the wrong fields.
     */
    public TempletRewardMsgContent(Parcel in) {
        this.type = ParcelUtils.readIntFromParcel(in);
        this.idx = ParcelUtils.readFromParcel(in);
        this.rand = ParcelUtils.readIntFromParcel(in);
        this.readCommonDataFromParcel(in);
    }

    @Override
    public double probabilityOfShow(int flag) {
        return 1.0D;
    }

    @Override
    public double probabilityOfSend(int flag) {
        return 1.0D;
    }

    public int getType() {
        return this.type;
    }

    public String getIdx() {
        return this.idx;
    }

    public int getRand() {
        return this.rand;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setRand(int rand) {
        this.rand = rand;
    }
}
