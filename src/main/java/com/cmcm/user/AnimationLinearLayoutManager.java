/*
 * A LinearLayoutManager that keeps the parent constructors as they are and changes one answer: it
 * claims support for predictive item animations.
 */
package com.cmcm.user;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class AnimationLinearLayoutManager extends LinearLayoutManager {
    public AnimationLinearLayoutManager(Context context) {
        super(context);
    }

    public AnimationLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public AnimationLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Answers true every time, so RecyclerView runs its pre-layout pass and item animators can
     * animate views that enter or leave the visible range.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }
}
