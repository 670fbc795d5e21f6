package com.cmcm.letter.view.adapter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class GroupNoticeAdapter$8$1 implements AsyncActionCallback {
    final GroupNoticeAdapter$8 listener;

    GroupNoticeAdapter$8$1(GroupNoticeAdapter$8 adapter) {
        this.listener = adapter;
    }

    @Override
    public final void onResult(final int result, Object obj) {
        // Passes this join request's agree result and its notice to $5 through
        // MainThreadHandler.b.
        MainThreadHandler.post(new GroupNoticeAdapter$5(listener.adapter, result, listener.content));
    }
}
