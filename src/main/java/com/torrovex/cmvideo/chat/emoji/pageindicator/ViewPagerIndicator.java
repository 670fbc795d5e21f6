/*
 * Draws a row of dots, or a column when orientation is not 0, with one dot per item that the
 * attached MsgInputFragment reports through getCurrentPageItemCount, and a filled dot over the
 * current page. Colours, radius, centering, orientation and snap are read from resources in the
 * constructor. setViewPager attaches the source and setCurrentPage moves the highlight; both call
 * invalidate to trigger a redraw. onMeasure sizes the long side to fit the dots and the short side
 * to one dot diameter plus padding. Nothing is drawn until a source is set and it reports at least
 * two items.
 */
package com.torrovex.cmvideo.chat.emoji.pageindicator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.emoji.MsgInputFragment;

public class ViewPagerIndicator extends View {
    private boolean centered;
    public int currentPage;
    private final Paint fillPaint;
    private int orientation;
    private int activePage;
    private float positionOffset;
    private float radius;
    private int selectedPage;
    private final Paint selectedPaint;
    /**
     * When snap is true the highlight sits exactly on selectedPage; when false it is drawn at
     * activePage plus positionOffset times the dot spacing.
     */
    private boolean snap;
    private final Paint strokePaint;
    private MsgInputFragment viewPager;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * In the layout editor resources are not read, so radius stays 0 and orientation stays 0.
     */
    public ViewPagerIndicator(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isInEditMode()) {
            return;
        }
        Resources resources = getResources();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(resources.getColor(R.color.circle_indicator_page_color));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(resources.getColor(R.color.indicator_stroke_color));
        this.strokePaint.setStrokeWidth(resources.getDimension(R.dimen.circle_indicator_stroke_width));
        this.selectedPaint.setStyle(Paint.Style.FILL);
        this.selectedPaint.setColor(resources.getColor(R.color.circle_indicator_fill_color));
        this.radius = resources.getDimension(R.dimen.circle_indicator_radius);
        this.centered = resources.getBoolean(R.bool.circle_indicator_centered);
        this.orientation = resources.getInteger(R.integer.circle_indicator_orientation);
        this.snap = resources.getBoolean(R.bool.circle_indicator_snap);
    }

    public void setViewPager(MsgInputFragment msgInputFragment) {
        this.viewPager = msgInputFragment;
        invalidate();
    }

    /**
     * activePage and selectedPage are both set to i, so the highlight lands on that dot whether or
     * not snap is set.
     */
    public final void setCurrentPage(int i) {
        this.activePage = i;
        this.selectedPage = this.activePage;
        invalidate();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        MsgInputFragment msgInputFragment = this.viewPager;
        if (msgInputFragment == null) {
            return;
        }
        int currentPageItemCount = msgInputFragment.getCurrentPageItemCount();
        // Zero or one item draws no dots.
        if (currentPageItemCount <= 1) {
            return;
        }
        int longSize;
        int paddingLeft;
        int paddingRight;
        int paddingTop;
        // In the vertical case the padding variables hold swapped sides: paddingLeft and
        // paddingRight hold top and bottom, and paddingTop holds left. This lets the following
        // math be written once for the long axis.
        if (this.orientation == 0) {
            longSize = getWidth();
            paddingLeft = getPaddingLeft();
            paddingRight = getPaddingRight();
            paddingTop = getPaddingTop();
        } else {
            longSize = getHeight();
            paddingLeft = getPaddingTop();
            paddingRight = getPaddingBottom();
            paddingTop = getPaddingLeft();
        }
        // Dot centres are 4 radii apart, which is one diameter of dot plus one diameter of gap.
        float dotSpacing = this.radius * 4.0f;
        float shortOffset = paddingTop + this.radius;
        float longOffset = paddingLeft + this.radius;
        if (this.centered) {
            // Example: width 200, no padding, radius 3 and 5 items. longOffset = 3 + 100 - 5*12/2
            // = 73, so the dot centres fall at 73, 85, 97, 109 and 121.
            longOffset += (longSize - paddingLeft - paddingRight) / 2.0f - currentPageItemCount * dotSpacing / 2.0f;
        }
        float fillRadius = this.radius;
        // The fill shrinks by half the stroke width so the ring drawn at the full radius sits
        // outside it. For example, radius 6 with stroke 2 gives a fill radius of 5.
        if (this.strokePaint.getStrokeWidth() > 0.0f) {
            fillRadius -= this.strokePaint.getStrokeWidth() / 2.0f;
        }
        for (int i = 0; i < currentPageItemCount; i++) {
            float dX = i * dotSpacing + longOffset;
            float dY;
            if (this.orientation == 0) {
                dY = shortOffset;
            } else {
                dY = dX;
                dX = shortOffset;
            }
            // The fill is skipped when its colour is fully transparent, and the ring is drawn only
            // when a stroke width has shrunk fillRadius.
            if (this.fillPaint.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, fillRadius, this.fillPaint);
            }
            if (fillRadius != this.radius) {
                canvas.drawCircle(dX, dY, this.radius, this.strokePaint);
            }
        }
        float selectedOffset = (this.snap ? this.selectedPage : this.activePage) * dotSpacing;
        if (!this.snap) {
            selectedOffset += this.positionOffset * dotSpacing;
        }
        float selectedY;
        // In the horizontal case shortOffset is reused to hold the x coordinate, so drawCircle
        // gets (x, y) in both orientations: (selectedOffset + longOffset, original shortOffset)
        // when horizontal, and (shortOffset, selectedOffset + longOffset) when vertical.
        if (this.orientation == 0) {
            selectedY = shortOffset;
            shortOffset = selectedOffset + longOffset;
        } else {
            selectedY = selectedOffset + longOffset;
        }
        canvas.drawCircle(shortOffset, selectedY, this.radius, this.selectedPaint);
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth;
        int measureHeight;
        // When vertical, the width spec goes to measureHeight and the height spec to measureWidth,
        // because the dots then run along the height.
        if (this.orientation == 0) {
            measureWidth = measureWidth(widthMeasureSpec);
            measureHeight = measureHeight(heightMeasureSpec);
        } else {
            measureWidth = measureHeight(widthMeasureSpec);
            measureHeight = measureWidth(heightMeasureSpec);
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }

    private int measureWidth(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        // 1073741824 is MeasureSpec.EXACTLY, which returns the given size as is. Integer.MIN_VALUE
        // is AT_MOST, which caps the wanted size; UNSPECIFIED returns the wanted size.
        if (mode != 1073741824) {
            MsgInputFragment msgInputFragment = this.viewPager;
            if (msgInputFragment == null) {
                // Without an attached source, the offered size is taken.
                return size;
            }
            int currentPageItemCount = msgInputFragment.getCurrentPageItemCount();
            // Wanted width is n diameters, plus (n-1) diameters of gap, plus padding, plus 1 to round
            // up. With n=5, radius 3 and no padding: 30 + 24 + 1 = 55.
            int ceil = (int) (getPaddingLeft() + getPaddingRight() + (currentPageItemCount * 2 * this.radius) + (this.radius * 2 * (currentPageItemCount - 1)) + 1.0f);
            return mode == Integer.MIN_VALUE ? Math.min(ceil, size) : ceil;
        }
        return size;
    }

    private int measureHeight(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode == 1073741824) {
            return size;
        }
        // One diameter plus padding plus 1. For example, radius 3 with no padding wants 7, capped
        // by size under AT_MOST.
        int paddingTop = (int) (getPaddingTop() + (this.radius * 2.0f) + getPaddingBottom() + 1.0f);
        return mode == Integer.MIN_VALUE ? Math.min(paddingTop, size) : paddingTop;
    }
}
