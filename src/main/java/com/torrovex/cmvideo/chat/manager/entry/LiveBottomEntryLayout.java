/*
 * FrameLayout holding the bottom entries, exposing its fold LinearLayout only as a ViewGroup.
 */
package com.torrovex.cmvideo.chat.manager.entry;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Layout holding the bottom entries.
 */
public class LiveBottomEntryLayout extends FrameLayout {

    private LinearLayout foldLayoutView;

    public ViewGroup getFoldLayout() {
        return foldLayoutView;
    }

    protected LiveBottomEntryLayout() {
        // Hands FrameLayout a null Context.
        super(null);
    }
}
