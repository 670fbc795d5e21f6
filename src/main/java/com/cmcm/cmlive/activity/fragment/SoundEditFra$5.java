/*
 * Requests more background music entries when the fragment's list is scrolled to its end.
 */
package com.cmcm.cmlive.activity.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cmcm.shortvideo.presenter.bo.BgmBO;

final class SoundEditFra$5 extends RecyclerView.OnScrollListener {
    final SoundEditFra fragment;

    SoundEditFra$5(SoundEditFra fra) {
        this.fragment = fra;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            int lastVisibleItemPosition = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
            // Loads only when the last item is visible, BgmBO.instanceCount is non-zero and no
            // load is running. loadBgmList sets loadingBgm, so repeated scroll callbacks don't
            // start overlapping requests before the result clears it.
            if (lastVisibleItemPosition == manager.getItemCount() - 1 && BgmBO.instanceCount != 0 && !this.fragment.loadingBgm) {
                this.fragment.loadBgmList();
            }
        }
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    }
}
