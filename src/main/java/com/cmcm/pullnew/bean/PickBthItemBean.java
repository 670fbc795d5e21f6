/*
 * Groups an item's id, threshold and status with its PickMoneyBean amounts; the constructor keeps
 * the caller's list object itself, so later changes to it show through.
 */
package com.cmcm.pullnew.bean;

import java.util.ArrayList;

public class PickBthItemBean {
    public String id;
    public String threshold;
    public String status;
    public ArrayList<PickMoneyBean> mPickMoneyList;

    public PickBthItemBean(String id, String threshold, String status, ArrayList<PickMoneyBean> pickMoneyList) {
        this.id = id;
        this.threshold = threshold;
        this.status = status;
        mPickMoneyList = pickMoneyList;
    }
}
