// Stand-in for SmoothAppBarLayout (me.henrytao.smoothappbarlayout, not served by any registry): a page whose
// scrolling view follows the app bar's offset.
package me.henrytao.smoothappbarlayout.base;

import android.view.View;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

public interface ObservableFragment {
    View getScrollTarget();

    boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View target, int verticalOffset);
}
