/*
 * Home screen fragment that hosts three video list fragments in a ViewPager with a tab strip, plus
 * rank and search buttons. The app bar collapses, and the offset listener stores its offset and
 * allows pull-to-refresh in the child lists only while the bar is fully expanded. When a touch
 * ends, the bar snaps either open or to -48dp. Hidden-state changes are passed to each child for
 * visibility tracking, and activity results go to the first child. The root view is inflated once
 * and reused whenever `onCreateView` runs again.
 */
package com.cmcm.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.behavior.FlingBehavior;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.LogUtils;
import com.cmcm.view.CustomViewPager;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;
import java.util.List;

public class HomePageFra extends BaseFra implements View.OnClickListener,VideoListFragment.IVideoListFraCallBack{
    public static int currentTab;
    /**
     * Filled in the constructor in pager order (video list, new, nearby); `tabTitles` holds one
     * title per entry in the same order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    List<String > tabTitles;
    private ViewPagerAdapter pagerAdapter;
    private SmartTabLayout tabLayout;
    ViewPager viewPager;

    private LowMemImageView rankImage;
    private LowMemImageView searchImage;

    private VideoListFragment videoListFragment=new VideoListFragment();
    private VideoNewFra newFragment;
    private VideoNearbyFra nearbyFragment;

    CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;
    FlingBehavior flingBehavior;
    /**
     * Last app bar offset: 0 when fully expanded, negative as the bar collapses. The snap logic on
     * touch release reads it.
     */
    int verticalOffset;

    /**
     *0 follow 1 feature 2 new 3 nearby
     */
    private int currentPage = 0;
    private boolean firstShow = true;

    private ImageView redPoint;

    /**
     * The children are created with the fragment, so the listeners and `onHiddenChanged` can reach
     * them before any view exists.
     */
    public HomePageFra() {
        fragments.add(videoListFragment);
        newFragment=new VideoNewFra();
        fragments.add(newFragment);
        nearbyFragment=new VideoNearbyFra();
        fragments.add(nearbyFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call builds the views; later calls reuse `mRootView` and only rerun the
        // login check and page selection.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fra_home_page_new, container, false);
            if(tabTitles==null){
                tabTitles=new ArrayList<>();
            }
            // Cleared before filling so there are exactly three titles, one per fragment.
            tabTitles.clear();
            tabTitles.add(getString(R.string.home_title_feature_str));
            tabTitles.add(getString(R.string.home_title_newv_str));
            tabTitles.add(getString(R.string.home_title_new_str));

            tabLayout = (SmartTabLayout) mRootView.findViewById(R.id.home_tabs);
            viewPager = (ViewPager) mRootView.findViewById(R.id.home_page_view_pager);
            pagerAdapter = new ViewPagerAdapter(act.getSupportFragmentManager(), fragments, tabTitles);
            viewPager.setAdapter(pagerAdapter);
            // A limit of 4 is more than the three pages, so each page stays alive once it has been
            // created.
            viewPager.setOffscreenPageLimit(4);

            tabLayout.setViewPager(viewPager);

            // Must run after `setViewPager`, because that call creates the tab views.
            redPoint = (ImageView) tabLayout.getTabAt(0).findViewById(R.id.home_tab_red_point) ;

            rankImage = (LowMemImageView) mRootView.findViewById(R.id.home_rank_img);
            rankImage.setOnClickListener(this);
            searchImage = (LowMemImageView) mRootView.findViewById(R.id.home_search_img);
            searchImage.setOnClickListener(this);
            currentPage = 0;
            coordinatorLayout = (CoordinatorLayout) mRootView.findViewById(R.id.coordinator_layout);
            appBarLayout = (AppBarLayout) mRootView.findViewById(R.id.app_bar_layout);
            appBarLayout.addOnOffsetChangedListener(offsetListener);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
            // The layout must give the app bar a `FlingBehavior`, or this cast throws.
            flingBehavior = (FlingBehavior) behavior;
            flingBehavior.setOnMotionEventListener(new FlingBehavior.OnMotionEventListener() {
                @Override
                public void onMotionEvent(MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // 对齐界面
                            int offset = DimenUtils.dpToPx(48);
                            if (verticalOffset != 0 && Math.abs(verticalOffset) >= offset / 2) {
                                flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, -offset);
                            } else if (Math.abs(verticalOffset) != offset && Math.abs(verticalOffset) < offset / 2) {
                                flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, 0);
                            }
                            ((CustomViewPager)viewPager).setPagingEnabled(true);
                            break;
                    }
                }
            });
        }
        // `currentPage` is always 0 here, so a logged-out user is sent to login each time the view
        // is created.
        ensureLogin(currentPage);
        selectPage(currentPage);

        return mRootView;
    }

    /**
     * Refresh is enabled only at offset exactly 0, so a pull-down gesture expands the bar before
     * it can start a refresh.
     */
    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            HomePageFra.this.verticalOffset = verticalOffset;
            if(videoListFragment!=null){
                if (videoListFragment.refreshLayout != null) {
                    videoListFragment.refreshLayout.setEnabled(verticalOffset==0);
                }
            }
            if(newFragment!=null){
                if (newFragment.refreshLayout != null) {
                    newFragment.refreshLayout.setEnabled(verticalOffset==0);
                }
            }
            if(nearbyFragment!=null){
                if (nearbyFragment.swipeRefresh != null) {
                    nearbyFragment.swipeRefresh.setEnabled(verticalOffset==0);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added when the view was built.
        appBarLayout.removeOnOffsetChangedListener(offsetListener);
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only tab 0 needs login. The login screen is started from the application context with the
     * parameters 2 and 5.
     */
    private static void ensureLogin(int tab) {
        if (tab == 0) {
            if (!AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
            }
        }
    }

    /**
     * An index at or beyond the page count is ignored; for example index 3 does nothing with three
     * pages.
     */
    private void selectPage(int pageIndex) {
        if (pagerAdapter.getCount() > pageIndex) {
            viewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each title click runs the login check for its index and then switches page, so only
            // index 0 can open login.
            case R.id.home_title_follow:
                ensureLogin(0);
                selectPage(0);
                break;
            case R.id.home_title_feature:
                ensureLogin(1);
                selectPage(1);
                break;
            case R.id.home_title_new:
                ensureLogin(2);
                selectPage(2);
                break;
            case R.id.home_title_nearby:
                ensureLogin(3);
                selectPage(3);
                break;
            case R.id.home_rank_img:
                //排行榜
                RankingListAct.start(act);
                break;

            case R.id.home_search_img:
                SearchActivity.start(act);
                break;

        }
    }

    /**
     * Keeps the list references it is given and drops its own initial lists, so changes to the
     * fragment's lists appear here.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // `titles` needs at least as many entries as `fragments`, or this throws for the last
            // pages.
            return titles.get(position);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.log();
        if (videoListFragment != null) {
            videoListFragment.isDisabled=hidden;
            videoListFragment.onHiddenStateChanged();
        }
        if (nearbyFragment != null) {
            if(nearbyFragment.isBlocked!=hidden) {
                boolean bVisible = nearbyFragment.isActiveVisible();
                nearbyFragment.isBlocked = hidden;
                nearbyFragment.updateVisibility(bVisible);
                nearbyFragment.reportShow();
            }
        }
        if (newFragment != null) {
            if(newFragment.hidden!=hidden){
                // Tracking state is captured before `hidden` changes; a switch from tracking to
                // not tracking triggers `reportAndClear` before the show is tracked.
                Boolean be=newFragment.shouldTrack();
                newFragment.hidden=hidden;
                if(be&&!newFragment.shouldTrack()){
                    newFragment.reportAndClear();
                }
                newFragment.trackHomeShow();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (videoListFragment != null) {
            videoListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
