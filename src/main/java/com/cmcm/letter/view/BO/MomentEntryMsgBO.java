package com.cmcm.letter.view.BO;

import java.util.ArrayList;

/**
 * The message-centre entry of the moments notices: the counts of new followers, comments, likes and
 * friends, the server's totals and unread counts per kind, and the names of the latest users.
 */
public class MomentEntryMsgBO extends MsgBO {
    public long followersCount;
    public long commentsCount;
    public long likesCount;
    public long friendsCount;

    public long totalComment;
    public long totalLike;
    public long totalGift;

    public long unreadComment;
    public long unreadLike;
    public long unreadGift;
    public long unreadMajority;
    public long unreadAtUser;

    public long unreadCommentCount;
    public long unreadLikeCount;
    public long unreadGiftCount;

    public ArrayList<String> userNames = new ArrayList<String>();

    public String entryInfo;
    public String entryDetail;
    public int entryState;
    public String entryExtra;
    public int entryFlag;
}
