/*
 * Turns RecyclerView scroll callbacks into position events, calling onLoadMore on each scroll step
 * that ends with the list unable to scroll further down.
 */
package com.cmcm.letter.view.ui;

import android.support.v7.widget.RecyclerView;

/**
 * 在滑到底部时，onloadMore。
 */

public abstract class OnLoadMoreListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The checks run in order, so being at the top wins: a list that fits on screen can scroll
        // neither way and reports onScrolledToTop, not a load.
        if (!recyclerView.canScrollVertically(-1)) {
            onScrolledToTop();
        } else if (!recyclerView.canScrollVertically(1)) {
            onScrolledToBottom();
        } else if (dy < 0) {
            onScrolledUp();
        } else if (dy > 0) {
            onScrolledDown();
        }
    }

    public void onScrolledUp() {}

    public void onScrolledDown() {}

    public void onScrolledToTop() {}

    public void onScrolledToBottom() {
        onLoadMore();
    }

    public abstract void onLoadMore();
}
