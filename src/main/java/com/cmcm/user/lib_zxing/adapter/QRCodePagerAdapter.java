/*
 * Serves a fixed list of fragments to a ViewPager. Page i is the list's i-th fragment and the
 * count is the list's size, so the caller's list order is the page order.
 */
package com.cmcm.user.lib_zxing.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of the QR code screen: my QR card and the scanner.
 */
public class QRCodePagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final List<Fragment> fragments;

    public QRCodePagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        // The caller's list is kept by reference, so the page count follows its size.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
