/*
 * Merges one page of invite contacts into the activity's list on the main thread and marks the
 * invite load as finished. For the first page it inserts a header row and removes it again if
 * nothing from the page is added. Rows whose key is in mContactKeys are skipped, and new ones get
 * viewType 2. An empty later page appends a single end marker (viewType 3) and shows the empty
 * layout when the list has no rows; the request's callback is called with 1 only for the first
 * page.
 */
package com.cmcm.syncfriends;

import com.cmcm.shorts.R;
import com.cmcm.user.recommend.model.ContactsManager;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;

import java.util.Iterator;
import java.util.List;

final class InviteContactsResultTask implements Runnable {
    final List list;
    final InviteContactsRunnable request;

    InviteContactsResultTask(InviteContactsRunnable inviteContactsRunnable, List contacts) {
        this.request = inviteContactsRunnable;
        this.list = contacts;
    }

    public final void run() {
        ContactsFriendsActivity activity = this.request.activity;
        // Cleared first, so scrolling can request another page even when this page adds nothing.
        activity.isLoadingMore = false;
        boolean haveNewData = false;
        RecContactBO firstBo = null;
        if (this.request.isFirstInvoke) {
            firstBo = new RecContactBO();
            firstBo.viewType = 0;
            firstBo.hint = activity.getString(R.string.contact_friends_no_cheez);
            activity.mContactList.add(firstBo);
        }
        if (this.list == null || this.list.size() == 0) {
            activity.mContactList.remove(firstBo);
            if (!this.request.isFirstInvoke) {
                if (activity.mContactList.size() == 0) {
                    activity.showEmptyState();
                }
                if (activity.hasMoreInvites) {
                    RecContactBO bo = new RecContactBO();
                    bo.viewType = 3;
                    activity.mContactList.add(bo);
                    activity.hasMoreInvites = false;
                }
            } else if (this.request.callback != null) {
                this.request.callback.onResult(1, null);
            }
        } else {
            Iterator it = this.list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                RecContactBO next = (RecContactBO) it.next();
                // A contact counts as shown when its name plus formatted phone matches a
                // recommended contact's key; with mContactKeys still null, every row counts as
                // new.
                boolean alreadyAdded = activity.mContactKeys != null && activity.mContactKeys.containsKey(new StringBuilder().append(next.contactName).append(ContactsManager.formatWithCountryCode(next.countryCode, next.phone)).toString());
                if (!alreadyAdded) {
                    next.viewType = 2;
                    activity.mContactList.add(next);
                    haveNewData = true;
                }
            }
            if (this.request.isFirstInvoke && !haveNewData && firstBo != null) {
                activity.mContactList.remove(firstBo);
            }
            if (haveNewData) {
                if (this.request.isFirstInvoke && this.request.callback != null) {
                    this.request.callback.onResult(1, null);
                }
            } else if (this.request.isFirstInvoke && this.request.callback != null) {
                this.request.callback.onResult(1, null);
            }
        }
        activity.adapter.notifyDataSetChanged();
        // Set to 1 only after the list is updated, so loadInviteContacts accepts the next page
        // request from here on.
        activity.inviteState = 1;
    }
}
