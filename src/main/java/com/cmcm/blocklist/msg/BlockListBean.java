/*
 * Holds one blocked user's id, avatar, nickname and block flag, and passes it between Android
 * components through a Parcel. The Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.cmcm.blocklist.msg;

import android.os.Parcel;
import android.os.Parcelable;

public class BlockListBean implements Parcelable{
    /**
     * Fields are read in exactly the order writeToParcel writes them, so reordering only one side
     * would shift every value. The flag travels as a byte, and any nonzero value means blocked.
     */
    protected BlockListBean(Parcel in) {
        uid = in.readString();
        face = in.readString();
        nickname = in.readString();
        block = in.readByte() != 0;
    }

    public static final Creator<BlockListBean> CREATOR = new Creator<BlockListBean>() {
        @Override
        public BlockListBean createFromParcel(Parcel in) {
            return new BlockListBean(in);
        }

        @Override
        public BlockListBean[] newArray(int size) {
            return new BlockListBean[size];
        }
    };

    public String uid = "";

    public String face = "";

    public String nickname = "";

    /**
     * This default is overwritten when the bean is read from a Parcel. BlockListMsg sets the flag
     * itself after Gson parsing.
     */
    public boolean block = true;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(face);
        dest.writeString(nickname);
        dest.writeByte((byte) (block ? 1 : 0));
    }
}
