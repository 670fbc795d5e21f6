/*
 * Fetches one invite page from ContactsManager at the activity's current inviteOffset on a
 * background thread, then advances the offset by 20. It hands the page to InviteContactsResultTask
 * on the main thread, and the offset moves before that merge runs.
 */
package com.cmcm.syncfriends;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.recommend.model.ContactsManager;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;

import java.util.ArrayList;

final class InviteContactsRunnable implements Runnable {
    final AsyncActionCallback callback;
    final ContactsFriendsActivity activity;
    final boolean isFirstInvoke;

    InviteContactsRunnable(ContactsFriendsActivity contactsFriendsActivity, boolean isFirstInvoke, AsyncActionCallback asyncActionCallback) {
        this.activity = contactsFriendsActivity;
        this.isFirstInvoke = isFirstInvoke;
        this.callback = asyncActionCallback;
    }

    public final void run() {
        ArrayList<RecContactBO> recContacts = ContactsManager.getInstance().getRecContacts(this.activity.inviteOffset);
        ContactsFriendsActivity contactsFriendsActivity = this.activity;
        // Example: successive fetches use offsets 0, 20, 40.
        this.activity.inviteOffset = contactsFriendsActivity.inviteOffset + 20;
        MainThreadHandler.post(new InviteContactsResultTask(this, recContacts));
    }
}
