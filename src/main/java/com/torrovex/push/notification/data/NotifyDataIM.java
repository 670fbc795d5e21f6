/*
 * IM-style notification payload that extends the base with a remote view id, an avatar URL and a
 * gender. It parcels these three fields after the base block and restores them in the same order.
 */
package com.torrovex.push.notification.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.push.notification.NotificationHelper;

import java.text.SimpleDateFormat;

public final class NotifyDataIM extends NotifyBaseData{
	    
    private int mRemoteViewID;
    private String mAvatorURL;
    private String mGender;
    private SimpleDateFormat mTimeFormat;

    /**
     * Parcel has no constructor path here: an empty instance is built and then filled through
     * readFromParcel, which runs the base read first.
     */
    public static final Parcelable.Creator<NotifyDataIM> CREATOR = new Parcelable.Creator() {
        @Override
        public NotifyDataIM createFromParcel(Parcel src) {
            // The no-argument constructor sets the base type to 1 before the parcel overwrites it
            // with the stored value.
            NotifyDataIM data = new NotifyDataIM();
            data.readFromParcel(src);
            return data;
        }

        @Override
        public Object[] newArray(int size) {
            return new NotifyDataIM[size];
        }
    };

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// The base block goes first so that readFromParcel can peel it off before reaching the int
		// and the two strings appended here.
		super.writeToParcel(dest, flags);
        dest.writeInt(this.mRemoteViewID);
        dest.writeString(NotificationHelper.orEmpty(this.mAvatorURL));
        dest.writeString(NotificationHelper.orEmpty(this.mGender));
	}
	
	@Override
	protected final void readFromParcel(Parcel dest) {
		super.readFromParcel(dest);
        // Must read in write order: int view id, then avatar URL, then gender.
        this.mRemoteViewID = dest.readInt();
        this.mAvatorURL = NotificationHelper.orEmpty(dest.readString());
        this.mGender = NotificationHelper.orEmpty(dest.readString());
	}
}
