/*
 * Bonus features are reached through a lazily created singleton and static helpers. The helpers
 * queue a bonus-message request and a bonus-user-list request for a video id on the shared
 * HttpManager, and they expose the bonus gift that GiftsListManager picks out.
 */
package com.torrovex.cmvideo.chat.gift;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.request.param.QueryBonusUserList;
import com.torrovex.cmvideo.chat.request.param.SendBonusMessage;
import com.torrovex.money.util.Gift;

public class BonusManager {

    private static BonusManager instance;
    private static String lockKey = "BonusManager";

    public BonusComingInterface bonusComingListener;

    public interface BonusComingInterface {
    }

    /**
     * Every call takes the lock on lockKey, even after the instance exists, so at most one
     * BonusManager is ever built.
     */
    public static BonusManager getInstance() {
        synchronized(lockKey) {
            if(instance == null) {
                instance = new BonusManager();
            }
        }
        return instance;
    }

    private Gift gift = null;

    /**
     * The request object holds the callback, so results arrive through HttpManager and not as a
     * return value here.
     */
    public static void sendBonusMessage(String vid, AsyncActionCallback callback) {
        SendBonusMessage send = new SendBonusMessage(vid, callback);
        HttpManager.getInstance().add(send);
    }

    public static void queryBonusUserList(String vid, AsyncActionCallback callback) {
        QueryBonusUserList query = new QueryBonusUserList(vid, callback);
        HttpManager.getInstance().add(query);
    }

    public static String defaultId = "-1";

    /**
     * Returns null until a successful GiftsListManager fetch finds a gift with animation type
     * 3000, and each later successful fetch replaces it.
     */
    public static Gift getGift() {
        return GiftsListManager.getInstance().specialGift;
    }
}
