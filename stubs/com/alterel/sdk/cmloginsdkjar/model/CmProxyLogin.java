// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): the answer of a login: session id, single
// sign-on token and captcha.
package com.alterel.sdk.cmloginsdkjar.model;

public class CmProxyLogin extends CmObject {
    private final String sid;
    private final String ssoToken;
    private final String captcha;

    public CmProxyLogin(String sid, String ssoToken, String captcha) {
        this.sid = sid;
        this.ssoToken = ssoToken;
        this.captcha = captcha;
    }

    public String getSid() {
        return sid;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public String getCaptcha() {
        return captcha;
    }
}
