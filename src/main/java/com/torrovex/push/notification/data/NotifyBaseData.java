/*
 * Notification payload base that writes its shared fields (type, id, priority, timestamp, title,
 * subtitle) into an Android Parcel and reads them back. Subclasses add their own fields after this
 * fixed block.
 */
package com.torrovex.push.notification.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.push.notification.NotificationHelper;

public abstract class NotifyBaseData implements Parcelable {
    public static final class Priority {}

    public static final class Type {}

    private byte mType;
    private int mNotifyID;
    private byte mPriority;
    private long mTimeMillis;
    private String mTitle;
    private String mSubTitle;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format and must match readFromParcel exactly, or every
        // later field, including subclass fields, is read shifted.
        dest.writeByte(this.mType);
        dest.writeInt(this.mNotifyID);
        dest.writeByte(this.mPriority);
        dest.writeLong(this.mTimeMillis);
        // Title and subtitle go through NotificationHelper.orEmpty on both write and read.
        dest.writeString(NotificationHelper.orEmpty(this.mTitle));
        dest.writeString(NotificationHelper.orEmpty(this.mSubTitle));
	}

	/**
	 * Subclasses must call this before reading their own fields.
	 */
	protected void readFromParcel(Parcel dest) {
        this.mType = dest.readByte();
        this.mNotifyID = dest.readInt();
        this.mPriority = dest.readByte();
        this.mTimeMillis = dest.readLong();
        this.mTitle = NotificationHelper.orEmpty(dest.readString());
        this.mSubTitle = NotificationHelper.orEmpty(dest.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

    public NotifyBaseData() {
        // Type starts at 1; id, priority and time start at 0, and titles at null, until set.
        mType = (byte) 1;
    }
}
