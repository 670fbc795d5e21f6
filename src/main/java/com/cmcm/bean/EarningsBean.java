/*
 * Carries three cheez totals (usable, today and overall) as longs and passes them between Android
 * components as a Parcelable. The String getters return display text produced by
 * UserUtils.formatDouble, while getUsableCheezCount gives the raw usable count for arithmetic or
 * comparisons.
 */
package com.cmcm.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.util.UserUtils;

public class EarningsBean implements Parcelable {

    private long usableCheez;
    private long todayCheez;
    private long totalCheez;

    public EarningsBean() {
    }

    /**
     * Reads the longs in the same order writeToParcel writes them; adding a field means changing
     * both in step.
     */
    protected EarningsBean(Parcel in) {
        this.usableCheez = in.readLong();
        this.todayCheez = in.readLong();
        this.totalCheez = in.readLong();
    }

    /**
     * Raw value, unlike getUsableCheez, which returns formatted text.
     */
    public long getUsableCheezCount() {
        return usableCheez;
    }

    public String getUsableCheez() {
        return UserUtils.formatDouble(usableCheez);
    }

    public void setUsableCheez(long usableCheez) {
        this.usableCheez = usableCheez;
    }

    public String getTodayCheez() {
        return UserUtils.formatDouble(todayCheez);
    }

    public void setTodayCheez(long todayCheez) {
        this.todayCheez = todayCheez;
    }

    public String getTotalCheez() {
        return UserUtils.formatDouble(totalCheez);
    }

    public void setTotalCheez(long totalCheez) {
        this.totalCheez = totalCheez;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.usableCheez);
        dest.writeLong(this.todayCheez);
        dest.writeLong(this.totalCheez);
    }

    public static final Parcelable.Creator<EarningsBean> CREATOR = new Parcelable.Creator<EarningsBean>() {
        @Override
        public EarningsBean createFromParcel(Parcel source) {
            return new EarningsBean(source);
        }

        @Override
        public EarningsBean[] newArray(int size) {
            return new EarningsBean[size];
        }
    };
}
