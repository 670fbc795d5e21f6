/*
 * Holds one sponsored match between sides a and b and carries it through a Parcel. writeToParcel
 * writes the ten fields in declaration order: strings with writeString, the heat, gold and sponsor
 * counts with writeInt, and the end time with writeLong. The protected constructor, called by
 * CREATOR, reads them back in the same order with the same types. The rest of the class is plain
 * getters and setters with no checks.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sponsored match between two sides (a and b) with their heat, the gold put in, the number of
 * sponsors and when it ends.
 */
public class SponsorBean implements Parcelable {

    /**
     * writeString and readString carry null, so an absent id or uid stays null after a Parcel
     * round trip.
     */
    private String id;
    private String uid;
    private String title;
    private String aName;
    private int aHot;
    private String bName;
    private int bHot;
    private int glod;
    private int count;
    private long endTime;

    public SponsorBean() {
    }

    /**
     * Each read matches its write in type and position: strings with readString, the four counts
     * with readInt, and endTime with readLong. Changing one order or type shifts every later
     * field.
     */
    protected SponsorBean(Parcel in) {
        id = in.readString();
        uid = in.readString();
        title = in.readString();
        aName = in.readString();
        aHot = in.readInt();
        bName = in.readString();
        bHot = in.readInt();
        glod = in.readInt();
        count = in.readInt();
        endTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(title);
        dest.writeString(aName);
        dest.writeInt(aHot);
        dest.writeString(bName);
        dest.writeInt(bHot);
        dest.writeInt(glod);
        dest.writeInt(count);
        // endTime is the only long and the last value written, so the record ends with these eight
        // bytes.
        dest.writeLong(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SponsorBean> CREATOR = new Creator<SponsorBean>() {
        @Override
        public SponsorBean createFromParcel(Parcel in) {
            return new SponsorBean(in);
        }

        @Override
        public SponsorBean[] newArray(int size) {
            return new SponsorBean[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getaName() {
        return aName;
    }

    public void setaName(String aName) {
        this.aName = aName;
    }

    public int getaHot() {
        return aHot;
    }

    public void setaHot(int aHot) {
        this.aHot = aHot;
    }

    public String getbName() {
        return bName;
    }

    public void setbName(String bName) {
        this.bName = bName;
    }

    public int getbHot() {
        return bHot;
    }

    public void setbHot(int bHot) {
        this.bHot = bHot;
    }

    public int getGlod() {
        return glod;
    }

    public void setGlod(int glod) {
        this.glod = glod;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
