package com.cmcm.homepage.view.card;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The vertical list of a feed's top comments under its media.
 */
public class CommentLinearLayout extends LinearLayout {

    public CommentLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CommentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
