/*
 * Acts as a single shared gateway for feed requests. Each method builds a request with an inner
 * callback and queues it on HttpManager, and the callback narrows the response to the codes the
 * caller handles. Code 1 keeps the result, except in deleteFeed, which passes null; code 2 always
 * passes null; only fetchFeedInfo passes code 4 on. These callbacks call the caller directly
 * instead of posting to the main thread, so they run on the thread the request layer uses.
 */
package com.cmcm.dynamic.presenter;

import android.support.annotation.NonNull;

import com.cm.common.http.HttpManager;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.model.InsDelUploadMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.discovery.DiscoveryDetailsListMessage;

public class FeedPresenter {

    /**
     * With the holder idiom, the instance is created the first time getInstance touches this
     * class. JVM class initialization makes that happen once without explicit locking.
     */
    static final class FeedPresenterHolder {
        private static final FeedPresenter instance = new FeedPresenter();
    }

    /**
     * Private so getInstance is the only way to get the presenter.
     */
    private FeedPresenter() {
    }

    public static FeedPresenter getInstance() {
        return FeedPresenterHolder.instance;
    }

    /**
     * page goes to the request unchanged; no paging state is kept here, so callers track which
     * page to ask for next.
     */
    public final void loadProfileFeeds(String uid, int page, final AsyncActionCallback callback) {
        FeedMessage.ProfileFeedMsg profileFeedMsg = new FeedMessage.ProfileFeedMsg(uid, page, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                if (code == 1) {
                    callback.onResult(1, result);
                } else if (code == 2) {
                    callback.onResult(2, null);
                }
            }
        });
        HttpManager.getInstance().add(profileFeedMsg);
    }

    public final void loadActivityFeeds(String pageUrl, int page, final AsyncActionCallback callback) {
        FeedMessage.ActivityFeedMsg activityFeedMsg = new FeedMessage.ActivityFeedMsg(pageUrl, page, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                if (code == 1) {
                    callback.onResult(1, result);
                } else if (code == 2) {
                    callback.onResult(2, null);
                }
            }
        });
        HttpManager.getInstance().add(activityFeedMsg);
    }

    /**
     * The only method here that passes code 4 on, with a null result, so callers get one of three
     * codes.
     */
    public final void fetchFeedInfo(String userId, String feedKey, String sourceId, String type, final AsyncActionCallback callback) {
        FeedMessage.FeedInfoMsg feedInfoMsg = new FeedMessage.FeedInfoMsg(userId, feedKey, sourceId, type, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                if (code == 1) {
                    callback.onResult(1, result);
                } else if (code == 2) {
                    callback.onResult(2, null);
                } else if (code == 4) {
                    callback.onResult(4, null);
                }
            }
        });
        HttpManager.getInstance().add(feedInfoMsg);
    }

    public final void deleteFeed(String type, String id, @NonNull final AsyncActionCallback callback) {
        // The uid is read from AccountManager at call time, so the delete goes out for whichever
        // account is current then.
        FeedMessage.DeleteFeedMsg deleteFeedMsg = new FeedMessage.DeleteFeedMsg(AccountManager.getInstance().getUid(), type, id, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                if (code == 1) {
                    callback.onResult(1, null);
                } else if (code == 2) {
                    callback.onResult(2, null);
                }
            }
        });
        HttpManager.getInstance().add(deleteFeedMsg);
    }

    public final void loadFollowFeeds(int page, @NonNull final AsyncActionCallback callback) {
        // The account uid is read on each call, like in deleteFeed, not cached in the presenter.
        FeedMessage.FollowFeedMsg followFeedMsg = new FeedMessage.FollowFeedMsg(AccountManager.getInstance().getUid(), page, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                if (code == 1) {
                    callback.onResult(1, result);
                } else if (code == 2) {
                    callback.onResult(2, null);
                }
            }
        });
        HttpManager.getInstance().add(followFeedMsg);
    }

    /**
     * No callback is given, so the caller never learns whether the upload worked.
     */
    public static void uploadInsertDelete(String id) {
        InsDelUploadMessage insDelUploadMessage = new InsDelUploadMessage(id, AccountManager.getInstance().getUid());
        HttpManager.getInstance().add(insDelUploadMessage);
    }

    /**
     * 获取发现页面卡片列表及详细信息
     */
    public final void loadDiscoveryDetails(int type, String lastCursor, int size, final AsyncActionCallback callback) {
        // lastCursor and size go straight to the request; moving the cursor forward is up to the
        // caller.
        DiscoveryDetailsListMessage message = new DiscoveryDetailsListMessage(type, lastCursor, size, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                if (code == 1) {
                    callback.onResult(1, result);
                } else if (code == 2) {
                    callback.onResult(2, null);
                }
            }
        });
        HttpManager.getInstance().add(message);
    }
}
