/*
 * Builds a ranking screen with one ViewPager page per enabled period (day, week, total, as set by
 * cloud config), a row of text tabs above it and a cursor image that slides under the tabs.
 * onCreateView inflates and sets everything up once, caching rootView: it builds the page list,
 * gives it to the adapter, lays out the tabs according to how many pages exist, and selects page
 * 0. A one-shot pre-draw listener measures each tab's text width, and updateCursorPadding uses
 * those widths to shrink the cursor to the text of the current tab. onPageScrolled slides the
 * cursor by slot widths. Page changes and tab clicks recolor tab text, notify callBack and report
 * through RankingListAct.
 */
package com.cmcm.user.fra;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.RankingListAct;
import com.cmcm.user.adapter.RankingListFraAdapter;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class RankingListHomeFra extends BaseFra implements View.OnClickListener {

    private View rootView;
    private ViewPager viewPager;
    private RankingListFraAdapter adapter;
    /**
     * Starts at -1 so the check in onCreateView sees a change and selects page 0 on the first
     * build.
     */
    private int currentPosition = -1;
    private RelativeLayout tabLayout;
    /**
     * Measured pixel widths of the day, week and total tab views, filled by preDrawListener; they
     * stay 0 until the first pre-draw pass after addTabs.
     */
    private int dayTabWidth;
    private int weekTabWidth;
    private int totalTabWidth;
    private List<RankingListFra> rankingFras;
    /**
     * Must be set before onCreateView, since it is copied into each page fragment and read when
     * reporting.
     */
    public RankingListType rankingType;
    /**
     * Optional; told the date of page 0 on the first build and the date of each page selected
     * afterwards.
     */
    public RankingListHomeFraCallBack callBack;

    private View cursorRoot;
    private ImageView cursor;

    /**
     * Screen width divided by tab count, e.g. 1080 px over 3 tabs gives 360; it is the cursor's
     * width and the distance the cursor moves per page.
     */
    private int tabSlotWidth;
    /**
     * Gap in pixels between the centre spacer and each tab when there are two tabs.
     */
    private int twoTabOffset;
    /**
     * Gap in pixels between the middle tab and each outer tab when there are three tabs.
     */
    private int threeTabOffset;
    /**
     * Extra space kept on each side of the tab text inside the cursor.
     */
    private int cursorPadding;
    /**
     * Width of the invisible spacer that separates the two tabs in the two-tab layout.
     */
    private int dividerWidth;

    public interface RankingListHomeFraCallBack {
        void onRankingDateSelected(RankingListFra.RankingListDate rankingDate);
    }

    /**
     * mType1 (1, 2, 3) is the view type sent by reportTabPosition; mTextResId is a string
     * resource.
     */
    public enum RankingListType {
        DIAMOND(0, R.string.randing_list_diamond_tv_str, 1),
        COINS(1, R.string.randing_list_coins_tv_str, 2),
        FANS(2, R.string.randing_list_fans_tv_str, 3);

        private int mType;
        public int mTextResId;
        public int mType1;

        RankingListType(int type, int textResId, int type1) {
            mType = type;
            mTextResId = textResId;
            mType1 = type1;
        }
    }

    @Override public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls return the cached view as it stands and
        // skip the setup below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_ranking_list_home, container, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.randing_list_view_pager);
            adapter = new RankingListFraAdapter(getChildFragmentManager(), act);

            boolean leaderboardDayEnabled = CloudConfigDefine.isLeaderboardDayEnabled();
            boolean leaderboardWeekEnabled = CloudConfigDefine.isLeaderboardWeekEnabled();
            boolean leaderboardTotalEnabled = CloudConfigDefine.isLeaderboardTotalEnabled();

            // Pages are added in the fixed order day, week, total, and tabIndex is the list
            // position, so indices stay contiguous when one is disabled; with week off, day is 0
            // and total is 1.
            List<RankingListFra> realDataSource = new ArrayList<>();

            if (leaderboardDayEnabled) {
                final RankingListFra day = new RankingListFra();
                day.setTypeAndDate(rankingType, RankingListFra.RankingListDate.DAY);
                day.tabIndex = realDataSource.size();
                realDataSource.add(day);
            }

            if (leaderboardWeekEnabled) {
                final RankingListFra week = new RankingListFra();
                week.setTypeAndDate(rankingType, RankingListFra.RankingListDate.WEEK);
                week.tabIndex = realDataSource.size();
                realDataSource.add(week);
            }

            if (leaderboardTotalEnabled) {
                final RankingListFra total = new RankingListFra();
                total.setTypeAndDate(rankingType, RankingListFra.RankingListDate.TOTAL);
                total.tabIndex = realDataSource.size();
                realDataSource.add(total);
            }

            rankingFras = realDataSource;

            // Reports the initial date to the callback before the pager is attached, because
            // onPageSelected does not fire for the first page.
            if (callBack != null && rankingFras != null && rankingFras.size() > 0) {
                callBack.onRankingDateSelected(rankingFras.get(0).listDate);
            }

            adapter.fragments = rankingFras;
            if (adapter.fragments == null) {
                adapter.fragments = new ArrayList<>();
            }
            viewPager.setAdapter(adapter);
            // A limit of 2 keeps every page alive at once, since there are at most three.
            viewPager.setOffscreenPageLimit(2);
            viewPager.addOnPageChangeListener(pageChangeListener);

            tabLayout = (RelativeLayout) rootView.findViewById(R.id.randing_list_tab);
            cursorRoot = rootView.findViewById(R.id.randing_list_cursor_root);
            cursor = (ImageView) rootView.findViewById(R.id.randing_list_cursor);

            // With no pages tabSlotWidth stays 0, so the cursor gets zero width.
            int tabCount = rankingFras.size();
            LinearLayout.LayoutParams cursorLayoutParams = (LinearLayout.LayoutParams) cursor
                .getLayoutParams();
            if (tabCount != 0) {
                tabSlotWidth = DimenUtils.getScreenWidth() / tabCount;
            }

            cursorLayoutParams.width = tabSlotWidth;

            twoTabOffset = DimenUtils.dpToPx(100.0f);
            threeTabOffset = DimenUtils.dpToPx(60.0f);
            cursorPadding = DimenUtils.dpToPx(6.0f);
            dividerWidth = DimenUtils.dpToPx(1.0f);

            addTabs();
            // Sets the pager to page 0 and colors its tab; with no pages nothing is selected.
            if (rankingFras.size() > 0 && currentPosition != 0) {
                currentPosition = 0;
                setCurrentTab(currentPosition);
                selectTab(currentPosition);
            }
            reportTabPosition(0);
        }

        return rootView;
    }

    /**
     * Puts one clickable TextView per page into tabLayout, placed by RelativeLayout rules that
     * depend on the tab count (1, 2 or 3), and tags each view with its tabIndex for onTabClicked.
     */
    private void addTabs() {
        if (rankingFras == null) {
            return;
        }

        if (rankingFras.size() == 0) {
            return;
        }

        // Clears old tabs so the rules below never see duplicate view ids.
        tabLayout.removeAllViews();

        for (int i = 0; i < rankingFras.size(); ++i) {
            rankingFras.get(i).tabIndex = i;
        }

        TextView tab0TextView, tab1TextView, tab2TextView;

        List<RankingListFra> srcTabs = rankingFras;
        if (srcTabs != null && srcTabs.size() > 0) {
            int outSize = srcTabs.size();
            // A single tab sits centred in the row.
            if (outSize == 1) {
                tab0TextView = createTabView(srcTabs.get(0));
                tab0TextView.setTag(srcTabs.get(0).tabIndex);
                tab0TextView.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp0 = createTabParams();
                rlp0.addRule(RelativeLayout.CENTER_IN_PARENT);
                addTabView(tab0TextView, rlp0);
            } else if (outSize == 2) {
                View tabEmptyTextView = new View(act);
                tabEmptyTextView.setBackgroundColor(Color.parseColor("#ff6666"));
                tabEmptyTextView.setVisibility(View.INVISIBLE);
                tabEmptyTextView.setId(R.id.randing_list_empty_tv);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dividerWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                tabEmptyTextView.setLayoutParams(rlp);
                if (tabLayout != null) {
                    tabLayout.addView(tabEmptyTextView);
                }

                tab0TextView = createTabView(srcTabs.get(0));
                tab0TextView.setTag(srcTabs.get(0).tabIndex);
                tab0TextView.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp0 = createTabParams();
                rlp0.addRule(RelativeLayout.LEFT_OF, tabEmptyTextView.getId());
                rlp0.rightMargin = twoTabOffset;
                addTabView(tab0TextView, rlp0);

                tab1TextView = createTabView(srcTabs.get(1));
                tab1TextView.setTag(srcTabs.get(1).tabIndex);
                tab1TextView.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp1 = createTabParams();
                rlp1.addRule(RelativeLayout.RIGHT_OF, tabEmptyTextView.getId());
                rlp1.leftMargin = twoTabOffset;
                addTabView(tab1TextView, rlp1);
            } else if (outSize == 3) {
                tab1TextView = createTabView(srcTabs.get(1));
                tab1TextView.setTag(srcTabs.get(1).tabIndex);
                tab1TextView.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp1 = createTabParams();
                rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                addTabView(tab1TextView, rlp1);

                tab0TextView = createTabView(srcTabs.get(0));
                tab0TextView.setTag(srcTabs.get(0).tabIndex);
                tab0TextView.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp0 = createTabParams();
                rlp0.addRule(RelativeLayout.LEFT_OF, srcTabs.get(1).listDate.mId);
                rlp0.rightMargin = threeTabOffset;
                addTabView(tab0TextView, rlp0);

                tab2TextView = createTabView(srcTabs.get(2));
                tab2TextView.setTag(srcTabs.get(2).tabIndex);
                tab2TextView.setOnClickListener(this);
                RelativeLayout.LayoutParams rlp2 = createTabParams();
                rlp2.addRule(RelativeLayout.RIGHT_OF, srcTabs.get(1).listDate.mId);
                rlp2.leftMargin = threeTabOffset;
                addTabView(tab2TextView, rlp2);
            }
        }

        // Widths are not known until layout, so they are read in the pre-draw pass that follows.
        tabLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override public boolean onPreDraw() {
            // Removing itself makes this run once; returning false cancels this frame, so the next
            // frame draws the cursor with its new padding.
            tabLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            for (int i = 0; i < rankingFras.size(); ++i) {
                RankingListFra.RankingListDate rankDate = rankingFras.get(i).listDate;
                if (rankDate == RankingListFra.RankingListDate.DAY) {
                    dayTabWidth = tabLayout.findViewById(rankDate.mId).getMeasuredWidth();
                } else if (rankDate == RankingListFra.RankingListDate.WEEK) {
                    weekTabWidth = tabLayout.findViewById(rankDate.mId).getMeasuredWidth();
                } else if (rankDate == RankingListFra.RankingListDate.TOTAL) {
                    totalTabWidth = tabLayout.findViewById(rankDate.mId).getMeasuredWidth();
                }

                // This runs once per tab, so only the call after the last width is recorded uses
                // every width; the three-tab case needs weekTabWidth even when the selected tab is
                // day.
                updateCursorPadding(0);
            }
            return false;
        }
    };

    /**
     * The view id comes from listDate.mId, so onClick, updateTabTextColors and the RelativeLayout
     * anchors find tabs by that id; with no date the view gets no id or text.
     */
    private TextView createTabView(RankingListFra tabFra) {
        TextView tabTextView = (TextView) LayoutInflater.from(act)
            .inflate(R.layout.textview_roboto_medium, null);
        tabTextView.setTextSize(14f);
        tabTextView.setGravity(Gravity.CENTER);

        if (tabFra != null && tabFra.listDate != null) {
            tabTextView.setId(tabFra.listDate.mId);
            tabTextView.setText(tabFra.listDate.mTextResId);
        }

        return tabTextView;
    }

    /**
     * WRAP_CONTENT width makes the measured width equal the text width that the cursor padding is
     * based on.
     */
    private static RelativeLayout.LayoutParams createTabParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void addTabView(TextView tabTextView, RelativeLayout.LayoutParams params) {
        if (tabTextView == null) {
            return;
        }
        if (params == null) {
            return;
        }

        tabTextView.setLayoutParams(params);
        if (tabLayout != null) {
            tabLayout.addView(tabTextView);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener =
        new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
                StringBuilder logBuilder = new StringBuilder("position = ").append(position)
                    .append(" positionOffset = ").append(positionOffset)
                    .append(" positionOffsetPixels = ").append(positionOffsetPixels)
                    .append(" position+positionOffset = ");
                float offsetPosition = position + positionOffset;
                logBuilder.append(offsetPosition);
                LogUtils.log();
                // The cursor moves one slot per page, e.g. slot 360 at position 1 with offset 0.5
                // gives 540 px; negative values are ignored.
                float tranlationX = offsetPosition * tabSlotWidth;
                if (tranlationX >= 0) {
                    cursor.setTranslationX(tranlationX);
                }
            }

            // Recolors tabs, tells the callback, fits the cursor to the new tab's text, then
            // reports the view.
            @Override public void onPageSelected(int position) {
                selectTab(position);

                if (callBack != null) {
                    callBack.onRankingDateSelected(rankingFras.get(position).listDate);
                }
                updateCursorPadding(position);
                reportTabPosition(position);
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        };

    /**
     * Colors the tab whose view id matches the listDate.mId of the page at position.
     */
    private void selectTab(int position) {
        updateTabTextColors(rankingFras.get(position).listDate.mId);
    }

    /**
     * Looks up the three fixed tab ids; ones not present in the layout return null and are
     * skipped, and only the view whose id equals resId gets the selected color.
     */
    private void updateTabTextColors(int resId) {
        TextView day = (TextView) rootView.findViewById(R.id.randing_list_day_tv);
        TextView week = (TextView) rootView.findViewById(R.id.randing_list_week_tv);
        TextView total = (TextView) rootView.findViewById(R.id.randing_list_total_tv);

        setTabTextColor(day, day != null && day.getId() == resId);
        setTabTextColor(week, week != null && week.getId() == resId);
        setTabTextColor(total, total != null && total.getId() == resId);
    }

    private void setTabTextColor(TextView tv, boolean isSelected) {
        if (tv == null) {
            return;
        }

        tv.setTextColor(
            getResources().getColor(
                isSelected ? R.color.ranking_list_home_tab_textcolor_selected
                    : R.color.ranking_list_home_tab_textcolor_normal));
    }

    /**
     * Ignores a target past the adapter's count; setCurrentItem fires onPageSelected if the page
     * changes.
     */
    private void setCurrentTab(int target) {
        if (adapter.getCount() > target) {
            viewPager.setCurrentItem(target);
        }
    }

    /**
     * Only the three tab ids are handled; other clicks are ignored.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.randing_list_day_tv:
            case R.id.randing_list_week_tv:
            case R.id.randing_list_total_tv:
                onTabClicked(v);
                break;
        }
    }

    /**
     * tabIndex stays -1 when the view has no Integer tag, which skips paging and reporting.
     */
    private void onTabClicked(View v) {
        int tabIndex = -1;
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                tabIndex = (int) tag;
            }
        }

        // Recolors at once on click, before the pager finishes moving; onPageSelected then colors
        // the same tab again.
        updateTabTextColors(v.getId());

        if (tabIndex != -1 && tabIndex < rankingFras.size()) {
            setCurrentTab(tabIndex);
            // 上报
            RankingListAct.traceTabClick(rankingType, rankingFras.get(tabIndex).listDate, 3, "", 0);
        }
    }

    /**
     * Sends the ranking kind's mType1 (0 if rankingType is null) and the page date's mKid (0 if
     * position is out of range) to RankingListAct.reportShow.
     */
    private void reportTabPosition(int position) {
        int viewType = 0;
        if (rankingType != null) {
            viewType = rankingType.mType1;
        }

        int tabKid = 0;
        if (rankingFras != null && position < rankingFras.size()) {
            tabKid = rankingFras.get(position).listDate.mKid;
        }
        RankingListAct.reportShow(viewType, tabKid);
    }

    /**
     * The cursor is as wide as one slot, so its left and right padding narrow the visible part to
     * the tab text plus cursorPadding on each side, at the text's spot in the slot.
     */
    private void updateCursorPadding(int position) {
        int tabCount = rankingFras.size();

        if (position < 0 || position >= tabCount) {
            return;
        }

        int tabTextWidth = -1;
        RankingListFra.RankingListDate rankDate = rankingFras.get(position).listDate;
        if (rankDate != null) {
            if (rankDate == RankingListFra.RankingListDate.DAY) {
                tabTextWidth = dayTabWidth;
            } else if (rankDate == RankingListFra.RankingListDate.WEEK) {
                tabTextWidth = weekTabWidth;
            } else if (rankDate == RankingListFra.RankingListDate.TOTAL) {
                tabTextWidth = totalTabWidth;
            }
        }

        // One centred tab, e.g. slot 1080, text 100, cursorPadding 18 gives pad (1080 - 100 - 36)
        // / 2 = 472 on each side.
        if (tabCount == 1) { //一个tab位于中间
            int pad = (tabSlotWidth - tabTextWidth - cursorPadding * 2) / 2;
            cursor.setPadding(pad, 0, pad, 0);
            return;
        }

        // In each half-screen slot the text sits twoTabOffset from the inner edge at the spacer,
        // so the inner padding is that offset less cursorPadding and the outer side takes the
        // rest, less cursorPadding and the spacer width.
        if (tabCount == 2) {
            if (position == 0) {
                int pad = tabSlotWidth - tabTextWidth - twoTabOffset;
                cursor.setPadding(pad - cursorPadding - dividerWidth, 0,
                    twoTabOffset - cursorPadding, 0);
            } else if (position == 1) {
                int pad = tabSlotWidth - twoTabOffset - tabTextWidth;
                cursor.setPadding(twoTabOffset - cursorPadding, 0,
                    pad - cursorPadding - dividerWidth, 0);
            }
        } else if (tabCount == 3) {
            // pad is how far an outer tab's text sits from the inner edge of its slot: the middle
            // (week) text is centred with (slot - weekTabWidth) / 2 on each side, and the outer
            // text is threeTabOffset beyond it, e.g. 180 - (360 - 80) / 2 = 40.
            if (position == 0) { //三个tab时需补偿周tab左右空白的一半
                int pad =
                    threeTabOffset - ((tabSlotWidth - weekTabWidth) / 2);
                cursor.setPadding(tabSlotWidth - pad - tabTextWidth - cursorPadding, 0,
                    pad - cursorPadding, 0);
            } else if (position == 1) {
                // The middle tab is centred in its slot, so both sides get the same padding.
                int pad = (tabSlotWidth - tabTextWidth) / 2;
                cursor.setPadding(pad - cursorPadding, 0, pad - cursorPadding, 0);
            } else if (position == 2) {
                // Mirror of the first tab: pad is applied on the inner (left) side and the rest on
                // the right.
                int pad =
                    threeTabOffset - ((tabSlotWidth - weekTabWidth) / 2);
                cursor.setPadding(pad - cursorPadding, 0, tabSlotWidth - pad - tabTextWidth -
                    cursorPadding, 0);
            }
        }
    }
}
