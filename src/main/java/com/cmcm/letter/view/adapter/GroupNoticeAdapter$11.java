package com.cmcm.letter.view.adapter;

import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.user.account.AccountManager;

final class GroupNoticeAdapter$11 implements View.OnClickListener {
    final BaseNotificationMsgContent content;
    final GroupNoticeAdapter adapter;

    GroupNoticeAdapter$11(GroupNoticeAdapter adapter, BaseNotificationMsgContent content) {
        this.adapter = adapter;
        this.content = content;
    }

    @Override
    public final void onClick(View view) {
        // Same event as in $10, but kid is 2, paired with the false decision.
        new BaseTracerImpl("shorts_fam019").put("kid", 2).put("source", 3).report();
        // Same arguments as $10, except the decision is false.
        GroupPresenter.getInstance().confirmApply(content.gid, content.uid, AccountManager.getInstance().getUid(), false, new GroupNoticeAdapter$11$1(this));
    }
}
