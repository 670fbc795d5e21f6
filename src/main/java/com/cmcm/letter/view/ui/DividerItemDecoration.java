/*
 * Adds a divider of dividerSize (1dp) after each RecyclerView item and paints it. getItemOffsets
 * reserves that space below each item in vertical mode, or to its right otherwise, and onDraw
 * fills the reserved strip. In vertical mode the divider is inset from the left by the parent's
 * left padding plus 12dp, except under the last visible child, where it runs full width. The first
 * headerCount children get no divider.
 */
package com.cmcm.letter.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

/**
 * @describe RecyclerView分隔线
 */

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Light grey fill for the divider strip; backgroundPaint is white and masks the left inset so
     * the divider appears to start at left.
     */
    private Paint dividerPaint = null;
    private Paint backgroundPaint=null;
    private Context context = null;

    //分割线的宽度
    private int dividerSize = DimenUtils.dpToPx(1.0F);

    //headerCount 表示在RecyclerView头部Item的数量:例如头部自定义了一个headerView
    private int headerCount = 0;

    //列表模式
    private int orientation = LinearLayoutManager.VERTICAL;

    public DividerItemDecoration(Context context) {
        this.context = context;

        //初始化画笔工具
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.parseColor("#FFF6F6F6"));
        dividerPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#FFFFFFFF"));
        backgroundPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the visible children are walked, so the dividers follow them as they scroll; top is
        // the child's bottom edge plus its bottom margin, matching the space getItemOffsets
        // reserves.
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft() + DimenUtils.dpToPx(12.0F);
            int right = parent.getWidth() - parent.getPaddingRight();
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + dividerSize;
                if (i >= headerCount) {
                    // The full strip from x 0 is drawn first, then the part up to left is painted
                    // over in white; for the last visible child the white mask is skipped, leaving
                    // a full-width line.
                    c.drawRect(0, top, right, bottom, dividerPaint);
                    if(i!=count-1) {
                        c.drawRect(0, top, left, bottom, backgroundPaint);
                    }
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int count = parent.getChildCount();

            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getRight() + params.rightMargin;
                int right = left + dividerSize;
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Reserves dividerSize below each item (vertical) or to its right, so onDraw paints
            // into empty space instead of over item content.
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }
}
