package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend;

import java.util.ArrayList;

/** The double-prize task: whether it is on ("1"), its rates, the friends invited and days left. */
public class TaskDoublePrize {
    public String isDouble;
    public String rewordRate;
    public String progressRate;
    public String total;
    public String nickName;
    public int dayLeft;
    public ArrayList<InviteFriendInfoBean> inviteFriendList;

    public TaskDoublePrize(String isDouble, String rewordRate, String progressRate, String total, String nickName,
                           int dayLeft, ArrayList<InviteFriendInfoBean> inviteFriendList) {
        this.isDouble = isDouble;
        this.rewordRate = rewordRate;
        this.progressRate = progressRate;
        this.total = total;
        this.nickName = nickName;
        this.dayLeft = dayLeft;
        this.inviteFriendList = inviteFriendList;
    }
}
