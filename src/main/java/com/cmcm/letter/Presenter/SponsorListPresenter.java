/*
 * List presenter that differs from BaseListPresenter only in its request: a SponsorListMessage for
 * the logged-in uid, the given cmd and the callback.
 */
package com.cmcm.letter.Presenter;

import com.cmcm.letter.message.SponsorListMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

public class SponsorListPresenter extends BaseListPresenter {

    public SponsorListPresenter(IListDisplay view) {
        super(view);
    }

    @Override
    public SessionManager.BaseSessionHttpMsg2 buildMessage(Map params,
            int cmd, AsyncActionCallback callback) {
        // The params map is ignored here; the request is built only from the uid, cmd and
        // callback.
        return new SponsorListMessage(AccountManager.getInstance().getUid(),
                cmd, callback);
    }


}
