/*
 * Connects the blocked-user list to the shared list presenter by building a BlockListMsg for each
 * page request, with the requested index and callback.
 */
package com.cmcm.blocklist.msg;

import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

public class BlockListPresenter extends BaseListPresenter {

    public BlockListPresenter(IListDisplay display) {
        super(display);
    }

    @Override
    public SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> paramMap, int index, AsyncActionCallback callback) {
        // The uid is read from AccountManager at the moment each page is requested, so the list
        // always belongs to the account signed in at that time.
        return new BlockListMsg(AccountManager.getInstance().getUid(), index, callback);
    }
}
