/*
 * Draws a row of page dots: a wider selected drawable at the current index and normal drawables
 * elsewhere, separated by a fixed gap. Each constructor reads the drawables, spacing and page
 * count from the PriMsgGuideIndicatorView styleable attributes. The selected drawable's intrinsic
 * width doubles as the per-page move width that the guide dialog reads. setCurrentIndex moves the
 * wide dot and redraws; updateScroll stores an offset and page and redraws.
 */
package com.cmcm.privatemessage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

public class PriMsgGuideIndicatorView extends View {
    private int pageCount = 0;

    private Drawable normalDrawable = null;
    private Drawable selectedDrawable = null;

    private int currentIndex = 0;
    private int spacing = 0;
    private int normalWidth = 0;
    private int selectedWidth = 0;
    private int itemHeight = 0;

    private boolean currentDrawn = false;

    private int scrollPage = 0;
    private int itemLeft = 0;
    private float scrollOffset = 0.0f;

    public PriMsgGuideIndicatorView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public PriMsgGuideIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }


    public PriMsgGuideIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices used below: 0 selected drawable, 1 normal drawable, 2 spacing, 3 page count.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PriMsgGuideIndicatorView);

        spacing = arr.getDimensionPixelSize(2, 0);

        selectedDrawable = arr.getDrawable(0);
        normalDrawable = arr.getDrawable(1);

        pageCount = arr.getInteger(3, 0);

        // Recycled straight after reading; the sizes below come from the drawables, not the array.
        arr.recycle();

        if (normalDrawable != null) {
            normalWidth = normalDrawable.getIntrinsicWidth();
        }
        if (selectedDrawable != null) {
            selectedWidth = selectedDrawable.getIntrinsicWidth();
            // Item height comes only from the selected drawable, so it stays zero without one.
            itemHeight = selectedDrawable.getIntrinsicHeight();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a page count or either drawable width, the size from super.onMeasure stands.
        if (pageCount != 0 && normalWidth != 0 && selectedWidth != 0) {
            // With selected 20, normal 10, spacing 5 and 4 pages: 20 + 30 + 20 = 70 pixels, then
            // resolved against the parent's spec.
            int contentWidth = selectedWidth + (normalWidth) * (pageCount - 1) + spacing * pageCount;
            int w = resolveSize(contentWidth, widthMeasureSpec);
            int h = resolveSize(itemHeight, heightMeasureSpec);
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(normalDrawable == null) {
            return;
        }
        if(selectedDrawable == null) {
            return;
        }
        // An index at or past pageCount draws no dots at all, including the value pageCount that
        // setCurrentIndex accepts.
        if(currentIndex >= pageCount) {
            return;
        }
        currentDrawn = false;
        for(int i = 0; i < pageCount; i++) {
            Drawable drawable = normalDrawable;

            // Items step by normalWidth + spacing, plus the extra selected width after the selected
            // item. With normal 10 and spacing 5, item 3 starts at 45 when no earlier item is selected.
            itemLeft = (normalWidth + spacing) * i + (i > currentIndex ? selectedWidth - normalWidth : 0);
            // The selected item uses its own width and itemHeight and skips the shared draw below;
            // with selected 20, normal 10, spacing 5 and current 1, item 2 starts at 30 + 10 = 40.
            if (currentIndex == i) {
                currentDrawn = true;
                this.selectedDrawable.setBounds(itemLeft, 0, itemLeft + selectedWidth, 0 + itemHeight);
                this.selectedDrawable.draw(canvas);
                continue;
            } else {
                // Normal items are drawn square, normalWidth on each side.
                drawable.setBounds(itemLeft, 0, itemLeft + normalWidth, 0 + normalWidth);
            }

            drawable.draw(canvas);
        }

    }

    public void setCurrentIndex(int index) {
        // Indexes above pageCount and below zero are ignored without a redraw.
        if (index > pageCount) {
            return;
        }
        if (index < 0) {
            return;
        }

        this.currentIndex = index;

        invalidate();
    }

    public final void updateScroll(int offset, int position) {

        this.scrollOffset = offset;
        this.scrollPage = position;

        invalidate();
    }

    public int getMoveWidth() {
        // The guide dialog uses this as the pixel distance of one page of scrolling.
        return selectedWidth;
    }

}
