/*
 * Loads and toggles likes for one feed. loadLikes keeps a loading flag, a page counter and the
 * LikeConfig built up so far, and sends as its cursor the publishTime of the first like held (0
 * when none is held). Responses are applied on the main thread: new likes go to the front, and the
 * page moves forward only when some arrived. addLike sends one request and passes its code on
 * directly, touching none of this state.
 */
package com.cmcm.dynamic.presenter;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.dynamic.model.LikeMessage;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeConfig;
import com.cmcm.user.account.AsyncActionCallback;

public class LikePresenter {

    public LikePresenter(FeedBO feed) {
        this.feed = feed;
        config = new LikeConfig();
    }

    /**
     * Stops loadLikes from overlapping. It is set before the request is queued and cleared on the
     * main thread when a response arrives, whatever its code.
     */
    private boolean loading;
    public FeedBO feed = null;
    public LikeConfig config = null;
    /**
     * Starts at 1 and goes up by one only after a non-empty page.
     */
    private int page = 1;

//加载点赞
    public final void loadLikes(final AsyncActionCallback asyncActionCallback) {
        // A call made while a request is pending returns at once and never calls its callback.
        if (!this.loading) {
            this.loading = true;
            // Element 0 is the first like of the page fetched last, because pages are put at the
            // front. With no likes held, 0L is sent.
            LikeMessage.LikeListMsg likeListMsg = new LikeMessage.LikeListMsg(this.page, this.feed.feedId, this.feed.resourceId, this.config.likeBOs.size() == 0 ? 0L : this.config.likeBOs.get(0).publishTime, this.feed.type, new AsyncActionCallback() {
                public final void onResult(final int code, final Object result) {
                    MainThreadHandler.post(new Runnable() {
                        public final void run() {
                            LikePresenter.this.loading = false;
                            if (code == 1) {
                                if (result != null && (result instanceof LikeConfig)) {
                                    LikeConfig likeConfig = (LikeConfig) result;
                                    LikePresenter.this.config.count = likeConfig.count;
                                    // Count is overwritten and the page inserted even when the
                                    // page is empty.
                                    LikePresenter.this.config.likeBOs.addAll(0, likeConfig.likeBOs);
                                    // A non-empty page moves page from 1 to 2 and reports code 1;
                                    // an empty page keeps page and reports code 4 with the result.
                                    // A result that is not a LikeConfig still reports code 1 and
                                    // changes nothing.
                                    if (likeConfig.likeBOs.size() > 0) {
                                        LikePresenter.this.page = LikePresenter.this.page + 1;
                                        asyncActionCallback.onResult(1, result);
                                        return;
                                    }
                                    asyncActionCallback.onResult(4, result);
                                    return;
                                }
                                asyncActionCallback.onResult(1, result);
                            } else if (code == 2) {
                                asyncActionCallback.onResult(2, null);
                            }
                        }
                    });
                }
            });
            HttpManager.getInstance().add(likeListMsg);
        }
    }

//点击点赞
    public final void addLike(boolean isLiked, final AsyncActionCallback asyncActionCallback) {
        // isLiked true sends 2 and false sends 1. The callback runs directly, not posted to the
        // main thread as in loadLikes.
        LikeMessage.AddLikeMessage addLikeMessage = new LikeMessage.AddLikeMessage(this.feed.feedId, this.feed.resourceId, this.feed.type, isLiked ? 2 : 1, new AsyncActionCallback() {
            public final void onResult(int code, Object result) {
                if (code == 1) {
                    asyncActionCallback.onResult(1, null);
                } else if (code == 2) {
                    asyncActionCallback.onResult(2, null);
                } else if (code == 4) {
                    asyncActionCallback.onResult(4, null);
                }
            }
        });
        HttpManager.getInstance().add(addLikeMessage);
    }
}
