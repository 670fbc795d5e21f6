/*
 * Adds six int fields to the base; even isLive and isVerified are ints.
 */
package com.cmcm.user.footprint.presenter.bo;

public class StarFootprintBO extends BaseFootprintBO {
    public int level;// 等级
    public int score;// 分数
    public int rank;// 排名
    public int activeType;
    public int isLive;
    public int isVerified;
}
