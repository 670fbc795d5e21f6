/*
 * Groups a balance with a list of DancePropsBean items, and implements Parcelable with a Creator
 * that builds instances through the protected Parcel constructor.
 */
package com.cmcm.bodydance.msg.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DanceoffPropsBean implements Parcelable {

    /**
     * Boxed, so it stays null until setBalance runs.
     */
    private Double balance;
    /**
     * setPropsBeanList stores the given list reference and the getter returns it, so the caller
     * and this bean share one list.
     */
    private List<DancePropsBean> propsBeanList;

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public List<DancePropsBean> getPropsBeanList() {
        return propsBeanList;
    }

    public void setPropsBeanList(List<DancePropsBean> propsBeanList) {
        this.propsBeanList = propsBeanList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DanceoffPropsBean() {

    }

    protected DanceoffPropsBean(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<DanceoffPropsBean> CREATOR = new Creator<DanceoffPropsBean>() {
        @Override
        public DanceoffPropsBean createFromParcel(Parcel source) {
            return new DanceoffPropsBean(source);
        }

        @Override
        public DanceoffPropsBean[] newArray(int size) {
            return new DanceoffPropsBean[size];
        }
    };
}
