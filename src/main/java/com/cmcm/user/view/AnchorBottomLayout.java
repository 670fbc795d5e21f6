/*
 * A FrameLayout subclass whose only constructor is protected and passes a null context.
 */
package com.cmcm.user.view;

import android.widget.FrameLayout;

public class AnchorBottomLayout extends FrameLayout {

    protected AnchorBottomLayout() {
        super(null);
    }
}
