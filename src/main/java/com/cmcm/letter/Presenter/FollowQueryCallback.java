package com.cmcm.letter.Presenter;

import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;

import java.util.ArrayList;

/**
 * Hands the followed users found for a search key to a FollowManager query callback, as a finished
 * database page (status 3).
 */
public class FollowQueryCallback extends DataController.DataControllCb {

    final FollowManager manager;
    final FollowManager.QueryFollowCallBack callback;

    public FollowQueryCallback(FollowManager manager, FollowManager.QueryFollowCallBack callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onUserListByKey(String key, ArrayList<UserInfo> list) {
        if (callback != null) {
            callback.onQueryResult(3, list);
        }
    }
}
