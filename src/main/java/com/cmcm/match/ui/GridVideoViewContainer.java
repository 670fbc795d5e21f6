package com.cmcm.match.ui;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView for the video grid. It stores the item event listener it is given.
 */
public class GridVideoViewContainer extends RecyclerView {
    private VideoViewEventListener eventListener;

    public void setItemEventHandler(VideoViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    protected GridVideoViewContainer() {
        super(null);
    }
}
