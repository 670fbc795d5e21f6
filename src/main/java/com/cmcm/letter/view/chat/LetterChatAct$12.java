/*
 * Handles a user-info result for the chat by wrapping the returned info in a GroupDetailBo and
 * parsing its extra info into an at-me list. The activity and its adapter receive that list, and
 * the group detail is then stored through the shared DataController. Null user info changes
 * nothing.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;

final class LetterChatAct$12 extends DataController.DataControllCb {
    final LetterChatAct activity;

    LetterChatAct$12(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final void onUserInfo(int errorCode, UserInfo userInfo, String extra) {
        if (userInfo != null) {
            GroupDetailBo groupDetailBo = new GroupDetailBo();
            groupDetailBo.mGroupUserInfo = userInfo;
            groupDetailBo.parseExtraInfo();
            this.activity.atMeInfos = groupDetailBo.atMeList;
            if (this.activity.chatAdapter != null) {
                this.activity.chatAdapter.atMeInfos = this.activity.atMeInfos;
            }
            // The at-me list is dropped from the object once the activity has taken it, so the
            // group detail handed to updateGroupDetail carries none.
            groupDetailBo.atMeList = null;
            DataController.getInstance().updateGroupDetail(groupDetailBo);
        }
    }
}
