/*
 * Hosts two pages for the same user, a personal page and a moments page, in a ViewPager under a
 * PinnedView tab strip. The arguments supply the user id and each page's data code, which
 * onViewCreated passes to the child fragments. Page changes update the strip and, inside
 * AnchorAct, its tab indicator, while taps on the strip move the pager, so the pager and tabs stay
 * in step.
 */
package com.cmcm.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.view.adapter.DynamicFragmentPagerAdapter;
import com.cmcm.dynamic.view.widget.PinnedView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;

import java.util.ArrayList;
import java.util.List;

public class AncPersonalMomentsFra extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
														PinnedView.Callback{
	/**
	 * Set in onAttach by a cast, so the host must be a BaseActivity; any other activity makes the
	 * cast throw ClassCastException.
	 */
	protected BaseActivity activity = null;
	private boolean resumed = false;

	private PinnedView pinnedView = null;
	private ViewPager viewPager = null;
	private DynamicFragmentPagerAdapter pagerAdapter = null;

	private List<BaseFra> fragments = null;
	private AncPersonalFragment personalFragment = null;
	private AncMomentsFragment momentsFragment = null;
	private String uid = null;

	private int personalCode;
	private int momentsCode;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			uid = getArguments().getString("mUid");
			// Both codes default to 0 when the arguments omit them.
			personalCode = getArguments().getInt("personalCode", 0);
			momentsCode = getArguments().getInt("momentsCode", 0);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_like, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pinnedView = (PinnedView)view.findViewById(R.id.layout_tabs);
		viewPager = (ViewPager)view.findViewById(R.id.view_pager_detail);
		ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
		params.height = (int) DimenUtils.dp2px(42f);
		pinnedView.setLayoutParams(params);

		PinnedView pv = pinnedView;
		String tab1 = getString(R.string.profile_menue_personal);
		String tab2 = getString(R.string.profile_menue_moments);
		// The labels replace the strip's defaults only when both strings are non-empty; otherwise
		// hasTitles is left unchanged.
		if (!TextUtils.isEmpty(tab1) && !TextUtils.isEmpty(tab2)) {
			pv.commentLabel = tab1;
			pv.likeLabel = tab2;
			pv.commentsText.setText(pv.commentLabel);
			pv.likesText.setText(pv.likeLabel);
			pv.hasTitles = true;
		}
		pinnedView.setCallback(this);

		personalFragment = AncPersonalFragment.newInstance(uid, personalCode);
		momentsFragment = AncMomentsFragment.newInstance(uid, momentsCode);

		fragments = new ArrayList<BaseFra>();
		// The list order fixes the page indices used by selectTab and onTabSelected.
		fragments.add(personalFragment);
		fragments.add(momentsFragment);

		ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
		// On the logged-in user's own page the pager fills the screen below the status bar; for
		// any other user a further 48dp is taken off.
		if (TextUtils.equals(uid, AccountManager.getInstance().getUid())) {
			lp.height = (int)(BloodEyeApplication.screenHeight - DimenUtils.getStatusBarHeight() );

		} else {
			lp.height = (int)(BloodEyeApplication.screenHeight - DimenUtils.getStatusBarHeight() - DimenUtils.dp2px(48f));
		}
		viewPager.setLayoutParams(lp);
		// The child fragment manager ties the pages' lifecycles to this fragment.
		pagerAdapter = new DynamicFragmentPagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity)activity;
	}

	@Override
	public void onClick(View v) {
		v.getId();

	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While pages are being dragged, AnchorAct's scroll container is told not to scroll;
		// nothing in this class turns scrolling back on.
		if (activity instanceof AnchorAct) {
			AnchorAct.getScrollContainer().setIsCanScroll(false);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Indices follow the list order set in onViewCreated: 0 is the personal page, 1 the
		// moments page.
		pinnedView.selectTab(position);
		if (activity instanceof AnchorAct) {
			AnchorAct.getTabIndicator().setSelectedTab(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public final void onTabSelected(int index) {
		// When the page changes, the pager calls onPageSelected, which then marks the tab in the
		// strip and indicator.
		viewPager.setCurrentItem(index);
	}

}
