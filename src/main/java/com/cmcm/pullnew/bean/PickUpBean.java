/*
 * Holds one pick-up button's data as text: id, threshold, amount, status, unit and display unit.
 * The constructor copies the six arguments with no checks, so null arguments stay null.
 */
package com.cmcm.pullnew.bean;

/**
 * 领取按钮详情
 */

public class PickUpBean {
    //id
    public String id;
    //阈值
    public String threshold;
    //金额
    public String money;
    //当前状态
    public String status;
    //金额单位
    public String money_unit;
    //展示单位
    public String money_unit_text;

	public PickUpBean(String id, String threshold, String money, String status, String money_unit, String money_unit_text) {
		this.id = id;
		this.threshold = threshold;
		this.money = money;
		this.status = status;
		this.money_unit = money_unit;
		this.money_unit_text = money_unit_text;
	}
}
