/*
 * Shows every item of a SpinnerAdapter as its own child view and lays them out in one line along
 * an axis, stepping by the first child's size, shifted so the selected item sits at the rest line
 * (the centre, or the start). Touch moves add to a drag offset that only shifts the layout. On
 * release, settle turns that offset into a whole number of items and moves the selection. Any
 * adapter change rebuilds all children through the observer, and every selection change reaches
 * the OnItemSelectedListener through onSelectionChanged.
 */
package com.cmcm.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

/**
 * A row (orientation 1) or column (orientation 2) of adapter items that is dragged by touch and
 * comes to rest with one item, the selection, on the centre line.
 */
public class TosGallery extends AdapterView<SpinnerAdapter> {

    /**
     * Any orientation value other than VERTICAL is treated as a row by every axis check below.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    private SpinnerAdapter adapter;
    private int orientation = HORIZONTAL;
    private int gravity = Gravity.CENTER;
    private float unselectedAlpha = 0.5f;
    private boolean slotInCenter;
    /**
     * Adapter position of the selection; it is also the child index, because rebuild adds one
     * child per item in adapter order.
     */
    private int selectedPosition;
    /**
     * Pixels the items are shifted by the current drag along the axis; positive moves them toward
     * the end, and settle or setSelection set it back to 0.
     */
    private int dragOffset;
    /**
     * Last touch coordinate on the axis, so each move event adds only the change since the
     * previous one.
     */
    private float lastTouch;
    /**
     * Step between items, taken from the first child in onLayout and never below 1 there; it stays
     * 0 until a layout with children, which settle checks.
     */
    private int itemSize;

    /**
     * Any change or invalidation of the data throws away all children and builds them again.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public TosGallery(Context context) {
        this(context, null);
    }

    public TosGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TosGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The observer leaves the old adapter first, so that adapter's changes no longer rebuild
        // this gallery.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter always starts at the first item, without telling the listener.
        selectedPosition = 0;
        rebuild();
    }

    @Override
    public View getSelectedView() {
        // Null when the selection has no child, such as with an empty adapter.
        return selectedPosition < getChildCount() ? getChildAt(selectedPosition) : null;
    }

    @Override
    public void setSelection(int position) {
        // Out-of-range positions and a missing adapter are ignored; a pending drag is dropped so
        // the selection lands exactly on the rest line.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        dragOffset = 0;
        if (position != selectedPosition) {
            selectedPosition = position;
            onSelectionChanged();
        }
        requestLayout();
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** 1 lays the items in a row, 2 in a column. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    /** Alpha of the items other than the selection. */
    public void setUnselectedAlpha(float unselectedAlpha) {
        this.unselectedAlpha = unselectedAlpha;
        requestLayout();
    }

    /** When set, the selection rests on the centre line; otherwise at the start. */
    public void setSlotInCenter(boolean slotInCenter) {
        this.slotInCenter = slotInCenter;
        requestLayout();
    }

    /** The centre line along the scrolling axis, inside the padding. */
    protected int getCenterOfGallery() {
        if (orientation == VERTICAL) {
            // Example: height 400 with padding 20 top and 0 bottom gives 380 / 2 + 20 = 210.
            return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop();
        }
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    /** Called after the selection moves to another item. */
    protected void onSelectionChanged() {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            // Reached only when an adapter is set, since setSelection and settle return early
            // without one.
            listener.onItemSelected(this, getSelectedView(), selectedPosition,
                    adapter.getItemId(selectedPosition));
        }
    }

    private void rebuild() {
        // Every item gets a fresh view from the adapter with no convertView, so the child count
        // equals the adapter count.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = generateDefaultLayoutParams();
                }
                // Passing true stops addViewInLayout from requesting a layout per child; a single
                // request follows the loop.
                addViewInLayout(child, i, lp, true);
            }
            // A shrunk data set pulls the selection back to the last item, or to 0 when empty; the
            // listener is not told.
            if (selectedPosition >= adapter.getCount()) {
                selectedPosition = Math.max(0, adapter.getCount() - 1);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with no limit so each takes its natural size; the gallery's own
        // size comes from the default measure above.
        int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        View first = getChildAt(0);
        // Every item is stepped by the first child's size along the axis, so items of other sizes
        // overlap or leave gaps.
        itemSize = Math.max(1, orientation == VERTICAL ? first.getMeasuredHeight() : first.getMeasuredWidth());
        int start = slotInCenter ? getCenterOfGallery() - itemSize / 2
                : (orientation == VERTICAL ? getPaddingTop() : getPaddingLeft());
        // Shifts the line so the selected item starts at the rest line. Example: centre 250,
        // itemSize 100, selection 3, no drag: start = 200 - 300 = -100, and item 3 lands at -100 +
        // 300 = 200, spanning 200 to 300 around the centre.
        start += dragOffset - selectedPosition * itemSize;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int pos = start + i * itemSize;
            if (orientation == VERTICAL) {
                // Across the axis a column uses the horizontal part of gravity, and a row (below)
                // the vertical part.
                int left = crossStart(getWidth(), getPaddingLeft(), getPaddingRight(), w,
                        gravity & Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.LEFT, Gravity.RIGHT);
                child.layout(left, pos, left + w, pos + h);
            } else {
                int top = crossStart(getHeight(), getPaddingTop(), getPaddingBottom(), h,
                        gravity & Gravity.VERTICAL_GRAVITY_MASK, Gravity.TOP, Gravity.BOTTOM);
                child.layout(pos, top, pos + w, top + h);
            }
            // Alpha is set during layout, which is why setUnselectedAlpha requests a layout.
            child.setAlpha(i == selectedPosition ? 1f : unselectedAlpha);
        }
    }

    /**
     * Start of a child across the axis: at the start padding, flush with the end padding, or
     * otherwise centred in the space between. Example: size 300, paddings 10 and 10, child 80,
     * centred: 10 + (300 - 20 - 80) / 2 = 110.
     */
    private static int crossStart(int size, int padStart, int padEnd, int child, int g, int startG, int endG) {
        if (g == startG) {
            return padStart;
        }
        if (g == endG) {
            return size - padEnd - child;
        }
        return padStart + (size - padStart - padEnd - child) / 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down position is recorded here because, once a move is intercepted, the gallery sees
        // no down event of its own.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouch = axis(ev);
        }
        // Any move takes the gesture from the children, while a tap without movement still reaches
        // them.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = axis(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float now = axis(ev);
                // The int cast drops the fractional part of each step.
                dragOffset += (int) (now - lastTouch);
                lastTouch = now;
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private float axis(MotionEvent ev) {
        return orientation == VERTICAL ? ev.getY() : ev.getX();
    }

    /** Ends a drag on the item nearest the rest line. */
    private void settle() {
        // Before any layout itemSize is 0, so a drag then only resets instead of dividing by zero.
        if (adapter == null || adapter.getCount() == 0 || itemSize == 0) {
            dragOffset = 0;
            return;
        }
        // Dragging toward the start (negative offset) advances the selection. Example: itemSize
        // 100, dragOffset -160: moved = round(1.6) = 2, so the selection moves two items on,
        // clamped to 0 through count - 1.
        int moved = Math.round(-dragOffset / (float) itemSize);
        int target = Math.max(0, Math.min(adapter.getCount() - 1, selectedPosition + moved));
        dragOffset = 0;
        if (target != selectedPosition) {
            selectedPosition = target;
            onSelectionChanged();
        }
        requestLayout();
    }
}
