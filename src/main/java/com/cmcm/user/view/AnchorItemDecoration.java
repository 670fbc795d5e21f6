/*
 * Paints a divider under RecyclerView rows, drawing the first 12 dp past the left padding in a
 * separate paint.
 */
package com.cmcm.user.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class AnchorItemDecoration extends RecyclerView.ItemDecoration {

    private Paint dividerPaint = new Paint(), leftPaint = new Paint();
    private int dividerHeight;
    boolean includeLast;

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + DimenUtils.dpToPx(12);
        int right = parent.getWidth() - parent.getPaddingRight();

        int childSize = parent.getChildCount();
        // With includeLast false the last visible child gets no divider: 5 children draw 4
        // dividers, and 0 children gives -1 so nothing is drawn.
        if (!includeLast) {
            childSize--;
        }
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            int top = child.getBottom() + layoutParams.bottomMargin;
            int bottom = top + dividerHeight;

            // Draws the full-width bar first, then the left strip over it in leftPaint.
            c.drawRect(0, top, right, bottom, dividerPaint);
            c.drawRect(0, top, left, bottom, leftPaint);
        }
    }

}
