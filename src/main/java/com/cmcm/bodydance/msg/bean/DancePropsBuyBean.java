/*
 * Holds balance, allsec, lastsec, coc and status values; parse reads the first four from a JSON
 * object.
 */
package com.cmcm.bodydance.msg.bean;

import org.json.JSONObject;

public class DancePropsBuyBean {

    private Double balance;
    private Long allsec;
    private Long lastsec;
    private Integer coc;
    private Integer status;

    /**
     * Writes into the bean passed as layoutBean, not into this one, and does not read status.
     * Missing keys give 0, and a missing balance gives NaN from optDouble.
     */
    public void parse(JSONObject jsonObject, DancePropsBuyBean layoutBean) {
        layoutBean.setAllsec(jsonObject.optLong("allsec"));
        layoutBean.setCoc(jsonObject.optInt("coc"));
        layoutBean.setLastsec(jsonObject.optLong("lastsec"));
        layoutBean.setBalance(jsonObject.optDouble("balance"));
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getCoc() {
        return coc;
    }

    public void setCoc(Integer coc) {
        this.coc = coc;
    }

    public Long getLastsec() {
        return lastsec;
    }

    public void setLastsec(Long lastsec) {
        this.lastsec = lastsec;
    }

    public Long getAllsec() {
        return allsec;
    }

    public void setAllsec(Long allsec) {
        this.allsec = allsec;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }
}
