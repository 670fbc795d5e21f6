/*
 * Parcelable pair of a user id and a followed flag for passing follow state through Intents or
 * Bundles. The flag is written as one byte followed by the uid string, and the Parcel constructor
 * reads them back in that same order.
 */
package com.cmcm.user;

import android.os.Parcel;
import android.os.Parcelable;

public class FollowStateMsg implements Parcelable {
    public boolean followed;
    public String uid;

    public FollowStateMsg(String uid, boolean followed) {
        this.followed = followed;
        this.uid = uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Parcels have no boolean write before API 29, so the flag goes as byte 1 or 0.
        dest.writeByte((byte) (this.followed ? 1 : 0));
        dest.writeString(uid);
    }

    protected FollowStateMsg(Parcel in) {
        // Any byte other than 1 reads back as false; the read order must mirror writeToParcel.
        this.followed = in.readByte() == 1;
        this.uid = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR field, which Android uses to rebuild
     * instances and arrays.
     */
    public static final Creator<FollowStateMsg> CREATOR = new Creator<FollowStateMsg>() {
        @Override
        public FollowStateMsg createFromParcel(Parcel source) {return new FollowStateMsg(source);}

        @Override
        public FollowStateMsg[] newArray(int size) {return new FollowStateMsg[size];}
    };
}
