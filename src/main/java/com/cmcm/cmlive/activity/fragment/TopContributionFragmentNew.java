/*
 * Shows a user's contribution rankings as four tabs (daily, weekly, total, top fans), with a
 * SmartTabLayout driving a ViewPager whose pages are TopContributionFragment instances, one per
 * rank type. newInstance stores the arguments in a Bundle, and onViewCreated reads them back
 * before building the title bar, tabs and pager. Selecting a page sets rankType and shows or hides
 * a description row. Tapping that row opens TopFansDescDialog with daily or weekly reward text.
 * setContentVisible shows or hides the content and coordinates with the host activity: a video
 * player has its chat and scrolling paused, and a TopContributionAct is closed through
 * onBackPressed.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.dialog.TopFansDescDialog;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;

import java.util.ArrayList;

public class TopContributionFragmentNew extends BaseFragment implements View.OnClickListener{

    private String userId;
    private String userName;
    private String url;
    private MyPagerAdapter pagerAdapter;
    private TextView titleText;
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private View rootView;
    private Activity activity;
    private boolean isVcall;
    private int fromType;
    public boolean visible = false;

    /**
     * Passes fromType 0, so the pager stays on the first (daily) tab.
     */
    public static TopContributionFragmentNew newInstance(String userid, String username,
                                                         String url, boolean isvcall) {
        return newInstance(userid, username, url, 0, isvcall);
    }

    /**
     * The fields are set for immediate use, and the same values go into the arguments because only
     * the arguments survive when the system recreates the fragment.
     */
    public static TopContributionFragmentNew newInstance(String userid, String username,
                                                         String url, int fromtype, boolean isVcall) {
        TopContributionFragmentNew fragment = new TopContributionFragmentNew();
        fragment.userId = userid;
        fragment.userName = username;
        fragment.url = url;
        fragment.fromType = fromtype;
        fragment.isVcall = isVcall;

        Bundle bundle = new Bundle();
        bundle.putString("fragment_userid", userid);
        bundle.putString("fragment_username", username);
        bundle.putString("fragment_url", url);
        // This key, spelling included, must match the getInt in onViewCreated or fromType silently
        // falls back to 0.
        bundle.putInt("fragment_frome_type", fromtype);
        bundle.putBoolean("fragment_isvcall", isVcall);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView and returned as is if onCreateView runs again,
        // so the view and its state are kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_top_contribution, container, false);
            // An empty click listener makes the root clickable, so it consumes taps instead of
            // letting them reach views underneath.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so setContentVisible, the pager adapter and onClick can check the host's type and
        // state.
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Assumes the fragment was made by newInstance; these reads overwrite the fields from the
        // arguments on every view creation.
        Bundle bundle = getArguments();
        userId = bundle.getString("fragment_userid");
        userName = bundle.getString("fragment_username");
        url = bundle.getString("fragment_url");
        fromType = bundle.getInt("fragment_frome_type", 0);
        isVcall = bundle.getBoolean("fragment_isvcall");

        rootView.findViewById(com.cm.crash.R.id.title).setBackgroundResource(R.color.transparent);
        View leftImage = rootView.findViewById(R.id.left_image);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through setContentVisible(false) so the host activity gets
                // the same notification as any other hide.
                setContentVisible(false);
            }
        });
        TextView rightText = (TextView)rootView.findViewById(R.id.right_text);
        rightText.setVisibility(View.GONE);
        titleText = (TextView)rootView.findViewById(R.id.title_text);
        titleText.setText(getString(R.string.top_contribution_title, userName));
        titleText.setVisibility(View.VISIBLE);
        TextView rightImage = (TextView)rootView.findViewById(R.id.right_image);
        rightImage.setVisibility(View.GONE);
        descView = rootView.findViewById(R.id.rl_top_desc);
        descView.setOnClickListener(this);
        typeText = (TextView)rootView.findViewById(R.id.tv_tops_type);

        viewPager = (ViewPager)rootView.findViewById(R.id.top_view_pager);
        tabLayout = (SmartTabLayout)rootView.findViewById(R.id.top_tabs);
        // Showing the content here also pauses chat and scrolling when the host is the video
        // player.
        setContentVisible(true);
        // The order of these adds fixes positions 0 to 3 to rank types 1 to 4, and both
        // onPageSelected and the fromType jump to position 3 depend on it.
        tabs = new ArrayList<TabItem>();
        tabs.add(new TabItem(1, BloodEyeApplication.getInstance().getString(R.string.randing_list_day_tv_str)));
        tabs.add(new TabItem(2, BloodEyeApplication.getInstance().getString(R.string.randing_list_week_tv_str)));
        tabs.add(new TabItem(3, BloodEyeApplication.getInstance().getString(R.string.randing_list_total_tv_str)));
        tabs.add(new TabItem(4, BloodEyeApplication.getInstance().getString(R.string.task_top_fans)));
        pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page alive once created, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Example: position 1 gives type 2, which shows the row with weekly text;
                // positions 2 and 3 hide it.
                TabItem item = tabs.get(position);
                rankType = item.type;    switch (rankType){
                    case 1:
                        descView.setVisibility(View.VISIBLE);
                        typeText.setText(R.string.top_fans_rewards_for_daily);
                        break;
                    case 2:
                        descView.setVisibility(View.VISIBLE);
                        typeText.setText(R.string.top_fans_rewards_for_weekly);
                        break;
                    case 3:
                    case 4:
                        descView.setVisibility(View.GONE);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // fromType 1 opens the top fans tab (position 3, type 4); any other value leaves the daily
        // tab selected.
        if( fromType == 1){
            viewPager.setCurrentItem(3, true);
        }
    }

    public final void setContentVisible(boolean visible) {
        if (rootView != null) {
            if (visible) {
                rootView.setVisibility(View.VISIBLE);
            } else {
                // Under TopContributionAct the root stays visible, because the activity itself is
                // closed by onBackPressed below.
                if (!(activity instanceof TopContributionAct)) {
                    rootView.setVisibility(View.GONE);
                }
            }
        }

        if (activity != null) {
            // Chat pause and scroll lock follow the content: they are set on show and cleared on
            // hide, and hiding also calls removeTopContribution on the player's current fragment.
            if (activity instanceof CMVideoPlayerActivity) {
                ((CMVideoPlayerActivity) activity).mCurrentFragment.setChatPaused(!visible);
                ((CMVideoPlayerActivity) activity).mCurrentFragment.setScrollEnabled(!visible);
                if (!visible) {
                    ((CMVideoPlayerActivity) activity).mCurrentFragment.removeTopContribution();
                }
            } else if (activity instanceof TopContributionAct) {
                if (!visible) {
                    activity.onBackPressed();
                }
            }
        }
        // Records the last requested state even when rootView was still null.
        this.visible = visible;
    }
    View descView;
    TextView typeText;

    @Override
    public void onClick(View v) {
        if(v == descView){

            // Returns without a dialog if the host is gone or finishing, or the fragment is not
            // shown, so nothing is attached to a closing window.
            if(activity == null || activity.isDestroyed() || activity.isFinishing() || !isVisible()){
                return;
            }
            TopFansDescDialog dialog = TopFansDescDialog.createAndShow(activity);
            // rankType 1 gets the daily text and any other type gets the weekly text; the row
            // itself is only visible for types 1 and 2.
            if(rankType == 1){
                dialog.descText.setText(R.string.top_fans_rewards_desc);
            }else{
                dialog.descText.setText(R.string.top_fans_rewards_week_desc);
            }
        }

    }

    /**
     * Reads the outer fragment's tabs, so the page count and titles follow that list.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter{

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same user, name, url and isVcall, plus its own rank type and
            // whether the host is the video player activity.
            return TopContributionFragment.newInstance(userId,userName,url,tabs.get(position).type,
                    activity instanceof CMVideoPlayerActivity,isVcall);
        }
    }

    /**
     * Pairs a rank type code with the title shown on its tab.
     */
    static final class TabItem{

        public TabItem(int type, String title) {
            this.type = type;
            this.title = title;
        }

        int type;
        String title;
    }

    ArrayList<TabItem> tabs ;
    /**
     * Starts at 1 to match the first tab, so a tap before any page change shows the daily text.
     */
    int rankType = 1;
}
