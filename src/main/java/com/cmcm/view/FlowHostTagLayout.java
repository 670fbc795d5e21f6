/*
 * Lays tag views out left to right, wrapping to a new row when the next tag would pass the
 * available width, and fills itself from a ListAdapter. setAdapter swaps the data observer and
 * clears the children; views are built only when the adapter reports a change, at which point the
 * observer rebuilds every child and attaches a click handler that toggles entries in selectedItems
 * by selectionMode. onMeasure and onLayout apply the same margin-inclusive wrap rule, so sizes and
 * positions agree.
 */
package com.cmcm.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class FlowHostTagLayout extends ViewGroup{
    OnHostTagClickListener tagClickListener;
    int selectionMode;
    /**
     * Maps adapter position to selected state; every rebuild resets each position to false.
     */
    SparseBooleanArray selectedItems;
    private static final String TAG = FlowTagLayout.class.getSimpleName();
    ListAdapter adapter;
    AdapterDataObserver dataObserver;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = 0;

        int rowWidth = 0;
        int rowHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++){
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // measureChild sizes each tag against this layout's specs with its padding taken off.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            MarginLayoutParams lp
                    = (MarginLayoutParams) child.getLayoutParams();
            childWidth += lp.leftMargin + lp.rightMargin;
            childHeight += lp.topMargin + lp.bottomMargin;
            // Example with width 300 and margin-inclusive tag widths 120, 120, 100: the first two
            // share a row at 240, the third would reach 340 and starts a second row, giving width
            // 240 and the two row heights summed. A tag wider than the limit closes an empty row
            // of height 0 and sits alone.
            if (rowWidth + childWidth > widthSize) {
                width = Math.max(width, rowWidth);
                height += rowHeight;
                rowWidth = childWidth;
                rowHeight = childHeight;
            } else {
                rowWidth += childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
        // The open row is closed after the last child. With no children both sizes stay 0.
        width = Math.max(rowWidth, width);
        height += rowHeight;
        // An exact spec overrides the content size; otherwise the wrapped content size is
        // reported.
        width = widthMode == MeasureSpec.EXACTLY ? widthSize : width;
        height = heightMode == MeasureSpec.EXACTLY ? heightSize : height;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        // Rows start at x 0 and y 0 and wrap against the final laid-out width.
        int width = getWidth();
        int cursorX = 0;
        int cursorY = 0;
        int rowHeight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++){
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int widthChild = child.getMeasuredWidth();
            int heightChild = child.getMeasuredHeight();
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int countWidth = lp.leftMargin + widthChild + lp.rightMargin;

            // The cursor moves down by the height of the tallest tag in the row above, margins
            // included, matching the measured height.
            if (cursorX + countWidth > width) {
                cursorX = 0;
                cursorY += rowHeight;
                rowHeight = 0;
            }
            rowHeight = Math.max(rowHeight, lp.topMargin + heightChild + lp.bottomMargin);

            // Each child's box sits inside its margins, offset from the row cursor.
            child.layout(cursorX + lp.leftMargin, cursorY + lp.topMargin,
                    cursorX + lp.leftMargin + widthChild, cursorY + lp.topMargin
                            + heightChild);
            cursorX += lp.leftMargin + widthChild + lp.rightMargin;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs){
        return new MarginLayoutParams(getContext(), attrs);
    }

    public ListAdapter getAdapter(){
        return adapter;
    }

    public void setOnTagClickListener(OnHostTagClickListener onTagClickListener){
        this.tagClickListener = onTagClickListener;
    }

    /**
     * The old observer is unregistered first so the old adapter can no longer rebuild this layout.
     * A null adapter leaves it empty; otherwise no tags show until the new adapter notifies a
     * change.
     */
    public void setAdapter(ListAdapter adapter){
        if (this.adapter != null && dataObserver != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        // remove all views in this layout
        removeAllViews();
        this.adapter = adapter;
        if (this.adapter != null) {
            dataObserver = new AdapterDataObserver();
            this.adapter.registerDataSetObserver(dataObserver);
        }
    }

    protected FlowHostTagLayout(){
        super(null);
    }

    public FlowHostTagLayout(Context context){
        this(context, null);
    }

    public FlowHostTagLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        selectedItems = new SparseBooleanArray();
    }

    final class AdapterDataObserver extends DataSetObserver{
        @Override
        public final void onChanged(){
            super.onChanged();
            removeAllViews();
            // Each item view is requested with no convertView, so nothing is offered for reuse.
            for (int i = 0; i < adapter.getCount(); i++) {
                selectedItems.put(i, false);
                final View childView = adapter.getView(i, null, FlowHostTagLayout.this);
                // Adding with fresh zero-margin wrap_content params replaces any layout params the
                // item view carried.
                FlowHostTagLayout.this.addView(childView, new MarginLayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                // Captured so each click handler knows its own position.
                final int position = i;
                childView.setOnClickListener(new OnClickListener(){
                    @Override
                    public final void onClick(View v){
                        // selection mode 1 selects a single tag, 2 allows several; any other mode changes nothing
                        if (selectionMode == 1) {
                            if (selectedItems.get(position)) {
                                selectedItems.put(position, false);
                                childView.setSelected(false);
                            } else {
                                // Relies on child index matching adapter position, which holds
                                // because the children were just added in adapter order.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    selectedItems.put(i, false);
                                    FlowHostTagLayout.this.getChildAt(i)
                                            .setSelected(false);
                                }
                                selectedItems.put(position, true);
                                childView.setSelected(true);
                            }
                        } else if (selectionMode == 2) {
                            if (selectedItems.get(position)) {
                                selectedItems.put(position, false);
                                childView.setSelected(false);
                            } else {
                                selectedItems.put(position, true);
                                childView.setSelected(true);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public final void onInvalidated(){
            super.onInvalidated();
        }
    }
}
