/*
 * Hosts a two-page ViewPager with a map page (GlobalMapFragment) and a country list page
 * (GlobalCountryFragment), plus a tab bar for switching between them. The tap time given to start
 * travels through an intent extra into the map fragment. Tab clicks, page swipes and the list
 * fragment's onMapClick callback all go through selectMapTab or selectCountryTab and
 * setCurrentItem, which keeps tab styling and bar visibility matched to the visible page. Page
 * animations are slowed to a fixed duration by injecting FixedSpeedScroller through reflection.
 */
package com.cmcm.user.global.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


public class GlobalListNewActivity extends BaseActivity implements View.OnClickListener, GlobalCountryFragment.OnMapClickListener {

    private ViewPager viewPager;
    private TextView countryTab;
    private TextView mapTab;
    private View selectLayout;
    private List<String> titles;
    private MyPagerAdapter pagerAdapter;
    private GlobalMapFragment mapFragment;
    private GlobalCountryFragment countryFragment;
    private List<Fragment> fragments;
    private ImageView closeButton;
    private View barLayout;
    private View barLayout1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_country_new);

        barLayout = findViewById(R.id.fl_bar);
        barLayout1 = findViewById(R.id.fl_bar1);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = findViewById(R.id.global_view_pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        // Reflection writes a FixedSpeedScroller into ViewPager's declared field d so that page
        // changes animate over 600 ms. If the field is missing or cannot be set, the catch blocks
        // leave the pager unchanged.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("d");
            // 保证可见
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
            // 设置我们自己的 Scroller
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            // keep the default scroller
        } catch (IllegalArgumentException e) {
            // keep the default scroller
        } catch (IllegalAccessException e) {
            // keep the default scroller
        }


        mapTab = findViewById(R.id.tv_map);

        mapTab.setOnClickListener(this);
        countryTab = findViewById(R.id.tv_coutry);
        countryTab.setOnClickListener(this);
        selectLayout = findViewById(R.id.rl_global_select);

        // 默认选中
        selectMapTab();

        // Titles and fragments are built in the same order, with index 0 as the map and index 1 as
        // the list. getCount uses titles.size, so both lists must stay the same length.
        titles = new ArrayList<>();
        titles.add(getString(R.string.global_new_map));
        titles.add(getString(R.string.global_new_list));


        Intent intent = getIntent();
        // When the extra is absent, the time falls back to now, so the map fragment's timing
        // starts from activity creation.
        long clickTime = System.currentTimeMillis();
        if (intent != null) {
            clickTime = intent.getLongExtra("global_click_time", clickTime);
        }

        fragments = new ArrayList<>();
        mapFragment = GlobalMapFragment.newInstance(clickTime);
        fragments.add(mapFragment);

        countryFragment = GlobalCountryFragment.newInstance();
        // Lets the list page ask this activity to switch to the map through onMapClick.
        countryFragment.mapClickListener = this;
        fragments.add(countryFragment);

        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // With two pages and a limit of 1, both fragments stay attached, so the map keeps its
        // state while the list is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.requestTransparentRegion(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes restyle the tab bar too: page 0 is the map, and any other page is the
                // list.
                if (position == 0) {
                    selectMapTab();
                } else {
                    selectCountryTab();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens on the list page. The pager starts at 0, so this fires onPageSelected(1), which
        // calls selectCountryTab after the map styling applied above.
        viewPager.setCurrentItem(1);

    }

    /**
     * 选中地图页面
     */
    void selectMapTab() {
        selectLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        // The map tab gets dark text on the selected background, and the list tab gets white text
        // with no background. selectCountryTab does not restyle the tabs because it hides the
        // whole selector.
        mapTab.setTextColor(0xff333333);
        mapTab.setBackgroundResource(R.drawable.bg_global_item_selected);
        countryTab.setTextColor(0xffffffff);
        countryTab.setBackgroundResource(0);

        barLayout1.setVisibility(View.VISIBLE);
    }

    /**
     * 选中列表页面
     */
    void selectCountryTab() {
        // On the list page, the selector, close button and second bar are all hidden. Only
        // selectMapTab makes them visible again.
        selectLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        barLayout1.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A tab click styles the tabs first and then moves the pager. The resulting onPageSelected
        // applies the same styling a second time.
        if (v == mapTab) {
            selectMapTab();
            viewPager.setCurrentItem(0);
        } else if (v == countryTab) {
            selectCountryTab();
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the activity's prebuilt fragments by position. FragmentPagerAdapter keeps each one
     * in the fragment manager once it has been created.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }
    }

    /**
     * Forces every scroll to last 600 ms. The five-argument form discards the caller's duration,
     * and the four-argument form, which would otherwise use Scroller's default, gets the same
     * value.
     */
    public static class FixedSpeedScroller extends Scroller {

        private int duration = 600;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    @Override
    public final void onMapClick() {
        // Called by the list fragment. Applies map styling, then moves to page 0.
        selectMapTab();
        viewPager.setCurrentItem(0);
    }

    public static void start(Context context, long clickTime) {
        // The extra key matches the one read in onCreate. Callers pass the moment of the user's
        // tap so the map page can report load durations.
        Intent intent = new Intent(context, GlobalListNewActivity.class);
        intent.putExtra("global_click_time", clickTime);
        context.startActivity(intent);
    }

}
