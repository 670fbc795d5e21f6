/*
 * Adds four int fields to the base footprint fields, each starting at zero.
 */
package com.cmcm.user.footprint.presenter.bo;

public class SelfFootprintBO extends BaseFootprintBO {
    public int level;// 等级
    public int score;// 分数
    public int sex;
    public int relation;
}
