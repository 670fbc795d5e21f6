/*
 * TextView subclass carrying defaultSize, a 32dp size converted to pixels once at class load.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.widget.TextView;

import com.cmcm.shorts.utils.DimenUtils;

public class LetterTipView extends TextView {
    public static final int defaultSize = DimenUtils.dpToPx(32.0F);

    public LetterTipView(Context context) {
        super(context);
    }
}
