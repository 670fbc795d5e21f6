/*
 * Decides from a RecyclerView's scroll metrics whether the list is near its end, so more items can
 * be loaded. The remaining distance (range minus offset) is compared with a multiple of the
 * visible extent: 2 or 4 extents for vertical checks, and 2 for both horizontal checks.
 * isLastItemVisible instead compares the adapter's item count with the last visible position.
 * Every check returns false for a null view.
 */
package com.cmcm.util;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LoaderMoreHelper {
    /**
     * 滑动条是否接近最底部
     */
    public static boolean isNearBottom(RecyclerView readView) {
        if (readView != null) {
            // These currentTimeMillis calls discard their results and have no effect on the
            // outcome.
            System.currentTimeMillis();
            int offsetDifference = readView.computeVerticalScrollRange();
            System.currentTimeMillis();
            int offset = readView.computeVerticalScrollOffset();
            System.currentTimeMillis();
            // 可见像素高度
            int extent = readView.computeVerticalScrollExtent();
            System.currentTimeMillis();

            // Range minus offset still includes the visible part. With range 3000, offset 1200 and
            // extent 900, the remainder is 1800, which is at most 1800, so the result is true: at
            // most one more screen lies below the viewport.
            if (offsetDifference - offset <= (extent * 2)) {
                // 到最下面了
                return true;
            }
        }

        return false;
    }

    /**
     * 来点宽容值的底部
     */
    public static boolean isNearBottomWide(RecyclerView readView) {
        if (readView != null) {
            System.currentTimeMillis();
            int offsetDifference = readView.computeVerticalScrollRange();
            System.currentTimeMillis();
            int offset = readView.computeVerticalScrollOffset();
            System.currentTimeMillis();
            // 可见像素高度
            int extent = readView.computeVerticalScrollExtent();
            System.currentTimeMillis();

            // With four extents, range 5000, offset 1500 and extent 900 give 3500, which is at
            // most 3600, so the result is true. isNearBottom would return false for the same
            // values.
            if (offsetDifference - offset <= (extent * 4)) {
                // 到最下面了
                return true;
            }
        }

        return false;
    }

    //水平是否滑到了最右边
    public static boolean isNearHorizontalEnd(RecyclerView readView){
        if (readView != null) {
            System.currentTimeMillis();
            int horizontalRange = readView.computeHorizontalScrollRange();
            System.currentTimeMillis();
            int offset = readView.computeHorizontalScrollOffset();
            System.currentTimeMillis();
            // 可见像素宽度
            int extent = readView.computeHorizontalScrollExtent();
            System.currentTimeMillis();

            if (horizontalRange - offset <= (extent * 2)) {
                // 到最右边了
                return true;
            }
        }

        return false;
    }

    public static boolean isNearHorizontalEndWide(RecyclerView readView){
        if (readView != null) {
            System.currentTimeMillis();
            int horizontalRange = readView.computeHorizontalScrollRange();
            System.currentTimeMillis();
            int offset = readView.computeHorizontalScrollOffset();
            System.currentTimeMillis();
            // 可见像素宽度
            int extent = readView.computeHorizontalScrollExtent();
            System.currentTimeMillis();

            // Uses the same two-extent threshold as isNearHorizontalEnd, so both horizontal checks
            // always agree.
            if (horizontalRange - offset <= (extent * 2)) {
                // 到最右边了
                return true;
            }
        }

        return false;
    }

    /**
     * 当前列表最后一条数据是否处于可见状态。
     */
    public static boolean isLastItemVisible(RecyclerView readView){
        if(readView != null && readView.getAdapter() != null){
            int dataCount = readView.getAdapter().getItemCount();
            int lastVisibleItem = 0;
            RecyclerView.LayoutManager lm = readView.getLayoutManager();
            // GridLayoutManager is a LinearLayoutManager, so both branches call the same method.
            // Any other layout manager leaves lastVisibleItem at 0, which yields true only for a
            // one-item list.
            if (lm instanceof GridLayoutManager) {
                lastVisibleItem = ((GridLayoutManager) lm).findLastVisibleItemPosition();
            } else if (lm instanceof LinearLayoutManager) {
                lastVisibleItem = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
            }

            // With 20 items and position 19 visible, the result is true. A -1 position with zero
            // items fails because of the dataCount > 0 test.
            if((lastVisibleItem + 1) == dataCount && dataCount > 0){
                return true;
            }
        }
        return false;
    }
}
