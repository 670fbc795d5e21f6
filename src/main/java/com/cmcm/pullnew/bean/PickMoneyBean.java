/*
 * Plain holder for one amount, its unit and display unit, all text.
 */
package com.cmcm.pullnew.bean;

public class PickMoneyBean {
    public String money;
    public String money_unit;
    public String money_unit_text;
}
