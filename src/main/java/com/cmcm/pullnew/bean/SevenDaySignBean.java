/*
 * Holds sign-in data: a list of SignInfoBean days plus a done flag and an index, both kept as
 * strings. The getters return the stored objects themselves, so callers share the list with this
 * bean, and every field is null until set.
 */
package com.cmcm.pullnew.bean;

import java.util.ArrayList;

/**
 * 七日签到数据
 */

public class SevenDaySignBean {
    //签到列表
    private ArrayList<SignInfoBean> mSignListBean;
    private String signHasDone;
    private String signIndex;

    public String getSignHasDone() {
        return signHasDone;
    }

    public void setSignHasDone(String signHasDone) {
        this.signHasDone = signHasDone;
    }

    public ArrayList<SignInfoBean> getSignListBean() {
        return mSignListBean;
    }

    public void setSignListBean(ArrayList<SignInfoBean> signListBean) {
        mSignListBean = signListBean;
    }

    public String getSignIndex() {
        return signIndex;
    }

    public void setSignIndex(String signIndex) {
        this.signIndex = signIndex;
    }
}
