/*
 * Carries one recommended user entry as public fields so it can travel inside a Parcel.
 * writeToParcel writes four strings and then three ints, and CREATOR reads the same sequence back
 * into a new instance. The write order and the read order must stay aligned.
 */
package com.cmcm.user.recommend.presenter.BO;

import android.os.Parcel;
import android.os.Parcelable;

public class RecFriendBO implements Parcelable {
    public String uid = "";
    public String source = "";
    public String avatarUrl = "";
    public String name = "";
    public String level = "";
    public boolean isFollowed = false;
    public int verifyInfo;
    public int viewType;
    public int contactNum;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel pl, int flags) {
        pl.writeString(this.uid);
        pl.writeString(this.avatarUrl);
        pl.writeString(this.name);
        pl.writeString(this.level);
        pl.writeInt(this.verifyInfo);
        pl.writeInt(this.viewType);
        // contactNum is written last and read last, so any new field added after it must be
        // appended at the end of both methods.
        pl.writeInt(this.contactNum);
    }

    public static final Creator<RecFriendBO> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel p) {
            RecFriendBO rec = new RecFriendBO();
            rec.uid = p.readString();
            rec.avatarUrl = p.readString();
            rec.name = p.readString();
            rec.level = p.readString();
            rec.verifyInfo = p.readInt();
            rec.viewType = p.readInt();
            rec.contactNum = p.readInt();
            return rec;
        }

        public final RecFriendBO[] newArray(int size) {
            return new RecFriendBO[size];
        }
    };
}
