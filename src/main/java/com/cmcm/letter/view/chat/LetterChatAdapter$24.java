/*
 * Follow-button listener for one chat message: a logged-in user starts the follow action through
 * the adapter, while a logged-out user is sent to the login screen and no follow is attempted.
 */
package com.cmcm.letter.view.chat;

import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.FollowButton;

final class LetterChatAdapter$24 implements FollowButton.OnFollowButtonListener {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ FollowButton button;
    final /* synthetic */ LetterChatInfo info;

    LetterChatAdapter$24(LetterChatAdapter letterChatAdapter,
            FollowButton followButton, LetterChatInfo letterChatInfo) {
        this.adapter = letterChatAdapter;
        this.button = followButton;
        this.info = letterChatInfo;
    }

    @Override
    public final void onFollowClick() {
        if (AccountManager.getInstance().isLoggedIn()) {
            // The button is disabled before the action starts so repeated taps cannot start a
            // second one; nothing in this listener enables it again.
            this.button.setEnabled(false);
            LetterChatAdapter.access$7400(this.adapter, this.button, this.info);
            return;
        }
        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2,
                4);
    }
}
