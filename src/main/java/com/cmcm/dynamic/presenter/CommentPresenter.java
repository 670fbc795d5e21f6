/*
 * Handles comments for one feed. Each public call builds a CommentMessage request and queues it
 * with HttpManager. The request's callback posts its work to the main thread before it touches
 * state or calls the caller back. loadComments and addComment change the CommentConfig held here,
 * while publishComment and deleteComment read only the feed. loadComments pages backward by
 * sending config.lastCommentId ("0" until a page sets it) and inserts each page at the front of
 * config.commentBOs.
 */
package com.cmcm.dynamic.presenter;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.dynamic.model.CommentMessage;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.CommentConfig;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.user.account.AsyncActionCallback;

public class CommentPresenter {

    public CommentPresenter(FeedBO feed) {
        this.feed = feed;
        config = new CommentConfig();
    }

    /**
     * loadComments and deleteComment dereference this when they build requests, and loadComments
     * also reads its userId.
     */
    FeedBO feed = null;
    /**
     * Holds the list built up by addComment and loadComments; both write to its commentBOs without
     * a null check.
     */
    public CommentConfig config = null;

//发表评论
    public final void publishComment(final String tracerId, final String parentId, final String content, final AsyncActionCallback asyncActionCallback) {
        // 只回调一次
        final boolean[] replySuc = {false};
        // The one-element array gives the posted Runnable a flag it can change from inside the
        // anonymous classes. After the first response has run on the main thread, any later
        // response for this request is ignored, whatever its code.
        CommentMessage.PublishCommentMsg publishCommentMsg = new CommentMessage.PublishCommentMsg(feed, parentId, content, new AsyncActionCallback() {
            public final void onResult(final int code, final Object result) {
                MainThreadHandler.post(new Runnable() {
                    public final void run() {
                        if (!replySuc[0]) {
                            if (code == 1) {
                                DynamicUtil.reportVideoClick(CommentPresenter.this.feed.feedId, 9);
                                asyncActionCallback.onResult(1, result);
                                // The tracer event needs a non-empty tracerId and a CommentBean
                                // result to supply commentId; if either is missing, the caller is
                                // still told code 1 but no tracer event is added.
                                if (!TextUtils.isEmpty(tracerId) && result != null && (result instanceof CommentMessage.CommentBean)) {
                                    SpecificTracerReport.getInstance().addCommentEvent(tracerId, ((CommentMessage.CommentBean) result).commentId);
                                }
                            } else if (code == 2) {
                                asyncActionCallback.onResult(2, null);
                            } else if (code == 4) {
                                asyncActionCallback.onResult(4, null);
                            }
                        }
                        // This runs after every response, including codes other than 1, 2 and 4,
                        // so the first response of any kind ends all later callbacks.
                        replySuc[0] = true;
                    }
                });
            }
        });
        HttpManager.getInstance().add(publishCommentMsg);
    }

    /**
     * atUserId "0" gives AT_CONTENT; any other value, null included, gives AT_SOMEONE, so "1234"
     * gives AT_SOMEONE.
     */
    public static CommentBO.CommentType getCommentType(CommentBO commentBO) {
        return TextUtils.equals(commentBO.atUserId, "0") ? CommentBO.CommentType.AT_CONTENT : CommentBO.CommentType.AT_SOMEONE;
    }

    /**
     * Appends locally without any request, while loadComments inserts fetched pages at index 0, so
     * comments added here stay behind loaded ones.
     */
    public final void addComment(CommentBO commentBO) {
        this.config.commentBOs.add(commentBO);
    }

    public final void loadComments(final AsyncActionCallback callback) {
        CommentMessage.CommentListMsg commentListMsg = new CommentMessage.CommentListMsg(this.feed.userId, this.feed.feedId, this.config.lastCommentId == null ? "0" : this.config.lastCommentId, new AsyncActionCallback() {

            public final void onResult(final int code, final Object result) {
                MainThreadHandler.post(new Runnable() {
                    public final void run() {
                        int resultCode;
                        if (code == 1) {
                            if (result != null && (result instanceof CommentConfig)) {
                                CommentConfig commentConfig = (CommentConfig) result;
                                // A null or empty page leaves count, list and cursor as they were,
                                // but godCommentBOs is still replaced below.
                                if (commentConfig.commentBOs != null && commentConfig.commentBOs.size() > 0) {
                                    CommentPresenter.this.config.count = commentConfig.count;
                                    // Index 0 puts the fetched page ahead of what is held: holding
                                    // [c3, c4] and fetching [c1, c2] gives [c1, c2, c3, c4].
                                    CommentPresenter.this.config.commentBOs.addAll(0, commentConfig.commentBOs);
                                    // The cursor moves only to a non-empty value other than "0",
                                    // so a page that reports "0" keeps the old cursor and the next
                                    // call does not restart from the first page.
                                    if (!(TextUtils.isEmpty(commentConfig.lastCommentId) || "0".equals(commentConfig.lastCommentId))) {
                                        CommentPresenter.this.config.lastCommentId = commentConfig.lastCommentId;
                                    }
                                }
                                CommentPresenter.this.config.godCommentBOs = commentConfig.godCommentBOs;
                            }
                            // Code 1 is reported even when result is not a CommentConfig and
                            // nothing was merged. Code 11 passes result through, and any other
                            // code becomes code 2 with null.
                            resultCode = 1;
                        } else if (code == 11) {
                            resultCode = 11;
                        } else {
                            callback.onResult(2, null);
                            return;
                        }
                        callback.onResult(resultCode, result);
                    }
                });
            }
        });
        HttpManager.getInstance().add(commentListMsg);
    }

    public final void deleteComment(String commentId, final AsyncActionCallback asyncActionCallback) {
        // Codes 1, 2 and 4 reach the caller with a null result, and other codes never do. Unlike
        // publishComment, no flag limits how many times this fires.
        CommentMessage.DeleteCommentMsg deleteCommentMsg = new CommentMessage.DeleteCommentMsg(this.feed.feedId, commentId, new AsyncActionCallback() {
            public final void onResult(final int code, final Object result) {
                MainThreadHandler.post(new Runnable() {
                    public final void run() {
                        if (code == 1) {
                            asyncActionCallback.onResult(1, null);
                        } else if (code == 2) {
                            asyncActionCallback.onResult(2, null);
                        } else if (code == 4) {
                            asyncActionCallback.onResult(4, null);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(deleteCommentMsg);
    }
}
