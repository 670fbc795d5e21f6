/*
 * Holds one spending record and carries it through a Parcel. writeToParcel writes title, the cheez
 * count and time, and the protected constructor, called by CREATOR, reads them back in that order.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** One spending record: what it was for, how many cheez and when. */
public class SpendingBean implements Parcelable {

    private String title;
    private long cheezNum;
    private long time;

    public SpendingBean() {
    }

    protected SpendingBean(Parcel in) {
        title = in.readString();
        // Unlike IncomeBean's text amount, the count is a number, so this must stay readLong to
        // match the writeLong in writeToParcel; any other read call shifts the time read after it.
        cheezNum = in.readLong();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(cheezNum);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Creator<SpendingBean> CREATOR = new Creator<SpendingBean>() {
        @Override
        public SpendingBean createFromParcel(Parcel in) {
            return new SpendingBean(in);
        }

        @Override
        public SpendingBean[] newArray(int size) {
            return new SpendingBean[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCheezNum() {
        return cheezNum;
    }

    public void setCheezNum(long cheezNum) {
        this.cheezNum = cheezNum;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
