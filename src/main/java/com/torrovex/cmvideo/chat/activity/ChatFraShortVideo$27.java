/*
 * Click listener for a user tag that opens AnchorAct. The current account's own uid goes through
 * AnchorAct.launch, and any other uid goes through startWithSource with source 20.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Context;
import android.view.View;

import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.TagMatcher;

final class ChatFraShortVideo$27 implements View.OnClickListener {
    final TagMatcher.Tag tag;
    final ChatFraShortVideo fragment;

    ChatFraShortVideo$27(ChatFraShortVideo fragment, TagMatcher.Tag tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    @Override
    public final void onClick(View view) {
        // tag.uid must be non-null because equals is called on it. The own-uid path uses the
        // fragment's act field as its context and passes -1, while the other path uses
        // getActivity().
        if (this.tag.uid.equals(AccountManager.getInstance().getUid())) {
            AnchorAct.launch((Context) this.fragment.act, AccountManager.getInstance().getUid(), -1);
        } else {
            AnchorAct.startWithSource((Context) this.fragment.getActivity(), this.tag.uid, 20);
        }
    }
}
