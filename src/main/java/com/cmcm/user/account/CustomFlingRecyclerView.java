/*
 * Cuts short fling momentum at the top of the list: each scroll callback checks the scroll state
 * and whether upward scrolling is still possible before passing the event on.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CustomFlingRecyclerView extends RecyclerView {

    public CustomFlingRecyclerView(Context context) {
        super(context);
    }

    public CustomFlingRecyclerView(Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFlingRecyclerView(Context context, @Nullable AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public final void onScrolled(int velocityX, int velocityY) {
        // stop a settling scroll once the list has reached its top
        if (getScrollState() == SCROLL_STATE_SETTLING && !canScrollVertically(-1)) {
            // Only a settling scroll is halted; a scroll the user is still dragging passes
            // untouched.
            stopScroll();
        }
        super.onScrolled(velocityX, velocityY);
    }
}
