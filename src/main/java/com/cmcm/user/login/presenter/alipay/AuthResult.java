/*
 * Holds three strings of an auth outcome and prints them as resultStatus, memo and result.
 */
package com.cmcm.user.login.presenter.alipay;

public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
