package com.cmcm.letter.view.adapter;

import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.user.account.AccountManager;

final class GroupNoticeAdapter$10 implements View.OnClickListener {
    final BaseNotificationMsgContent content;
    final GroupNoticeAdapter adapter;

    GroupNoticeAdapter$10(GroupNoticeAdapter adapter, BaseNotificationMsgContent content) {
        this.adapter = adapter;
        this.content = content;
    }

    @Override
    public final void onClick(View view) {
        // This tracer event differs from $11 only in kid, which is 1 here, and from $8 only in
        // source, which is 3 here.
        new BaseTracerImpl("shorts_fam019").put("kid", 1).put("source", 3).report();
        // Sends content.uid and the current account's uid with true. $8 passes an empty string and
        // content.uid instead.
        GroupPresenter.getInstance().confirmApply(content.gid, content.uid, AccountManager.getInstance().getUid(), true, new GroupNoticeAdapter$10$1(this));
    }
}
