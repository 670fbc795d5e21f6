/*
 * Keeps an empty image-detail list and an empty list result, and offers one static call that wraps
 * a like-list request in a message and adds it to the shared HTTP manager.
 */
package com.cmcm.user.personal.presenter;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.bo.InsDetailsBo;
import com.cmcm.user.personal.request.InsImageListMessage;
import com.cmcm.user.personal.request.LikeListMessage;

import java.util.ArrayList;
import java.util.List;

public class InsImagePresenter {
    private List<InsDetailsBo> details = new ArrayList<InsDetailsBo>();
    private InsImageListMessage.Result result = new InsImageListMessage.Result();

    /**
     * The caller's paging values and callback go straight into the LikeListMessage, which is then
     * added to the HttpManager singleton; this method returns nothing.
     */
    public static void requestLikeList(String lastFeedId, long lastLiketimeTmp,AsyncActionCallback callback) {
        LikeListMessage message = new LikeListMessage(callback, lastFeedId, lastLiketimeTmp);
        HttpManager.getInstance().add(message);
    }
}
