/*
 * Holds one income record and carries it between Android components as a Parcel. writeToParcel
 * writes title, cheezNum and time, and the protected constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** One income record: what it was for, the cheez earned (as shown) and when. */
public class IncomeBean implements Parcelable {

    private String title;
    private String cheezNum;
    private long time;

    public IncomeBean() {
    }

    /**
     * A field added here must be added to writeToParcel at the same position, or every field after
     * it is read from the wrong bytes.
     */
    protected IncomeBean(Parcel in) {
        title = in.readString();
        // The amount is text here, so it goes through readString and writeString, while
        // SpendingBean keeps its amount as a long.
        cheezNum = in.readString();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(cheezNum);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IncomeBean> CREATOR = new Creator<IncomeBean>() {
        @Override
        public IncomeBean createFromParcel(Parcel in) {
            return new IncomeBean(in);
        }

        @Override
        public IncomeBean[] newArray(int size) {
            return new IncomeBean[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCheezNum() {
        return cheezNum;
    }

    public void setCheezNum(String cheezNum) {
        this.cheezNum = cheezNum;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
