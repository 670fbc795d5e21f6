/*
 * TextView that reports itself focused at all times; its protected constructor passes a null
 * context to TextView.
 */
package com.torrovex.cmvideo.chat.view;

import android.widget.TextView;

/**
 * textview 必须获得焦点文字才能走动，所以重写isFocused()方法。
 */
public class AlwaysMarqueeTextView extends TextView {

    @Override
    public boolean isFocused() {
        return true;
    }

    protected AlwaysMarqueeTextView() {
        super(null);
    }
}
