/*
 * A LinearLayout with the constructors for code and for XML inflation; it adds no behaviour of its
 * own.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root layout of the chat screen.
 */
public class LetterLinearLayout extends LinearLayout {

    public LetterLinearLayout(Context context) {
        super(context);
    }

    public LetterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
