package com.cmcm.letter.Presenter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

/**
 * Reply to accepting a friend request from a system message: on success the message (its id, at
 * its list position) is marked read and its row redrawn; the loading view goes either way.
 */
public class ApplyFriendCallback implements AsyncActionCallback {
    private final MessageListPresenter presenter;
    private final String messageId;
    private final int position;

    public ApplyFriendCallback(MessageListPresenter presenter, String messageId, int position) {
        this.presenter = presenter;
        this.messageId = messageId;
        this.position = position;
    }

    @Override
    public void onResult(final int result, Object data) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                presenter.onFriendApplied(result == 1, messageId, position);
            }
        });
    }
}
