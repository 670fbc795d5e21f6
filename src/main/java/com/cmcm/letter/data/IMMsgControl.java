/*
 * Carries a per-chat control record (read time, last read message id, COC expiry and COC text)
 * between Android components as a Parcelable, along with a map of per-key update results. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so both must
 * change together.
 */
package com.cmcm.letter.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class IMMsgControl implements Parcelable {

    public static final String KEY_READ_TIME = "read_time";
    public static final String KEY_READ_MSG_ID = "read_msg_id";
    public static final String KEY_COC_EXPIRE = "coc_expire";
    public static final String KEY_COC_ALL = "coc_all";

    public String msg_id;
    public String chat_uid;

    public long read_time;

    public String read_msg_id;

    public int coc_expire;

    public String coc_all;

    /**
     * Per-key update outcomes. It may be null, and hasUpdateSuccess looks only at its size, not at
     * the stored Boolean values.
     */
    public HashMap<String, Boolean> updateSuccessRetMap;

    /**
     * True only for a non-null, non-empty map, so a map holding only false entries still counts as
     * a success.
     */
    public final boolean hasUpdateSuccess() {
        return updateSuccessRetMap != null && updateSuccessRetMap.size() > 0;
    }

    public IMMsgControl() {
    }

    public static final Creator<IMMsgControl> CREATOR = new Creator<IMMsgControl>() {
        @Override
        public IMMsgControl createFromParcel(Parcel in) {
            return new IMMsgControl(in);
        }

        @Override
        public IMMsgControl[] newArray(int size) {
            return new IMMsgControl[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first, as a Serializable, so a null map comes back as null.
        dest.writeSerializable(this.updateSuccessRetMap);
        dest.writeLong(this.read_time);
        dest.writeString(this.read_msg_id);
        dest.writeInt(this.coc_expire);
        dest.writeString(this.coc_all);
        dest.writeString(this.msg_id);
        dest.writeString(this.chat_uid);
    }

    protected IMMsgControl(Parcel in) {
        this.updateSuccessRetMap = (HashMap<String, Boolean>) in.readSerializable();
        this.read_time = in.readLong();
        this.read_msg_id = in.readString();
        this.coc_expire = in.readInt();
        this.coc_all = in.readString();
        this.msg_id = in.readString();
        this.chat_uid = in.readString();
    }


    @Override
    public String toString() {
        // Leaves out updateSuccessRetMap.
        return "{ read_time:" + read_time + "," +
                "read_msg_id:" + read_msg_id + "," +
                "coc_expire:" + coc_expire + "," +
                "coc_all:" + coc_all + "," +
                "msg_id:" + msg_id + "," +
                "chat_uid:" + chat_uid + "}";
    }
}
