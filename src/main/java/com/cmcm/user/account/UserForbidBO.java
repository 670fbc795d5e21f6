/*
 * Carries the details of a forbidden account, filled from a server reply's "data" object, and
 * moves them between Android components as a Parcelable.
 */
package com.cmcm.user.account;

import android.os.Parcel;
import android.os.Parcelable;

public class UserForbidBO implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them (uid, nickName, lastTime, type,
     * desctype); changing one side without the other corrupts the values.
     */
    public static final Creator CREATOR = new Creator<UserForbidBO>() {

        @Override
        public UserForbidBO[] newArray(int size) {
            return new UserForbidBO[size];
        }

        @Override
        public UserForbidBO createFromParcel(Parcel source) {
            UserForbidBO data = new UserForbidBO();
            data.uid = source.readString();
            data.nickName = source.readString();
            data.lastTime = source.readLong();
            data.type = source.readInt();
            data.desctype = source.readInt();
            return data;
        }
    };

    public String uid = "";
    public String nickName = "";
    public long lastTime;
    public int type;
    public int desctype;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(nickName);
        dest.writeLong(lastTime);
        dest.writeInt(type);
        dest.writeInt(desctype);
    }
}
