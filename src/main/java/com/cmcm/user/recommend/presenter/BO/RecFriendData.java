package com.cmcm.user.recommend.presenter.BO;

import java.util.List;

/**
 * One page of recommended friends: the users, whether more pages follow ("1"), and the counts of
 * contacts and Facebook friends shown beside the entries.
 */
public class RecFriendData {
    public List<RecFriendBO> friends;
    public String hasMore;
    public String cursor;
    public String page;
    public String total;
    public String contactsCount;
    public String facebookCount;
}
