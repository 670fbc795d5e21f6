/*
 * Builds one tab per page of a ViewPager's adapter inside a horizontal strip and keeps the tabs in
 * step with the pager through one internal page listener. As the pager scrolls, that listener
 * slides the strip's indicator between the current and the next tab by the scroll fraction. It
 * also scrolls this view to keep that tab centred, then passes each event on to an optional caller
 * listener. The tab views' selected state follows onPageSelected, and tapping a tab sets the
 * pager's current item.
 */
package com.cmcm.record.game.smarttablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * A row of tabs bound to a ViewPager: one tab per page, titled from the adapter's page titles,
 * with a line under the selected one; a tap on a tab shows its page.
 */
public class SmartTabLayout extends HorizontalScrollView {

    /**
     * The only child of this scroll view; it holds the tab views and draws the indicator.
     */
    private final TabStrip tabStrip;
    /**
     * Zero means no custom layout was given, so plain centred white text views are built instead.
     */
    private final int customTabLayoutId;
    private final int customTabTextViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    /**
     * A single instance, so it can be removed from an old pager before it is added to a new one.
     */
    private final InternalViewPagerListener internalPageListener = new InternalViewPagerListener();

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartTabLayout, defStyle, 0);
        // Both ids come from XML attributes; a custom layout given without a text view id yields
        // tabs with no title.
        customTabLayoutId = a.getResourceId(R.styleable.SmartTabLayout_stl_customTabTextLayoutId, 0);
        customTabTextViewId = a.getResourceId(R.styleable.SmartTabLayout_stl_customTabTextViewId, 0);
        int indicatorColor = a.getColor(R.styleable.SmartTabLayout_stl_indicatorColor, Color.WHITE);
        a.recycle();
        tabStrip = new TabStrip(context);
        // Starts with one color; setSelectedIndicatorColors can replace it with several.
        tabStrip.colors = new int[]{indicatorColor};
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Colors are picked by tab index modulo their count, so with three colors tab 4 uses the
     * second; an empty array draws no line.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /**
     * This listener is not added to the pager; the internal listener forwards each event to it
     * after updating the tabs.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Rebuilds the tabs from scratch and first unhooks the old pager so it no longer moves them. A
     * null pager, or one that has no adapter yet, leaves the strip empty and unhooked. Later
     * changes to the adapter's pages do not rebuild the tabs, so call this again after them.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(internalPageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.addOnPageChangeListener(internalPageListener);
            populateTabStrip();
        }
    }

    public View getTabAt(int position) {
        return tabStrip.getChildAt(position);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A custom layout is inflated once per tab, and its title view is looked up by the
            // custom text view id.
            if (customTabLayoutId != 0) {
                tabView = inflater.inflate(customTabLayoutId, tabStrip, false);
                titleView = customTabTextViewId != 0 ? (TextView) tabView.findViewById(customTabTextViewId) : null;
            } else {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                // 16 dp of side padding, e.g. 48 px at density 3.
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                textView.setPadding(pad, 0, pad, 0);
                textView.setTextColor(Color.WHITE);
                tabView = textView;
                titleView = textView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is a per-iteration copy of i, so each tab opens its own page.
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives each tab an equal share of the strip's width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            tabStrip.addView(tabView, lp);
            // Marks the pager's current page as selected from the start, because onPageSelected
            // fires only on later changes.
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedTab = tabStrip.getChildAt(tabIndex);
        if (selectedTab == null) {
            return;
        }
        // Example: a 200-px tab at left 400, halfway to the next tab (offset 0.5), gives x = 500.
        // In a 600-px-wide view the scroll goes to 500 - (600 - 200) / 2 = 300, which centres the
        // moving tab.
        int x = selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth());
        scrollTo(x - (getWidth() - selectedTab.getWidth()) / 2, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the scroll and positionOffset the fraction
            // towards the next one, so the indicator and the scroll both follow the finger.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the tabs' selected state changes here; the indicator moves from onPageScrolled.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The tabs themselves, with the selected tab's line drawn under it. */
    private static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int indicatorThickness;
        private int[] colors;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // 2 dp, e.g. 6 px at density 3.
            indicatorThickness = (int) (2 * getResources().getDisplayMetrics().density);
        }

        /**
         * Repaints so the indicator lands between tabs position and position + 1 by the given
         * fraction.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // Nothing is drawn before tabs exist or while no colors are set.
            if (selected == null || colors == null || colors.length == 0) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // A linear blend of the two tabs' edges. At offset 0.25, moving from a tab
                // spanning 0-100 to one spanning 100-250, the line spans 25 to 137.5.
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
            }
            indicatorPaint.setColor(colors[selectedPosition % colors.length]);
            // The line lies along the strip's bottom edge and is indicatorThickness pixels tall.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
