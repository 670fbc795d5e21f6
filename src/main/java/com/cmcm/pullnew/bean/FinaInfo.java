/*
 * Holds one amount with its unit, display unit and logo address, and picks a local drawable for
 * the logo. The choice keys on money_unit_text, not money_unit, by exact case-sensitive match:
 * "ETH" gives eth_icon, while "eth" or null gives 0.
 */
package com.cmcm.pullnew.bean;

import com.cmcm.shorts.R;

/**
 * 金额详情
 */

public class FinaInfo {

	public static final String MONEY_COS = "COS";
	public static final String MONEY_ETH = "ETH";
	public static final String MONEY_BTC = "BTC";
    //金额值
    public String money;
    //金额单位
    public String money_unit;
    //金额展示单位
    public String money_unit_text;
    public String logo;
    public int logoId;

	public FinaInfo(String money, String money_unit, String money_unit_text, String logo) {
		this.money = money;
		this.money_unit = money_unit;
		this.money_unit_text = money_unit_text;
		this.logo = logo;
		if (MONEY_COS.equals(money_unit_text)) {
			this.logoId = R.drawable.cos_icon;
		} else if (MONEY_ETH.equals(money_unit_text)) {
			this.logoId = R.drawable.eth_icon;
		} else if (MONEY_BTC.equals(money_unit_text)) {
			this.logoId = R.drawable.btc_img;
		} else {
			this.logoId = 0;
		}
	}
}
