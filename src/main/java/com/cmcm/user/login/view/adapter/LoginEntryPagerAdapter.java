/*
 * Pages a list of fragments by position, treating a null or empty list as zero pages and returning
 * null for an empty list or a position outside the list.
 */
package com.cmcm.user.login.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class LoginEntryPagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = LoginEntryPagerAdapter.class.getCanonicalName();
	private List<Fragment> fragments;

	protected LoginEntryPagerAdapter() {
		super(null);
	}

	@Override
	public final Fragment getItem(int pos) {
		Fragment fragment = null;
		if (fragments != null && !fragments.isEmpty()) {

			// Example: with three fragments, positions -1 and 3 give null and position 2 gives the
			// third fragment.
			if (pos < 0) {
				return null;
			}else if (pos >= fragments.size()) {
				return null;
			} else {
				fragment = fragments.get(pos);
			}
		}
		return fragment;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (fragments != null) {
			if (fragments.isEmpty()) {
				count = 0;
			} else {
				count = fragments.size();
			}
		}
		return count;

	}
}
