/*
 * Marks the dot under the Instagram photo pager that matches the page just selected and clears the
 * rest. Indices in dotViews line up with pager pages, so selecting page 2 gives dot 2 the selected
 * drawable and every other dot the unselected one.
 */
package com.cmcm.user.fra;

import android.support.v4.view.ViewPager;

import com.cmcm.shorts.R;

final class ProfileFragment$3 implements ViewPager.OnPageChangeListener {
    final ProfileFragment fragment;

    ProfileFragment$3(ProfileFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float f, int j) {
    }

    @Override
    public final void onPageSelected(int i) {
        // A page index at or beyond the list size (five dots) matches no dot, so every dot shows
        // as unselected.
        for (int j = 0; j < fragment.dotViews.size(); j++) {
            if (i == j) {
                fragment.dotViews.get(j).setBackgroundResource(R.drawable.dot_ins_selected);
            } else {
                fragment.dotViews.get(j).setBackgroundResource(R.drawable.dot_ins_unselected);
            }
        }
    }
}
