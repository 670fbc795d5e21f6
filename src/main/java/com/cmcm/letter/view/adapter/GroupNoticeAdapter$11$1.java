package com.cmcm.letter.view.adapter;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class GroupNoticeAdapter$11$1 implements AsyncActionCallback {
    final GroupNoticeAdapter$11 listener;

    GroupNoticeAdapter$11$1(GroupNoticeAdapter$11 adapter) {
        this.listener = adapter;
    }

    @Override
    public final void onResult(final int result, Object obj) {
        // Passes this invite's refuse result and its notice to $2 through MainThreadHandler.b.
        MainThreadHandler.post(new GroupNoticeAdapter$2(listener.adapter, result, listener.content));
    }
}
