/*
 * Feeds a ViewPager one BaseFra per page from the list given to the constructor. The list is kept
 * by reference, not copied, so page n is element n and the page count is the list's current size.
 */
package com.cmcm.dynamic.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cmcm.user.fra.BaseFra;

import java.util.List;

public class DynamicFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<BaseFra> fragments = null;

    public DynamicFragmentPagerAdapter(FragmentManager fm, List<BaseFra> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a page whose fragment it has not yet added, so
        // the same list instance must keep its order while pages exist.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
