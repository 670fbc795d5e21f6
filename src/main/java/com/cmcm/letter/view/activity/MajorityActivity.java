/*
 * Shows two tabs of MajorityFragment pages, participate and sponsor, in a ViewPager bound to a
 * SmartTabLayout. onCreate builds matching title and fragment lists, passes them to
 * ViewPagerAdapter, binds the tab strip to the pager and logs a shorts_battle_manage event.
 * pageChangeListener logs the same event, with the tab position, each time a page is selected. The
 * listener is removed in onDestroy.
 */
package com.cmcm.letter.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.view.fragment.MajorityFragment;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

public class MajorityActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    private List<Fragment> fragments;
    private List<String> titles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_majority);
        // titles and fragments are parallel lists: index 0 is participate and 1 is sponsor, and
        // the adapter reads both by the same position.
        titles = new ArrayList<>(2);

        titles.add(getString(R.string.title_tab_participate));
        titles.add(getString(R.string.title_tab_sponsor));
        fragments = new ArrayList<>(2);
        fragments.add(MajorityFragment.newParticipateFragment());
        fragments.add(MajorityFragment.newSponsorFragment());
        backButton = findViewById(R.id.title_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.title_majority));
        findViewById(R.id.right_button).setVisibility(View.GONE);
        findViewById(R.id.top_text_right).setVisibility(View.GONE);

        tabLayout = (SmartTabLayout) findViewById(R.id.stl);
        viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // The event logged at creation uses source 1, the same value onPageSelected gives for the
        // first tab.
        new BaseTracerImpl("shorts_battle_manage").setInt("battleid", 0)
                .setInt("source", 1).report();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            // Removes the listener added in onCreate, so the pager stops calling into this
            // activity.
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;
        }
    }

    private View backButton;
    private TextView titleView;
    private ViewPagerAdapter pagerAdapter;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            // source is the position plus one: 1 for participate, 2 for sponsor.
            new BaseTracerImpl("shorts_battle_manage").setInt("battleid", 0)
                    .setInt("source", position + 1).report();
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    };


    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        List<Fragment> fragments;
        List<String> titles;

        public ViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the prebuilt fragment for the position instead of creating one.
            // FragmentPagerAdapter calls this when it needs a page's fragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Expects titles to be at least as long as fragments, since positions come from
            // getCount.
            return titles.get(position);
        }
    }

}
