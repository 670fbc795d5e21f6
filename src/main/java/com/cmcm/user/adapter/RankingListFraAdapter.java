/*
 * Pages a caller-supplied list of RankingListFra fragments. fragments starts null and must be
 * assigned before the pager reads getCount or getItem.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cmcm.user.fra.RankingListFra;

import java.util.List;

public class RankingListFraAdapter extends FragmentStatePagerAdapter{
	private Context mContext;

	public List<RankingListFra> fragments;

	public RankingListFraAdapter(FragmentManager fragmentManager, Context c) {
		super(fragmentManager);
		this.mContext = c;
	}

	@Override
    public CharSequence getPageTitle(int position) {
        return "dddd";
    }

	@Override
	public final Fragment getItem(int position) {
		// Returns the stored fragment itself, so position must be within fragments.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
