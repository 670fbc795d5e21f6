/*
 * Holds one recommended contact entry as public fields and lets Android pass it between components
 * inside a Parcel. writeToParcel flattens eight strings and then two ints. CREATOR rebuilds a
 * fresh instance by reading them back in that same order, so both lists must change together.
 */
package com.cmcm.user.recommend.presenter.BO;

import android.os.Parcel;
import android.os.Parcelable;

public class RecContactBO implements Parcelable {
    public String uid = "";
    public String avatarUrl = "";
    public String contactName;
    public String nickName = "";
    public String level = "";
    public String countryCode = "";
    public String phone = "";
    public String hint = "";
    public boolean isFollowed;
    public int verifyInfo;
    public int viewType;

    /**
     * Only contactName is set here; the other string fields already start empty from their
     * initializers, so a new instance has no null strings.
     */
    public RecContactBO() {
        this.contactName = "";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel pl, int flags) {
        pl.writeString(this.uid);
        pl.writeString(this.avatarUrl);
        pl.writeString(this.contactName);
        pl.writeString(this.nickName);
        pl.writeString(this.level);
        pl.writeString(this.countryCode);
        pl.writeString(this.phone);
        pl.writeString(this.hint);
        // The two ints follow all of the strings. Parcel reads are positional, so a field inserted
        // anywhere here needs its matching read at the same spot in createFromParcel.
        pl.writeInt(this.verifyInfo);
        pl.writeInt(this.viewType);
    }

    public static final Creator<RecContactBO> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel p) {
            RecContactBO rec = new RecContactBO();
            rec.uid = p.readString();
            rec.avatarUrl = p.readString();
            rec.contactName = p.readString();
            rec.nickName = p.readString();
            rec.level = p.readString();
            rec.countryCode = p.readString();
            rec.phone = p.readString();
            rec.hint = p.readString();
            rec.verifyInfo = p.readInt();
            rec.viewType = p.readInt();
            return rec;
        }

        public final RecContactBO[] newArray(int size) {
            return new RecContactBO[size];
        }
    };
}
