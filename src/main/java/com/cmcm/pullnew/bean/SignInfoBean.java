/*
 * Holds one day's sign-in entry: an id and a list of SignInfoMoneyBean amounts. The setter stores
 * the given list itself and the getter returns it, so both sides share one list; both fields start
 * null.
 */
package com.cmcm.pullnew.bean;

import java.util.ArrayList;

/**
 * 每日签到数据
 */

public class SignInfoBean {
    private String id;
    private ArrayList<SignInfoMoneyBean> mSignInfoMoneyBeanList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<SignInfoMoneyBean> getmSignInfoMoneyBeanList() {
        return mSignInfoMoneyBeanList;
    }

    public void setmSignInfoMoneyBeanList(ArrayList<SignInfoMoneyBean> signInfoMoneyBeanList) {
        mSignInfoMoneyBeanList = signInfoMoneyBeanList;
    }
}
