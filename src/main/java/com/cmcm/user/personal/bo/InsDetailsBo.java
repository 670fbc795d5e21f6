/*
 * Holds one post's details and carries them between Android components as a Parcelable. The Parcel
 * constructor reads the fields in the same order that writeToParcel writes them. Equality compares
 * only the image URL.
 */
package com.cmcm.user.personal.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.user.account.AccountActionUtil;

import java.util.List;

public class InsDetailsBo implements Parcelable {
    public String id;
    public boolean isLike;
    public String imgUrl;
    public int numberOfLiker;
    public long postTime;
    public List<AccountActionUtil.AnchorFriend> anchorFriends;

    public InsDetailsBo() {
    }

    /**
     * The reads must mirror writeToParcel field for field: id, like flag, image URL, liker count,
     * post time, then the friend list. Reordering either side misreads every later field.
     */
    protected InsDetailsBo(Parcel in) {
        id = in.readString();
        isLike = in.readByte() != 0;
        imgUrl = in.readString();
        numberOfLiker = in.readInt();
        postTime = in.readLong();
        anchorFriends = in.createTypedArrayList(AccountActionUtil.AnchorFriend.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The flag travels as a single byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeString(imgUrl);
        dest.writeInt(numberOfLiker);
        dest.writeLong(postTime);
        dest.writeTypedList(anchorFriends);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Entries with the same imgUrl are equal even when their id or like state differ, and two
        // null URLs also match.
        if (obj instanceof InsDetailsBo) {
            return TextUtils.equals(((InsDetailsBo) obj).imgUrl, imgUrl);
        }
        return false;
    }

    public static final Creator<InsDetailsBo> CREATOR = new Creator<InsDetailsBo>() {
        @Override
        public InsDetailsBo createFromParcel(Parcel in) {
            return new InsDetailsBo(in);
        }

        @Override
        public InsDetailsBo[] newArray(int size) {
            return new InsDetailsBo[size];
        }
    };
}
