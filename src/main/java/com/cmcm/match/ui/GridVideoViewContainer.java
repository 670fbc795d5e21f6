/*
 * RecyclerView subclass that only stores the VideoViewEventListener passed to setItemEventHandler.
 * Its constructors pass straight through to RecyclerView, and the protected no-argument one passes
 * a null Context.
 */
package com.cmcm.match.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class GridVideoViewContainer extends RecyclerView {
    private VideoViewEventListener eventListener;

    public void setItemEventHandler(VideoViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    protected GridVideoViewContainer() {
        super(null);
    }

    public GridVideoViewContainer(Context context) {
        super(context);
    }

    public GridVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
