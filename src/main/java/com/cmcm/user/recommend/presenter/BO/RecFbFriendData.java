package com.cmcm.user.recommend.presenter.BO;

import java.util.List;

/**
 * One page of Facebook friends who use the app; more is "1" when another page follows.
 */
public class RecFbFriendData {
    public List<RecFbFriendBO> friends;
    public String more;
    public String page;
}
