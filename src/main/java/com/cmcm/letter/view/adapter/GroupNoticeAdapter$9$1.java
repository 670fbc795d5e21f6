package com.cmcm.letter.view.adapter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class GroupNoticeAdapter$9$1 implements AsyncActionCallback {
    final GroupNoticeAdapter$9 listener;

    GroupNoticeAdapter$9$1(GroupNoticeAdapter$9 adapter) {
        this.listener = adapter;
    }

    @Override
    public final void onResult(final int result, Object obj) {
        // Passes this join request's refuse result and its notice to $4 through
        // MainThreadHandler.b.
        MainThreadHandler.post(new GroupNoticeAdapter$4(listener.adapter,  result, listener.content));
    }
}
