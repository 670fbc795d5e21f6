package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend;

/** The user's own invite code and the contact channels shown beside it. */
public class InviteCodeGetBean {
    public String qq;
    public String wechat;
    public String telegram;
    public String inviteCode;
    public String fina;

    public InviteCodeGetBean(String qq, String wechat, String telegram, String inviteCode, String fina) {
        this.qq = qq;
        this.wechat = wechat;
        this.telegram = telegram;
        this.inviteCode = inviteCode;
        this.fina = fina;
    }
}
