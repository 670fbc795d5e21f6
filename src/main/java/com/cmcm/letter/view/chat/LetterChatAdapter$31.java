package com.cmcm.letter.view.chat;

import android.app.Activity;
import android.view.View;

import com.cmcm.letter.view.activity.GroupInfoEditActivity;

final class LetterChatAdapter$31 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ int index;
    final /* synthetic */ int position;

    LetterChatAdapter$31(LetterChatAdapter letterChatAdapter, int i, int i2) {
        this.adapter = letterChatAdapter;
        this.position = i;
        this.index = i2;
    }

    /**
     * adapter.context must be an Activity, or the cast throws ClassCastException. The row is
     * dropped as soon as the editor opens.
     */
    public final void onClick(View view) {
        // 203 is the request code for the group info editor
        GroupInfoEditActivity.start(
                (Activity) this.adapter.context,
                this.adapter.targetInfo.userId, 203);
        // position indexes chatList, while index is the adapter row given to notifyItemRemoved.
        // Keep both in step when changing either one.
        this.adapter.messages.remove(this.position);
        this.adapter.notifyItemRemoved(this.index);
    }
}
