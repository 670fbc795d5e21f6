package com.cmcm.letter.view.adapter;

import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;

final class GroupNoticeAdapter$8 implements View.OnClickListener {
    final BaseNotificationMsgContent content;
    final GroupNoticeAdapter adapter;

    GroupNoticeAdapter$8(GroupNoticeAdapter adapter, BaseNotificationMsgContent content) {
        this.adapter = adapter;
        this.content = content;
    }

    @Override
    public final void onClick(View view) {
        // This tracer event differs from $10 only in source, which is 2 here for join requests.
        new BaseTracerImpl("shorts_fam019").put("kid", 1).put("source", 2).report();
        // Sends an empty string and content.uid with true, unlike the invite path in $10.
        GroupPresenter.getInstance().confirmApply(content.gid, "", content.uid, true, new GroupNoticeAdapter$8$1(this));
    }
}
