/*
 * Gives every RecyclerView item the same inset on all sides, the width space left and right and
 * the height space top and bottom, so neighbouring items end up twice that value apart, for
 * example 8 + 8 = 16.
 */
package com.meicam.nvcheez.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int m_widthSpace;
    int m_heightSpace;
    public SpaceItemDecoration(int widthSpace,int heightSpace){
        m_widthSpace=widthSpace;
        m_heightSpace=heightSpace;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left=m_widthSpace;
        outRect.right=m_widthSpace;
        outRect.bottom=m_heightSpace;
        outRect.top=m_heightSpace;


    }
}
