package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages horizontally, or vertically after setOrientation(VERTICAL): the pages are
 * laid on top of each other and a vertical drag is handed to the pager as a horizontal one. Paging
 * by touch can be switched off (setIsCanScroll) and limited to drags that start in the top
 * availableScrollHeight pixels.
 */
public class DirectionalViewPager extends ViewPager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation = HORIZONTAL;
    public boolean canScroll = true;
    /** True while the pages move, by a drag or settling. */
    public boolean isScrolling;
    /** True while the user drags. */
    public boolean isDragging;
    /** True from a new adapter until the pager has laid its pages out. */
    public boolean pendingPopulate;
    private int availableScrollHeight;

    public DirectionalViewPager(Context context) {
        this(context, null);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                isScrolling = state != SCROLL_STATE_IDLE;
                isDragging = state == SCROLL_STATE_DRAGGING;
            }
        });
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (orientation == VERTICAL) {
            setOverScrollMode(OVER_SCROLL_NEVER);
            setPageTransformer(true, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(position * page.getHeight());
                }
            });
        } else {
            setPageTransformer(false, null);
        }
    }

    public void setIsCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setAvailableScrollHeight(int height) {
        this.availableScrollHeight = height;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        pendingPopulate = true;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        pendingPopulate = false;
    }

    private MotionEvent swapXY(MotionEvent ev) {
        if (orientation != VERTICAL) {
            return ev;
        }
        float width = getWidth();
        float height = getHeight();
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    private boolean touchAllowed(MotionEvent ev) {
        if (!canScroll) {
            return false;
        }
        return !(availableScrollHeight > 0 && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getY() > availableScrollHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchAllowed(ev)) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchAllowed(ev)) {
            return false;
        }
        return super.onTouchEvent(swapXY(ev));
    }
}
