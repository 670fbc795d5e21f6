/*
 * Declares the two payment types and a protected constructor that passes zero and three nulls to
 * the base manager.
 */
package com.torrovex;

import com.torrovex.money.BasePayMgr;

public class PayMgr extends BasePayMgr {
    private static final String className = PayMgr.class.getCanonicalName();

    public enum PayType {

        ALI_PAY,
        WECHAT_PAY,
    }

    protected PayMgr() {
        super(0, null, null, null);
    }
}
