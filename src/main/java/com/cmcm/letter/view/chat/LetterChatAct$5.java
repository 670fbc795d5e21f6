/*
 * An unread-list callback that, after the base handling, stores the first entry's unread count in
 * the activity. It then asks DataController to update the conversation type for the activity's
 * user type and user id list. A null or empty list changes nothing.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.letter.data.DataController;

import java.util.ArrayList;
import java.util.List;

final class LetterChatAct$5 extends DataController.DataControllCb {
    final LetterChatAct activity;

    LetterChatAct$5(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onUnReadMsgList(int errorCode, List<DataController.UnReadMsgInfo> unReadMsgInfoList) {
        super.onUnReadMsgList(errorCode, unReadMsgInfoList);
        if (unReadMsgInfoList != null && unReadMsgInfoList.size() > 0) {
            // Only the first entry's count is read; any further entries are ignored.
            this.activity.unreadNum = ((DataController.UnReadMsgInfo) unReadMsgInfoList.get(0)).unReadCount;
            DataController.getInstance().updateConversationType(this.activity.userInfo.userType, (ArrayList) this.activity.userIdList, (Integer) null);
        }
    }
}
