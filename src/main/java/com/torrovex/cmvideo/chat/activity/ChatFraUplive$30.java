/*
 * When the match entrance dialog is dismissed, stores a per-user flag under a key made of the uid
 * followed by "match_dialog_show". The flag is skipped when the activity is no longer alive.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.match.view.MatchEntranceDialog;
import com.cmcm.user.account.AccountManager;

final class ChatFraUplive$30 implements MatchEntranceDialog.DismissListener {
    final ChatFraUplive fragment;

    ChatFraUplive$30(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onDismissed() {
        if (this.fragment.isActivityAlive()) {
            ServiceConfigManager.getInstance(this.fragment.getActivity()).setBooleanPref(AccountManager.getInstance().getUid() + "match_dialog_show", true);
        }

    }
}
