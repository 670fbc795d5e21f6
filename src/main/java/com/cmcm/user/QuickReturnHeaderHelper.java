/*
 * Acts as a global layout listener: on each layout pass, and only while enabled is set, it reads
 * the header view's height.
 */
package com.cmcm.user;

import android.view.View;
import android.view.ViewTreeObserver;

public class QuickReturnHeaderHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private boolean enabled;
    private View headerView;

    public interface OnSnappedChangeListener {
    }

    @Override
    public void onGlobalLayout() {
        if (enabled) {
            //Header height.
            headerView.getHeight();
        }
    }
}
