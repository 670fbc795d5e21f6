/*
 * Hosts earnings records in swipeable tabs: an income tab always, and a spending tab only when the
 * cloud config enables it. Titles and fragments are built as two parallel lists guarded by the
 * same flag, so index i of one matches index i of the other. The pager adapter reads both by
 * position, and the tab layout draws its tabs from that adapter.
 */
package com.cmcm.user.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.personal.fragment.IncomeFragment;
import com.cmcm.user.personal.fragment.SpendingFragment;
import com.cmcm.util.CloudConfigDefine;

import java.util.ArrayList;
import java.util.List;

public class EarningsRecordActivity extends BaseActivity implements View.OnClickListener {
    private List<String> titles;
    private List<Fragment> fragments;
    private View backButton;
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    public static void start(Context context) {
        Intent homeIntent = getBaseIntent(context, EarningsRecordActivity.class);
        context.startActivity(homeIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceStatae) {
        super.onCreate(savedInstanceStatae);
        setContentView(R.layout.earnings_record_activity);

        titles = new ArrayList<>(2);
        titles.add(getString(R.string.title_tab_income));
        // Both lists must stay the same length, because getPageTitle indexes titles by the
        // fragment's position.
        if (CloudConfigDefine.isSpendingTabShow()) {
            titles.add(getString(R.string.title_tab_spending));
        }
        fragments = new ArrayList<>(2);
        fragments.add(new IncomeFragment());
        if (CloudConfigDefine.isSpendingTabShow()) {
            fragments.add(new SpendingFragment());
        }
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        tabLayout = (SmartTabLayout) findViewById(R.id.stl);
        viewPager = (ViewPager) findViewById(R.id.vp_earnings);
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // The adapter is set first because the tab layout builds its tabs from the pager's
        // adapter.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Serves fragments and titles straight from the lists passed in, not from copies. Later
     * changes to those lists therefore show up in the adapter.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;
        List<String> titles;

        public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // A null fragment list reports zero pages.
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
