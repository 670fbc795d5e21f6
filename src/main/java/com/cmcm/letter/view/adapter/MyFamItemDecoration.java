/*
 * Adds a gap of DimenUtils.dpToPx(8.0F) below every item of the RecyclerView it decorates, leaving
 * the other sides at the zero offsets the base class sets.
 */
package com.cmcm.letter.view.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class MyFamItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = DimenUtils.dpToPx(8.0F);
    }
}
