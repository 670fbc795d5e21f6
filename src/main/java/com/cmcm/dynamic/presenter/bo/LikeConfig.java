/*
 * Holds a like count and a list of liked-by users, and flattens both into a Parcel.
 */
package com.cmcm.dynamic.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞信息,点赞数和list
 */

public class LikeConfig implements Parcelable {
    public long count;
    public List<LikeBO> likeBOs = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // count is written on its own, apart from the list, so it is stored independently of how
        // many entries likeBOs holds.
        dest.writeLong(count);
        dest.writeTypedList(likeBOs);
    }

    protected LikeConfig(Parcel in) {
        count = in.readLong();
        // Rebuilds the list through LikeBO.CREATOR to match writeTypedList above; this replaces
        // the default empty list.
        likeBOs = in.createTypedArrayList(LikeBO.CREATOR);
    }

    public LikeConfig() {
    }

    public static final Parcelable.Creator<LikeConfig> CREATOR = new Parcelable.Creator<LikeConfig>() {
        @Override
        public LikeConfig createFromParcel(Parcel source) {
            return new LikeConfig(source);
        }

        @Override
        public LikeConfig[] newArray(int size) {
            return new LikeConfig[size];
        }
    };
}
