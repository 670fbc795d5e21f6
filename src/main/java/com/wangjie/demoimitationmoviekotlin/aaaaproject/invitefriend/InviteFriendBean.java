package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend;

import java.util.ArrayList;

/** One page of the invite-friends answer: the task state and a page of invited friends. */
public class InviteFriendBean {
    public String isDouble;
    public String fina;
    public String rewordRate;
    public String progressRate;
    public String inviteCode;
    /** "0" when there is no next page. */
    public String hasNext;
    public String total;
    public int dayTotal;
    public int dayLeft;
    public String dividendShareUrl;
    public ArrayList<InviteFriendInfoBean> inviteFriendList;
    public String page;
    public String pageSize;

    public InviteFriendBean(String isDouble, String fina, String rewordRate, String progressRate, String inviteCode,
                            String hasNext, String total, int dayTotal, int dayLeft, String dividendShareUrl,
                            ArrayList<InviteFriendInfoBean> inviteFriendList, String page, String pageSize) {
        this.isDouble = isDouble;
        this.fina = fina;
        this.rewordRate = rewordRate;
        this.progressRate = progressRate;
        this.inviteCode = inviteCode;
        this.hasNext = hasNext;
        this.total = total;
        this.dayTotal = dayTotal;
        this.dayLeft = dayLeft;
        this.dividendShareUrl = dividendShareUrl;
        this.inviteFriendList = inviteFriendList;
        this.page = page;
        this.pageSize = pageSize;
    }
}
