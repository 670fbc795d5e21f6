/*
 * Result object of BodyDanceInfoMsg: whether the gid has been bought, and the list of dance music
 * entries.
 */
package com.cmcm.bodydance.msg.bean;

import java.util.List;

public class BodyDancePropsBean {

    private int isBuyGid; //0未购买 1已购买

    /**
     * This list stays null until setBeanList is called.
     */
    private List<DanceMusicBean> beanList;

    public int getIsBuyGid() {
        return isBuyGid;
    }

    public void setIsBuyGid(int isBuyGid) {
        this.isBuyGid = isBuyGid;
    }

    public List<DanceMusicBean> getBeanList() {
        return beanList;
    }

    public void setBeanList(List<DanceMusicBean> beanList) {
        this.beanList = beanList;
    }
}
