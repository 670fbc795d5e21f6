/*
 * Describes a two-option entry (A and B), each option with a name, a heat count and a gold cost,
 * plus which option the user picked. It can be sent through a Parcel. The Parcel constructor and
 * writeToParcel use the same field order, with bGold before aGold. getReward picks the gold of the
 * chosen option by comparing select with the SELECT_ constants.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ParticipateBean implements Parcelable {

    /**
     * The only values getReward compares select against. Only SELECT_A is checked explicitly.
     */
    public static final String SELECT_A = "a";
    public static final String SELECT_B = "b";

    private String uid;
    /**
     * 标题
     */
    private String title;
    /**
     * 选项A的名字
     */
    private String aName;
    /**
     * 选项A的热度
     */
    private int aHot;
    /**
     * 选项B的名字
     */
    private String bName;
    /**
     * 选项B的热度
     */
    private int bHot;

    private long endTime;

    /**
     * 选项A所需金币
     */
    private int aGold;
    /**
     * 选项B所需金币
     */
    private int bGold;
    private String id;
    /**
     * By which the user selected the option.
     * "a" means the user selected option a, whereas "b" means the user selected option b
     */
    private String select;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ParticipateBean() {

    }

    /**
     * The read order must match writeToParcel field for field, starting with id. Both sides put
     * bGold before aGold, so swapping only one side would exchange the two costs.
     */
    protected ParticipateBean(Parcel in) {
        id = in.readString();
        uid = in.readString();
        title = in.readString();
        aName = in.readString();
        aHot = in.readInt();
        bName = in.readString();
        bHot = in.readInt();
        endTime = in.readLong();
        bGold = in.readInt();
        aGold = in.readInt();
        select = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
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

    /**
     * @return the gold of the selected option
     */
    public int getReward() {
        // Only an exact "a" returns aGold. Any other select value, including "b", null or an
        // unexpected string, returns bGold. For example, select null with aGold 10 and bGold 20
        // gives 20.
        if (SELECT_A.equals(select)) {
            return aGold;
        }

        return bGold;
    }

    public void setaGold(int aGold) {
        this.aGold = aGold;
    }

    public void setbGold(int bGold) {
        this.bGold = bGold;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getSelect() {
        return select;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    /**
     * The order here must mirror the Parcel constructor, including bGold written before aGold.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(title);
        dest.writeString(aName);
        dest.writeInt(aHot);
        dest.writeString(bName);
        dest.writeInt(bHot);
        dest.writeLong(endTime);
        dest.writeInt(bGold);
        dest.writeInt(aGold);
        dest.writeString(select);
    }

    /**
     * Android uses this creator to rebuild ParticipateBean instances and arrays from a Parcel.
     */
    public static final Creator<ParticipateBean> CREATOR = new Creator<ParticipateBean>() {
        @Override
        public ParticipateBean createFromParcel(Parcel in) {
            return new ParticipateBean(in);
        }

        @Override
        public ParticipateBean[] newArray(int size) {
            return new ParticipateBean[size];
        }
    };
}
