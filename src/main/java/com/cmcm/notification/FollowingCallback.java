/*
 * Collects the uids of every account the current user follows, fetching 20 per request and adding
 * each uid to the fragment's allowUidList. Each non-empty page advances followCount and requests
 * the next page with a new callback. The first empty page ends the chain: it gives the list to the
 * adapter and tells queryCallBack whether any uid was collected. A result code other than 1 ends
 * the chain without calling queryCallBack.
 */
package com.cmcm.notification;

import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.List;

final class FollowingCallback implements AsyncActionCallback {
    final NotificationFollowFra fra;

    FollowingCallback(NotificationFollowFra notificationFollowFra) {
        this.fra = notificationFollowFra;
    }

    @Override
    public final void onResult(int resultCode, Object result) {
        if (resultCode == 1) {
            List<AccountActionUtil.AnchorFriend> list = (List) result;
            // An empty or null page is the end of the list.
            if (list == null || list.size() <= 0) {
                if (fra.adapter != null) {
                    String tag = NotificationFollowFra.TAG;
                    new StringBuilder("mAllAllowUidList size = ").append(fra.allowUidList.size()).append("and content = ").append(fra.allowUidList.toString());
                    NotificationFollowFra.NotificationAdapter justResultAdapter = fra.adapter;
                    List list2 = fra.allowUidList;
                    if (list2 != null) {
                        // The adapter now shares this same list object, which mode 3 of
                        // updateBlacklist reads.
                        justResultAdapter.allowUids = list2;
                    }
                }
                if (fra.allowUidList.size() > 0) {
                    fra.queryCallBack.onQueryResult(true);
                } else {
                    fra.queryCallBack.onQueryResult(false);
                }
            } else {
                for (AccountActionUtil.AnchorFriend anchorFriend : list) {
                    fra.allowUidList.add(anchorFriend.ainfo.uid);
                }
                NotificationFollowFra notificationFollowFra = fra;
                // followCount is the page already requested, so after page 1 comes back non-empty
                // this asks for page 2.
                int page = notificationFollowFra.followCount + 1;
                notificationFollowFra.followCount = page;
                AccountActionUtil.getFriendShipList(2, fra.uid, page, 20, new FollowingCallback(fra));
            }
        }
    }
}
