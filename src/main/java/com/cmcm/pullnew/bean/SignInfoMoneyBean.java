package com.cmcm.pullnew.bean;

/**
 * One prize of a sign-in day: the amount, its unit code ("2" COS, "3" ETH) and the unit's text.
 */
public class SignInfoMoneyBean {
    private String money;
    private String moneyUnit;
    private String moneyUnitText;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getMoneyUnit() {
        return moneyUnit;
    }

    public void setMoneyUnit(String moneyUnit) {
        this.moneyUnit = moneyUnit;
    }

    public String getMoneyUnitText() {
        return moneyUnitText;
    }

    public void setMoneyUnitText(String moneyUnitText) {
        this.moneyUnitText = moneyUnitText;
    }
}
