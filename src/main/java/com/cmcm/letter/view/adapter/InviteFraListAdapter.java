/*
 * Pages through a list of fragments supplied at construction, returning the fragment at each
 * position; a null list gives zero pages and null items.
 */
package com.cmcm.letter.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class InviteFraListAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public InviteFraListAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList) {
        super(fragmentManager);
        this.fragments = fragmentList;
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }
}
