/*
 * Gives BaseListPresenter one SpendingListMessage per page, built for the uid AccountManager holds
 * when that page is asked for.
 */
package com.cmcm.view.presenter;

import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.message.SpendingListMessage;

import java.util.Map;

/**
 * Pages of the logged-in user's spending records, one request per page.
 */
public class SpendingPresenter extends BaseListPresenter {

    public SpendingPresenter(IListDisplay display) {
        super(display);
    }

    @Override
    protected SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> headers, int page,
                                                              AsyncActionCallback callback) {
        // The headers argument is not passed on; the uid is read again for every page.
        return new SpendingListMessage(AccountManager.getInstance().getUid(), page, callback);
    }
}
