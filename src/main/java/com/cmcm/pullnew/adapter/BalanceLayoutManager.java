/*
 * A LinearLayoutManager that logs and swallows IndexOutOfBoundsException during layout and runs
 * smooth scrolls at an adjustable speed. smoothScrollToPosition builds a LinearSmoothScroller that
 * takes this manager's scroll vector and gets its per-pixel speed from millisecondsPerInch divided
 * by screen density.
 */
package com.cmcm.pullnew.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class BalanceLayoutManager extends LinearLayoutManager {

    /**
     * Milliseconds per inch of smooth scroll; lower is faster. It is read when a scroller computes
     * its speed, so a change applies to scrolls started afterwards.
     */
    public float millisecondsPerInch = 0.03f;
    public Context context;

    public BalanceLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The pass ends here without rethrowing, so no crash reaches the RecyclerView.
            e.printStackTrace();
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return BalanceLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Example: 0.03 at density 3.0 gives 0.01 ms per pixel.
                return millisecondsPerInch / displayMetrics.density;
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

}
