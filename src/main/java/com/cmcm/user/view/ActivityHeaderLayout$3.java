/*
 * Copies the header view's measured size into the layout's headerWidth and headerHeight on each
 * pre-draw pass; returning true lets the frame draw.
 */
package com.cmcm.user.view;

import android.view.ViewTreeObserver;

public final class ActivityHeaderLayout$3 implements ViewTreeObserver.OnPreDrawListener {

    final ActivityHeaderLayout layout;


    public ActivityHeaderLayout$3(ActivityHeaderLayout activityHeaderLayout) {
        this.layout = activityHeaderLayout;
    }

    @Override
    public final boolean onPreDraw() {
        this.layout.headerWidth = this.layout.headerView.getMeasuredWidth();
        this.layout.headerHeight = this.layout.headerView.getMeasuredHeight();
        return true;
    }
}
