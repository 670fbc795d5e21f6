package com.cmcm.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tags laid out left to right, wrapping to new rows; children come from a ListAdapter or are added
 * directly.
 */
public class FlowTagLayout extends FlowHostTagLayout {

    public FlowTagLayout(Context context) {
        super(context);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
