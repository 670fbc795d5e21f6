/*
 * Shows a tabbed ranking screen with up to three tabs: diamonds, coins and fans. Cloud config
 * decides which tabs exist and their order. onCreate builds the sorted tab list and numbers each
 * entry with its position 0 to 2. It creates one TextView per entry, tagged with that entry and
 * given the view id for its position, then selects either the type passed in the intent or the
 * first tab. Selecting a tab recolours the tab texts, creates that position's RankingListHomeFra
 * the first time only, and shows only its container. Click and show events go to the tracer, and
 * the click report carries the date last received from the fragment callback.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.RankingListFra.RankingListDate;
import com.cmcm.user.fra.RankingListHomeFra;
import com.cmcm.user.fra.RankingListHomeFra.RankingListType;
import com.cmcm.util.CloudConfigDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RankingListAct extends BaseActivity implements View.OnClickListener
        ,RankingListHomeFra.RankingListHomeFraCallBack{
    /**
     * One tab entry: sortValue is the cloud-config order key, and position is the entry's index
     * after sorting. Position picks the tab view id, the fragment container and the visible
     * layout.
     */
    public static class RankingListTypeInfo {
        public RankingListType type;
        public int sortValue;   //排序的值
        public int position;
    }

    /**
     * Starts as the intent extra, which may be null, and afterwards follows the selected tab.
     */
    private RankingListType selectedType;
    /**
     * Stays null until RankingListHomeFra reports a date, so click reports sent before that carry
     * kid 0.
     */
    private RankingListDate selectedDate;
    private List<RankingListTypeInfo> tabInfos = new ArrayList<>();
    private LinearLayout tabRootLayout;
    private View fraLayout1;
    private View fraLayout2;
    private View fraLayout3;
    private View backButton;
    /**
     * Starts at -1, which no position equals, so the first selectTab call always goes through.
     */
    private int selectedIndex = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ranking_list);
        Intent intent = getIntent();
        if(intent!=null){
            // start() puts no such extra, so screens opened through it get null here and fall back
            // to the first tab.
            selectedType = (RankingListType)intent.getSerializableExtra("key_ranking_list_type");
        }
        tabRootLayout = (LinearLayout) findViewById(R.id.randing_list_tab_root);
        List<RankingListTypeInfo> tempList = new ArrayList<>();
        boolean isDiamondSupport = CloudConfigDefine.isLeaderboardDiamondsEnabled();
        boolean isCoinsSupport = CloudConfigDefine.isLeaderboardCoinsEnabled();
        boolean isFansSupport = CloudConfigDefine.isLeaderboardFansEnabled();
        if(isDiamondSupport){
            RankingListTypeInfo typeInfo = new RankingListTypeInfo();
            typeInfo.sortValue = CloudConfigDefine.getLeaderboardOrderDiamonds();
            typeInfo.type = RankingListType.DIAMOND;
            tempList.add(typeInfo);
        }
        if(isCoinsSupport){
            RankingListTypeInfo typeInfo = new RankingListTypeInfo();
            typeInfo.sortValue = CloudConfigDefine.getLeaderboardOrderCoins();
            typeInfo.type = RankingListType.COINS;
            tempList.add(typeInfo);
        }
        if(isFansSupport){
            RankingListTypeInfo typeInfo = new RankingListTypeInfo();
            typeInfo.sortValue = CloudConfigDefine.getLeaderboardOrderFans();
            typeInfo.type = RankingListType.FANS;
            tempList.add(typeInfo);
        }
        // Sorts ascending by the configured order. Collections.sort is stable, so equal values
        // keep the add order: diamonds, coins, fans. For example, diamonds 3, coins 1 and fans 2
        // give coins, fans, diamonds at positions 0, 1 and 2.
        Collections.sort(tempList, new Comparator<RankingListTypeInfo>() {
            @Override
            public int compare(RankingListTypeInfo o1, RankingListTypeInfo o2) {
                if(o1!=null&&o2!=null){
                    if(o1.sortValue>o2.sortValue){
                        return 1;
                    }else if(o1.sortValue<o2.sortValue){
                        return -1;
                    }
                }
                return 0;
            }
        });
        tabInfos = tempList;
        if(tabInfos!=null && tabInfos.size()!=0) {

            tabRootLayout.removeAllViews();
            // Positions must be set before any tab view is created, because createTabView derives
            // the view id from them.
            for(int i = 0 ;i<tabInfos.size();i++){
                tabInfos.get(i).position = i;
            }
            List<RankingListTypeInfo> showData = tabInfos;
            if(showData!= null &&showData.size()>0){
                int size = showData.size();
                // The three size branches build tabs the same way, differing only in count. Weight
                // 1 on each WRAP_CONTENT tab splits the row's spare width evenly among them.
                if(size==1){
                    TextView textView = createTabView(showData.get(0));
                    textView.setTag(showData.get(0));
                    textView.setOnClickListener(this);
                    LinearLayout.LayoutParams layoutParams = createTabLayoutParams();
                    layoutParams.weight = 1;
                    addTabView(textView,layoutParams);
                }else if(size == 2){
                    TextView textView = createTabView(showData.get(0));
                    textView.setTag(showData.get(0));
                    textView.setOnClickListener(this);
                    LinearLayout.LayoutParams layoutParams = createTabLayoutParams();
                    layoutParams.weight = 1;
                    addTabView(textView,layoutParams);

                    textView = createTabView(showData.get(1));
                    textView.setTag(showData.get(1));
                    textView.setOnClickListener(this);
                    layoutParams = createTabLayoutParams();
                    layoutParams.weight = 1;
                    addTabView(textView,layoutParams);
                }else if(size ==3){

                    DimenUtils.dpToPx(30f);

                    TextView textView = createTabView(showData.get(0));
                    textView.setTag(showData.get(0));
                    textView.setOnClickListener(this);
                    LinearLayout.LayoutParams layoutParams = createTabLayoutParams();
                    layoutParams.weight = 1;
                    addTabView(textView,layoutParams);

                    textView = createTabView(showData.get(1));
                    textView.setTag(showData.get(1));
                    textView.setOnClickListener(this);
                    layoutParams = createTabLayoutParams();
                    layoutParams.weight = 1;
                    addTabView(textView,layoutParams);

                    textView = createTabView(showData.get(2));
                    textView.setTag(showData.get(2));
                    textView.setOnClickListener(this);
                    layoutParams = createTabLayoutParams();
                    layoutParams.weight = 1;
                    addTabView(textView,layoutParams);
                }
            }
        }
        // Containers one to three line up with positions 0 to 2 in showTabFragment and
        // updateFragmentVisibility.
        fraLayout1 = findViewById(R.id.randing_list_fra_ll1);
        fraLayout2 = findViewById(R.id.randing_list_fra_ll2);
        fraLayout3 = findViewById(R.id.randing_list_fra_ll3);

        backButton = findViewById(R.id.title_bar_back_btn);
        backButton.setOnClickListener(this);

        // When the requested type is missing or disabled in cloud config, findTypeInfo returns
        // null and the first tab is selected. If all three types are disabled, no tab is selected.
        RankingListTypeInfo selectedTypeInfo = findTypeInfo(selectedType);
        if(selectedTypeInfo!=null){
            selectTab(selectedTypeInfo);
        }else if(tabInfos.size()>0){
            selectTab(tabInfos.get(0));
        }
    }

    /**
     * Maps a tab position to the view id that onClick and updateTabSelection look up. Positions 0
     * to 2 give the three tab ids, -1 gives the empty id, and anything else gives -1.
     */
    private static int tabIdFor(int index) {
        if (index == 0) return R.id.ranking_list_tab_id1;
        if (index == 1) return R.id.ranking_list_tab_id2;
        if (index == 2) return R.id.ranking_list_tab_id3;
        if (index == -1) return R.id.ranking_list_tab_empty_id0;
        return -1;
    }

    /**
     * Inflated with no parent, so the view has no layout params until addTabView sets them. The id
     * and text are only set when info and its type are non-null.
     */
    private TextView createTabView(RankingListTypeInfo info) {
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.textview_roboto_medium, null);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        if (info != null && info.type != null) {
            final int index = info.position;
            textView.setId(tabIdFor(index));
            textView.setText(info.type.mTextResId);
        }
        return textView;
    }

    private static LinearLayout.LayoutParams createTabLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void addTabView(TextView textView,LinearLayout.LayoutParams params){
        if(textView!=null&&params!=null){
            textView.setLayoutParams(params);
            if(tabRootLayout!=null){
                tabRootLayout.addView(textView);
            }
        }
    }

    /**
     * Repeated clicks on the current tab return early. The later steps read selectedIndex and the
     * fragment state, so they follow in order: record the choice, recolour, make sure the fragment
     * exists, then show its container.
     */
    private void selectTab(RankingListTypeInfo info) {
        if(info.position == selectedIndex) return;
        selectedIndex = info.position;
        selectedType = info.type;
        updateTabSelection(info);
        showTabFragment(info);
        updateFragmentVisibility(info);
    }

    /**
     * Looks up all three tab ids; tabs that were never created come back null and are skipped. A
     * tab counts as selected when its id equals the id for info.position.
     */
    private void updateTabSelection(RankingListTypeInfo info){
        TextView textView1 = (TextView)findViewById(tabIdFor(0));
        TextView textView2 = (TextView)findViewById(tabIdFor(1));
        TextView textView3 = (TextView)findViewById(tabIdFor(2));
        boolean selected1 = textView1!=null && (textView1.getId() == tabIdFor(info.position));
        setTabTextColor(textView1,selected1);

        boolean selected2 = textView2!=null && (textView2.getId() == tabIdFor(info.position));
        setTabTextColor(textView2,selected2);

        boolean selected3 = textView3!=null && (textView3.getId() == tabIdFor(info.position));
        setTabTextColor(textView3,selected3);

    }

    private void setTabTextColor(TextView textView,boolean isSelected){
        if(textView==null) return;
        textView.setTextColor(getResources().getColor(isSelected?R.color.ranking_list_tab_textcolor_selected:R.color.ranking_list_tab_textcolor_normal));
    }

    /**
     * Each position has its own container, and a fragment is added only while that container is
     * empty. Switching back to a tab therefore keeps the fragment made on the first visit.
     * Positions outside 0 to 2 fall back to container one.
     */
    private void showTabFragment(RankingListTypeInfo info) {
        int fragId = R.id.randing_list_fra1;
        if(info.position == 0){
            fragId = R.id.randing_list_fra1;
        }else if(info.position == 1){
            fragId = R.id.randing_list_fra2;
        } else if(info.position==2){
            fragId = R.id.randing_list_fra3;
        }
        if(getSupportFragmentManager().findFragmentById(fragId)==null){
            RankingListHomeFra fra = new RankingListHomeFra();
            // The ranking type is assigned before the commit so the new fragment knows which list
            // it shows.
            fra.rankingType = info.type;
            getSupportFragmentManager().beginTransaction().replace(fragId,fra).commit();
        }
    }

    private void updateFragmentVisibility(final RankingListTypeInfo info) {
        // Exactly one of the three containers is visible. INVISIBLE, unlike GONE, still keeps the
        // other containers in the layout.
        fraLayout1.setVisibility(info.position==0?View.VISIBLE:View.INVISIBLE);
        fraLayout2.setVisibility(info.position==1?View.VISIBLE:View.INVISIBLE);
        fraLayout3.setVisibility(info.position==2?View.VISIBLE:View.INVISIBLE);
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Tab views carry the ids from tabIdFor, so only created tabs reach onTabClicked; the back
        // button closes the screen.
        switch (v.getId()) {
            case R.id.ranking_list_tab_id1:
            case R.id.ranking_list_tab_id2:
            case R.id.ranking_list_tab_id3:
                onTabClicked(v);
                break;
            case R.id.title_bar_back_btn:
                finish();
                break;
        }
    }

    private void onTabClicked(View v) {
        if(v!=null){
            Object tag = v.getTag();
            // The tag is the RankingListTypeInfo attached when the tab was built. The click is
            // reported with click code 3, no user id and rank 0.
            if(tag!=null&&tag instanceof RankingListTypeInfo){
                RankingListTypeInfo info = (RankingListTypeInfo)tag;
                selectTab(info);
                traceTabClick(info.type, selectedDate, 3, "", 0);
            }
        }
    }

    @Override
    public final void onRankingDateSelected(RankingListDate rankingDate) {
        if(selectedDate!=rankingDate){
            selectedDate = rankingDate;
        }
    }

    /**
     * Matches by enum identity and returns null for a null type or one with no tab.
     */
    private RankingListTypeInfo findTypeInfo(RankingListType type){
        if(type==null)  return null;
        if(tabInfos!=null){
            for(RankingListTypeInfo info: tabInfos){
                if(info.type==type) return  info;
            }
        }
        return null;
    }

    /**
     * A null type or date is reported as 0 for type1 or kid.
     */
    public static void traceTabClick(RankingListType type, RankingListDate item, int click, String userId, int rank) {
        int type1 = type != null ? type.mType1 : 0;
        int kid = item != null ? item.mKid : 0;
        reportClick(type1, kid, click, userId, rank);
    }

    /**
     * userid1 always takes the current account uid; the caller's user id goes to userid2.
     */
    private static void reportClick(int type1, int kid, int click, String userId1, int rank2) {
        new BaseTracerImpl("shorts_clickleaderboard")
                .put("type1", type1)
                .put("kid", kid)
                .put("click", click)
                .put("userid1", AccountManager.getInstance().getUid())
                .put("userid2", userId1)
                .put("rank", rank2)
                .report();
    }

    public static void reportShow(int type1, int kid) {
        new BaseTracerImpl("shorts_showleaderboard")
                .put("type1", type1)
                .put("kid", kid)
                .report();
    }

    /**
     * A null context is ignored; no ranking type is passed, so the first tab opens.
     */
    public static void start(Context context) {
        if(context!=null){
            Intent intent = new Intent();
            intent.setClass(context,RankingListAct.class);
            context.startActivity(intent);
        }
    }
}
