/*
 * Serves a list of MsgGridFragment pages to a ViewPager, one page per list entry, and
 * FragmentStatePagerAdapter saves and removes pages that move off screen.
 */
package com.torrovex.cmvideo.chat.emoji;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class MsgPagerAdapter extends FragmentStatePagerAdapter {
    private List<MsgGridFragment> fragments;

    public MsgPagerAdapter(FragmentManager fragmentManager, List<MsgGridFragment> list) {
        super(fragmentManager);
        this.fragments = list;
    }

    @Override // android.support.v4.app.FragmentStatePagerAdapter
    public final Fragment getItem(int i) {
        // The caller's list is held by reference, so changes to it change both the pages returned
        // and the page count.
        return this.fragments.get(i);
    }

    @Override // android.support.v4.view.PagerAdapter
    public int getCount() {
        return this.fragments.size();
    }
}
