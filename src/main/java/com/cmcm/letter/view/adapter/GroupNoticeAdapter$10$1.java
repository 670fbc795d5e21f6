package com.cmcm.letter.view.adapter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class GroupNoticeAdapter$10$1 implements AsyncActionCallback {
    final GroupNoticeAdapter$10 listener;

    GroupNoticeAdapter$10$1(GroupNoticeAdapter$10 adapter) {
        this.listener = adapter;
    }

    @Override
    public final void onResult(final int result, Object obj) {
        // Passes this invite's agree result and its notice to $3 through MainThreadHandler.b.
        MainThreadHandler.post(new GroupNoticeAdapter$3(listener.adapter, result, listener.content));
    }
}
