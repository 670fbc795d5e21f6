/*
 * Carries a section title and its AnchorFriend users across a Parcel. writeToParcel writes the
 * title, then the list, and the Parcel constructor reads them back in that same order, so the two
 * must change together.
 */
package com.cmcm.user.guide;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.user.account.AccountActionUtil;

import java.util.ArrayList;
import java.util.List;

public class NewUserFollowBo implements Parcelable {
    public String title = "";
    public List<AccountActionUtil.AnchorFriend> mUserList = new ArrayList<>();

    public NewUserFollowBo(){

    }

    protected NewUserFollowBo(Parcel in) {
        title = in.readString();
        mUserList = in.createTypedArrayList(AccountActionUtil.AnchorFriend.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(mUserList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewUserFollowBo> CREATOR = new Creator<NewUserFollowBo>() {
        @Override
        public NewUserFollowBo createFromParcel(Parcel in) {
            return new NewUserFollowBo(in);
        }

        @Override
        public NewUserFollowBo[] newArray(int size) {
            return new NewUserFollowBo[size];
        }
    };
}
