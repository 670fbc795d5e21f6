/*
 * Handles invite dialog buttons. The detail button opens the invite details page, the share button
 * calls onChatReady only while the fragment is not in share mode, and any other button type is
 * ignored.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.cmlive.activity.dialog.InviteDialog;
import com.cmcm.cmlive.activity.dialog.InviteDialogManager;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.utils.Commons;

final class ChatFraUplive$22 implements InviteDialogManager.OnClickBtnListener {
    final ChatFraUplive fragment;

    ChatFraUplive$22(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onDialogBtnClick(int type) {
        if (type == InviteDialog.BUTTON_DETAIL) {
            ActivityAct.openPage(this.fragment.getContext(), Commons.getInviteDetailsUrl(), false);
        } else if (type == InviteDialog.BUTTON_SHARE && !this.fragment.shareMode) {
            this.fragment.onChatReady();
        }
    }
}
