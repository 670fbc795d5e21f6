package com.cmcm.letter.view.adapter;

import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;

final class GroupNoticeAdapter$9 implements View.OnClickListener {
    final BaseNotificationMsgContent content;
    final GroupNoticeAdapter adapter;

    GroupNoticeAdapter$9(GroupNoticeAdapter adapter, BaseNotificationMsgContent content) {
        this.adapter = adapter;
        this.content = content;
    }

    @Override
    public final void onClick(View view) {
        // Same event as in $8, but kid is 2, paired with the false decision.
        new BaseTracerImpl("shorts_fam019").put("kid", 2).put("source", 2).report();
        // Same arguments as $8, except the decision is false.
        GroupPresenter.getInstance().confirmApply(content.gid, "", content.uid, false, new GroupNoticeAdapter$9$1(this));
    }
}
