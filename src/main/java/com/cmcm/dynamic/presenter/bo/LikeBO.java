/*
 * A liked-by user record that can be flattened into an Android Parcel. Its strings start empty, so
 * a newly built instance has no null text fields.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 点赞用户信息
 */

public class LikeBO implements Parcelable {
    public String userId = "";
    public String userName = "";
    public String userAvatarUrl = "";
    public int verifyInfo;
    public int gender;
    public int level;
    public int relationShip;
    public long publishTime;

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String s) {
        userId = s;
    }

    public final void setUserAvatarUrl(String s) {
        userAvatarUrl = s;
    }

    public final void setVerifyInfo(int i) {
        verifyInfo = i;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order. Adding or reordering a field means changing both places together.
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userAvatarUrl);
        dest.writeInt(verifyInfo);
        dest.writeInt(gender);
        dest.writeInt(level);
        dest.writeInt(relationShip);
        dest.writeLong(publishTime);
    }

    /**
     * Reads back exactly what writeToParcel wrote. A type or order mismatch would shift every
     * later value.
     */
    protected LikeBO(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        userAvatarUrl = in.readString();
        verifyInfo = in.readInt();
        gender = in.readInt();
        level = in.readInt();
        relationShip = in.readInt();
        publishTime = in.readLong();
    }

    public LikeBO() {

    }

    /**
     * Parcel and LikeConfig use CREATOR to rebuild instances, each through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<LikeBO> CREATOR = new Parcelable.Creator<LikeBO>() {
        @Override
        public LikeBO createFromParcel(Parcel source) {
            return new LikeBO(source);
        }

        @Override
        public LikeBO[] newArray(int size) {
            return new LikeBO[size];
        }
    };
}
