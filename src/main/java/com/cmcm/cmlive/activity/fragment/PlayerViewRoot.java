package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container the player's video view is moved into and out of.
 */
public class PlayerViewRoot extends FrameLayout {

    public PlayerViewRoot(Context context) {
        super(context);
    }

    public PlayerViewRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
