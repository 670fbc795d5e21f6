package com.cmcm.homepage.presenter.bo.follow;

import com.cmcm.user.account.AccountActionUtil;

import java.util.ArrayList;

/**
 * Data of a follow-page card that recommends accounts to follow.
 */
public class FolPageFolBO {
    public ArrayList<AccountActionUtil.AnchorFriend> friends = new ArrayList<>();
}
