package com.cmcm.letter.view.chat;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The row of actions in the popup over a chat message.
 */
public class LetterTipViewGroup extends LinearLayout {

    public LetterTipViewGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}
