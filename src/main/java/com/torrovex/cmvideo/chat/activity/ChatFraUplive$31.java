/*
 * Deferred task that shows the match entrance dialog only when the fragment is visible, has at
 * most one chat message and has a dialog. It copies matchCountText into the dialog's text first
 * and clears the pending flag only after showing the dialog.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.match.view.MatchEntranceDialog;

final class ChatFraUplive$31 implements Runnable {
    final ChatFraUplive fragment;

    ChatFraUplive$31(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void run() {
        if (this.fragment.isVisibleToUser && this.fragment.chatMsgCount <= 1 && this.fragment.matchEntranceDialog != null) {
            MatchEntranceDialog dialog = this.fragment.matchEntranceDialog;
            dialog.tag = this.fragment.matchCountText;
            dialog.textView.setText(dialog.tag);
            this.fragment.matchEntranceDialog.showDialog();
            this.fragment.setMatchDialogPending(false);
        }

    }
}
