package com.cmcm.user.recommend.presenter.BO;

import com.cmcm.user.account.AccountInfo;

import java.util.List;

/**
 * The follow bubble: type 0 when followed users are live, 1 for new videos; how many; up to three
 * of their avatars.
 */
public class FollowBubbleBo {
    public int type;
    public int total;
    public List<AccountInfo> users;
}
