/*
 * Collects the tip items plus the chat info and listener that LetterTipItemClickListener reads
 * when a tip is tapped.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LetterTipBuilder {
    Context context;
    LetterChatInfo chatInfo;
    OnLetterTipClickListener clickListener;
    /**
     * Grows only through addTipItems and is never cleared in this class.
     */
    List<LetterTipItem> tipItems = new ArrayList<>();

    /**
     * create tip builder
     *
     * @param context context
     */
    public LetterTipBuilder(Context context) {
        this.context = context;
    }

    /**
     * Tip item click listener
     */
    public interface OnLetterTipClickListener {
        void onSaveClick(LetterChatInfo chatInfo);

        void onDeleteClick(LetterChatInfo chatInfo);
    }

    /**
     * Appends rather than replaces, and returns this so calls can be chained; a null list is
     * ignored.
     */
    public final LetterTipBuilder addTipItems(List<LetterTipItem> items) {
        if (items != null) {
            tipItems.addAll(items);
        }

        return this;
    }
}
