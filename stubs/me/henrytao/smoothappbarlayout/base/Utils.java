// Stand-in for SmoothAppBarLayout (me.henrytao.smoothappbarlayout, not served by any registry): syncOffset
// scrolls a page's view so that it lines up with the app bar's offset.
package me.henrytao.smoothappbarlayout.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

public class Utils {
    /** Returns true when scrollTarget was moved to -verticalOffset. */
    public static boolean syncOffset(SmoothAppBarLayout smoothAppBarLayout, View target, int verticalOffset, View scrollTarget) {
        if (scrollTarget == null || target == scrollTarget) {
            return false;
        }
        int wanted = Math.max(0, -verticalOffset);
        if (scrollTarget instanceof RecyclerView) {
            RecyclerView.LayoutManager manager = ((RecyclerView) scrollTarget).getLayoutManager();
            if (manager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) manager).scrollToPositionWithOffset(0, -wanted);
                return true;
            }
            return false;
        }
        scrollTarget.scrollTo(0, wanted);
        return true;
    }
}
