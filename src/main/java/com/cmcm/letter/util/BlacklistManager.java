/*
 * Queues blacklist HTTP requests on the shared HttpManager: fetching a page of the blocked-user
 * list, blocking one user and unblocking one, each answered through the caller's
 * AsyncActionCallback. All three methods are static and share no state, so calling them needs no
 * instance from getInstance.
 */
package com.cmcm.letter.util;

import com.cm.common.http.HttpManager;
import com.cmcm.blocklist.msg.BlockUserMsg;
import com.cmcm.letter.message.RequestBlacklistMessage;
import com.cmcm.user.account.AsyncActionCallback;

public class BlacklistManager {

    private static BlacklistManager instance;

    private BlacklistManager() {
    }

    public static BlacklistManager getInstance(){
        if(instance == null){
            synchronized (BlacklistManager.class){
                if(instance == null){
                    instance = new BlacklistManager();
                }
            }
        }
        return instance;
    }

    /**
     * 请求黑名单列表
     * @param pageIndex
     * @param callback
     */
    public static void requestBlacklist(int pageIndex, AsyncActionCallback callback){
        // The page index goes into the request; the callback hears the outcome once HttpManager
        // runs it.
        RequestBlacklistMessage requestBlacklistMessage = new RequestBlacklistMessage(pageIndex, callback);
        HttpManager.getInstance().add(requestBlacklistMessage);
    }

    /**
     * 加入黑名单
     * @param uid
     * @param callback
     */
    public static void blockUser(String uid, AsyncActionCallback callback){
        // Blocking and unblocking build the same message type and differ only in this second
        // argument, "1" here and "2" in unblockUser.
        BlockUserMsg blockUserMsg = new BlockUserMsg(uid, "1", callback);
        HttpManager.getInstance().add(blockUserMsg);
    }

    /**
     * 移出黑名单
     * @param uid
     * @param callback
     */
    public static void unblockUser(String uid, AsyncActionCallback callback){
        BlockUserMsg blockUserMsg = new BlockUserMsg(uid, "2", callback);
        HttpManager.getInstance().add(blockUserMsg);
    }


}
