/*
 * A RecyclerView subclass that stores a header view together with its measured height.
 */
package com.cmcm.user.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AnchorRecyclerView extends RecyclerView {

    private View headerView;
    private int  headerHeight;

    public void setHeaderView(View v) {
        headerView = v;
        headerHeight = headerView != null ? headerView.getHeight() : 0;
        // A height of 0 means the header has not been laid out yet, so the height is read again in
        // a runnable posted to this view's queue.
        if (headerHeight == 0 && headerView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    headerHeight = headerView.getHeight();
                }
            });
        }
    }

    protected AnchorRecyclerView() {
        super(null);
    }

    public interface ScrollReseSize {
    }
}
