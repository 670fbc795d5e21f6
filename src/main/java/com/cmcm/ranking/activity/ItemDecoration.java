/*
 * Draws thin grey dividers between RecyclerView items over a white-filled gutter. getItemOffsets
 * reserves dividerSize pixels below each item, or to its right in horizontal mode. onDraw then
 * paints into that reserved strip, choosing the vertical or horizontal pass from the orientation
 * field. Both methods read the same size and orientation, so the painted strip lands exactly in
 * the reserved gap.
 */
package com.cmcm.ranking.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class ItemDecoration extends RecyclerView.ItemDecoration {

    private Context context = null;
    private Paint dividerPaint = null;
    private Paint backgroundPaint = null;
    /**
     * Converted once to pixels at construction; the same value sizes both the reserved offset and
     * the painted rect.
     */
    private int dividerSize = DimenUtils.dpToPx(0.35f);
    /**
     * Number of leading children that get no divider. It is compared with the child's index among
     * the parent's attached children, not with the adapter position.
     */
    private int headerCount = 0;
    private int orientation = 1; // 1为纵向列表，其他为横向列表

    public ItemDecoration(Context context) {
        super();
        this.context = context;
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.parseColor("#D5D5D5"));
        dividerPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#FFFFFFFF"));
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置item之间的间隔,可以在outRect里设置item四周的间隔
     *
     * @param outRect     边界
     * @param view        child view
     * @param parent      RecyclerView
     * @param state       RecyclerView 内部数据管理
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 1) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    /**
     * 在onDraw方法中绘制分割线
     *
     * @param c       画布
     * @param parent  RecyclerView
     * @param state   相关状态
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 1) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts just below the child's bottom margin, which is where getItemOffsets
            // reserved dividerSize pixels.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;
            if (i < headerCount) {//header不画分割线
                continue;
            }
            //画底部分割线
            c.drawRect(0f, (float) top,
                    (float) right, (float) bottom, dividerPaint);

            if (i == childCount - 1) {//最后一项不覆盖左侧区域
                continue;
            }
            //用背景色覆盖左侧padding区域
            c.drawRect(0f, (float)top,
                    (float) left, (float)bottom,
                    backgroundPaint);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The vertical bar sits just after the child's right margin and spans the parent's
            // height inside its top and bottom padding.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;

            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }
}
