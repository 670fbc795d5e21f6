package com.cmcm.letter.view.chat;

import android.app.Activity;
import android.view.View;

import com.cmcm.letter.view.activity.GroupInfoEditActivity;

final class LetterChatAdapter$31 implements View.OnClickListener {
    final /* synthetic */ LetterChatAdapter adapter;
    final /* synthetic */ int index;
    final /* synthetic */ int position;
    final LetterChatInfo info;

    LetterChatAdapter$31(LetterChatAdapter letterChatAdapter, int i, int i2) {
        this.adapter = letterChatAdapter;
        this.position = i;
        this.index = i2;
        this.info = letterChatAdapter.messages.get(i);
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
        // The row's message is looked up again at the click, since rows added or removed after
        // the bind move it; a second click finds it gone and removes nothing.
        this.adapter.removeMessage(this.info);
    }
}
