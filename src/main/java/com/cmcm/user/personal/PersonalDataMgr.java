/*
 * Offers static helpers that build footprint and mutual-friend request messages and queue them on
 * the shared HttpManager. Results reach callers only through the callback passed in.
 */
package com.cmcm.user.personal;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.request.GetFootprintMessage;
import com.cmcm.user.personal.request.GetMutualFriendMessage;

public class PersonalDataMgr {

    private static PersonalDataMgr instance;

    private PersonalDataMgr() {
    }

    public static PersonalDataMgr getInstance() {
        // Double-checked lazy creation: the outer check skips locking once the instance exists.
        // The inner check stops two threads that both passed the outer one from each creating an
        // instance.
        if (instance == null) {
            synchronized (PersonalDataMgr.class) {
                if (instance == null) {
                    instance = new PersonalDataMgr();
                }
            }
        }
        return instance;
    }

    /**
     * 获取最近浏览列表
     */
    public static void getFootprint(AsyncActionCallback callback, int offset) {
        GetFootprintMessage msg = new GetFootprintMessage(callback, offset);
        HttpManager.getInstance().add(msg);
    }

    public static void getMutualFriends(AsyncActionCallback callback, String tuid, int offset, int limit) {
        GetMutualFriendMessage msg = new GetMutualFriendMessage(callback, tuid, offset, limit);
        HttpManager.getInstance().add(msg);
    }

}
