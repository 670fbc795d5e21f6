/*
 * Carries one recommended friend entry with an fbName as public fields and makes it Parcelable.
 * writeToParcel writes five strings and then one int. CREATOR reads them back by position, in that
 * order, into a new instance.
 */
package com.cmcm.user.recommend.presenter.BO;

import android.os.Parcel;
import android.os.Parcelable;

public class RecFbFriendBO implements Parcelable {
    public String uid = "";
    public String avatarUrl = "";
    public String name;
    public String fbName;
    public String level;
    public boolean isFollowed;
    public int verifyInfo;

    public RecFbFriendBO() {
        this.name = "";
        this.fbName = "";
        this.level = "";
    }

    public void writeToParcel(Parcel pl, int flags) {
        pl.writeString(this.uid);
        pl.writeString(this.avatarUrl);
        pl.writeString(this.name);
        pl.writeString(this.fbName);
        pl.writeString(this.level);
        pl.writeInt(this.verifyInfo);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<RecFbFriendBO> CREATOR = new Creator() {
        // Starts from the no-arg constructor, and the parcel then overwrites each of these fields.
        // A string that was written as null comes back as null rather than the empty default.
        public final Object createFromParcel(Parcel p) {
            RecFbFriendBO rec = new RecFbFriendBO();
            rec.uid = p.readString();
            rec.avatarUrl = p.readString();
            rec.name = p.readString();
            rec.fbName = p.readString();
            rec.level = p.readString();
            rec.verifyInfo = p.readInt();
            return rec;
        }

        public final RecFbFriendBO[] newArray(int size) {
            return new RecFbFriendBO[size];
        }
    };
}
