/*
 * Forwards a tap on one tip item to the builder's listener, passing the builder's chatInfo. Item
 * id 1 calls onSaveClick and id 2 calls onDeleteClick; any other id, or a null listener, does
 * nothing.
 */
package com.cmcm.letter.view.chat;

import android.view.View;

final class LetterTipItemClickListener implements View.OnClickListener {
    final LetterTipBuilder builder;
    final LetterTipItem item;

    LetterTipItemClickListener(LetterTipBuilder builder, LetterTipItem item) {
        this.builder = builder;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        if (builder.clickListener != null) {
            // 1 = save, 2 = delete
            if (item.mItemId == 1) {
                builder.clickListener.onSaveClick(builder.chatInfo);
                return;
            } else if (item.mItemId == 2) {
                builder.clickListener.onDeleteClick(builder.chatInfo);
            }
        }
    }
}
