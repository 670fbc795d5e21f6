// Stand-in for SmoothAppBarLayout (me.henrytao.smoothappbarlayout, not served by any registry): a pager adapter
// that hands out the observable page at a position.
package me.henrytao.smoothappbarlayout.base;

public interface ObservablePagerAdapter {
    ObservableFragment getObservableFragment(int position);
}
