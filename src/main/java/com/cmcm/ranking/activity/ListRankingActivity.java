/*
 * Shows the signed-in user's daily and total ranking in two pager tabs, with a score header and a
 * share card. Each ListRankingFragment reports its list through onListLoaded, which stores the
 * RankingBean by type and passes it to updateRanking only when it matches currentTab. Selecting a
 * page replays the stored bean the same way. updateRanking fills the header and, through
 * updateShareInfo, the share card, whose rank is drawn as one digit image per place. shareRanking
 * renders that card to a bitmap for a share dialog, and an EventBus finish event closes the
 * screen.
 */
package com.cmcm.ranking.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceMusicGuideActivity;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.BodyDanceRankTopRefresher;
import com.cmcm.user.RecFbFriendsFra;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.CalUtils;
import com.torrovex.cmvideo.chat.util.CaptureShare;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 榜单界面
 */
public class ListRankingActivity extends BaseActivity implements
        View.OnClickListener, ListRankingFragment.ListRankingFragmentListener {

    private TextView tvRatingS;
    private TextView tvRatingA;
    private TextView tvRatingB;
    private TextView tvRatingC;
    private TextView tvUsername;
    private TextView myRankingText;
    private RoundImageView userIcon;
    private ImageView shareRankingButton;

    private ViewPager viewPager;

    private SmartTabLayout tabLayout;
    private ViewPagerAdapter pagerAdapter;

    private List<String> tabTitles;
    private List<BaseFra> fragments;
    /**
     * 1 selects the daily tab and 2 the total tab. It equals pager position plus one and the
     * rankingType passed to onListLoaded, and starts at 1 to match page 0.
     */
    private int currentTab = 1;

    /**
     * Digit images indexed by digit value 0 to 9; updateRatingImages looks up each rank digit
     * here.
     */
    private static final int[] rankingDrawables = new int[]{
            R.drawable.x0, R.drawable.x1, R.drawable.x2, R.drawable.x3, R.drawable.x4,
            R.drawable.x5, R.drawable.x6, R.drawable.x7, R.drawable.x8, R.drawable.x9,
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Position is shifted by one so the cases match the ranking type codes. The stored
            // bean may still be null if that list has not loaded, and updateRanking then leaves
            // the views unchanged.
            switch (position + 1) {
                case 1:
                    currentTab = 1;
                    updateRanking(dailyRanking);
                    RankingReport.reportBoardAction(2, getCurrentRank());
                    break;
                case 2:
                    RankingReport.reportBoardAction(3, getCurrentRank());
                    currentTab = 2;
                    updateRanking(totalRanking);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private View buttonContainer;
    private RankingBean dailyRanking;
    private RankingBean totalRanking;
    private ShareDialogFragment shareDialog;
    private View rankingShareContainer;
    private LinearLayout shareBackground;
    private View rankingsContainer;
    private ImageView noRankingsImage;

    private RoundImageView shareUserIcon;
    private TextView tvShareUsername;
    private TextView tvShareRatingA;
    private TextView tvShareRatingB;
    private TextView tvShareRatingC;
    private TextView tvShareRatingS;
    private ImageView[] rankImages;
    /**
     * Width and height of the first digit slot as inflated, captured once in initViews.
     * updateRankImage scales from these values, never from a slot's current, possibly shrunk,
     * size.
     */
    private int[] rankImageSizes = new int[2];

    private boolean needShowDance;//是否显示跳舞入口按钮

    private RecFbFriendsFra recFriendsFragment;

    /**
     * Seven digit slots on the share card; updateRankImage ignores any digit beyond the seventh.
     */
    private int[] scoreViewIds = new int[]{
            R.id.share_num_score_0, R.id.share_num_score_1, R.id.share_num_score_2,
            R.id.share_num_score_3, R.id.share_num_score_4, R.id.share_num_score_5,
            R.id.share_num_score_6
    };


    /**
     * A null context is ignored. The flag is read back in onCreate to decide whether the dance
     * entry button is shown, and it is passed on when the rank query is sent on back.
     */
    public static void start(Context context, boolean needShowDance) {
        if (context == null) {
            return;
        }
        Intent i = getBaseIntent(context, ListRankingActivity.class);
        i.putExtra("KEY_NEED_SHOW_DANCE_OFF",needShowDance);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_ranking);

        needShowDance = getIntent().getBooleanExtra("KEY_NEED_SHOW_DANCE_OFF",false);

        tabTitles = new ArrayList<String>(2);
        tabTitles.add(getString(R.string.ranking_dailly));
        tabTitles.add(getString(R.string.ranking_total));

        fragments = new ArrayList<BaseFra>(2);
        // Order must match tabTitles and the position-plus-one mapping in onPageSelected: index 0
        // is daily, index 1 is total.
        fragments.add(ListRankingFragment.createOfType1(this));
        fragments.add(ListRankingFragment.createOfType2(this));

        recFriendsFragment = new RecFbFriendsFra();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, recFriendsFragment, "").commit();

        initViews();
        
        EventBus.getDefault().register(this);
        
        // Reports the board opening with whichever rank getCurrentRank finds, which is -1 when no
        // bean has been stored.
        RankingReport.reportBoardAction(1, getCurrentRank());
    }

    @Override
    public void onBackPressed() {
        // Back first stops the first fragment found loading and consumes the press. Only when none
        // is loading does the activity close and send the rank query. Every entry is cast to
        // ListRankingFragment.
        for (BaseFra fragment : fragments) {
            ListRankingFragment f = (ListRankingFragment) fragment;
            if (f.loading) {
                f.stopLoading();
                return;
            }
        }
        super.onBackPressed();
        BodyDanceRankTopRefresher.sendRankQuery(this,needShowDance);
    }

    private void initViews() {
        findViewById(R.id.rl_my_score).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        buttonContainer = findViewById(R.id.button_container);
        buttonContainer.setOnClickListener(this);

        tabLayout = (SmartTabLayout) findViewById(R.id.stl);

        viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new ViewPagerAdapter(
                getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        tvRatingS = (TextView) findViewById(R.id.tv_rating_s);
        tvRatingA = (TextView) findViewById(R.id.tv_rating_a);
        tvRatingB = (TextView) findViewById(R.id.tv_rating_b);
        tvRatingC = (TextView) findViewById(R.id.tv_rating_c);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        userIcon = (RoundImageView) findViewById(R.id.user_icon);
        myRankingText = (TextView) findViewById(R.id.my_ranking);

        shareRankingButton = (ImageView) findViewById(R.id.share_ranking);
        shareRankingButton.setOnClickListener(this);

        rankingShareContainer = findViewById(R.id.ranking_share_container);
        shareBackground = (LinearLayout) findViewById(R.id.ll_share_bg);

        rankingsContainer = findViewById(R.id.rankings_container);
        noRankingsImage = (ImageView) findViewById(R.id.no_rankings);

        shareUserIcon = (RoundImageView) findViewById(R.id.iv_share_user_icon);
        tvShareUsername = (TextView) findViewById(R.id.tv_share_username);
        tvShareRatingA = (TextView) findViewById(R.id.tv_share_rating_a);
        tvShareRatingB = (TextView) findViewById(R.id.tv_share_rating_b);
        tvShareRatingC = (TextView) findViewById(R.id.tv_share_rating_c);
        tvShareRatingS = (TextView) findViewById(R.id.tv_share_rating_s);

        // Collects the seven share digit views in slot order, then records the first slot's layout
        // size as the base size for all slots.
        rankImages = new ImageView[scoreViewIds.length];
        for (int i = 0; i < rankImages.length; i ++) {
            ImageView imageView = (ImageView) findViewById(scoreViewIds[i]);
            rankImages[i] = imageView;
        }
        ViewGroup.LayoutParams layoutParams = rankImages[0].getLayoutParams();
        rankImageSizes[0] = layoutParams.width;
        rankImageSizes[1] = layoutParams.height;

        if (!needShowDance) { 
            buttonContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the listener added in initViews and the EventBus
        // registration in onCreate.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread by its onEventMainThread naming rule; any non-null
     * finish event closes this screen.
     */
    public void onEventMainThread(ShortVidFra.FinishSelfEvent event) {
        if (event != null) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Reports the click, then opens DanceMusicGuideActivity when
            // config_show_bodydance_guide is false or unset, otherwise DanceMusicActivity with
            // type 3, and closes this screen in both cases.
            case R.id.button_container:
                RankingReport.reportBoardAction(7, getCurrentRank());
                if (!ConfigManager.getInstance()
                        .getBoolean("config_show_bodydance_guide", false)) {
                    DanceMusicGuideActivity.launch(this);
                } else {
                    DanceMusicActivity.launchWithType(this,3);
                }
                finishActWithAnim();
                break;

            case R.id.iv_back:
                // onBackPressed may only stop a loading fragment instead of leaving; the report is
                // sent either way.
                onBackPressed();
                RankingReport.reportBoardAction(4, getCurrentRank());
                break;

            case R.id.rl_my_score:
                // Opens AnchorAct for the uid of the signed-in account.
                AnchorAct.launch((Context) this, AccountManager.getInstance().getUid(),
                        -1);
                break;

            case R.id.share_ranking:  // Share button clicked
                shareRanking();
                break;

            default:
                break;
        }
    }

    @Override
    public final void onListLoaded(int rankingType, RankingListResult result) {
        // result is dereferenced without a null check, so callers must pass a non-null result. Its
        // rankingBean may be null, and updateRanking then returns early.
        RankingBean ranking = result.rankingBean;

        switch (rankingType) {
            case 1:
                dailyRanking = ranking;
                RankingReport.reportBoardAction(2, getCurrentRank());
                break;

            case 2:
                totalRanking = ranking;
                break;

            default:
                break;
        }

        // Only the visible tab refreshes the header; the other bean is kept and applied when its
        // page is selected. Example: a total list arriving while currentTab is 1 is stored in
        // totalRanking but not shown.
        if (rankingType == currentTab) {
            updateRanking(ranking);
        }
    }

    @Override
    public final void onShareClick() {
        shareRanking();
    }

    private void updateRanking(RankingBean ranking) {
        if (ranking == null) {
            return;
        }

        // A positive rank shows the rankings block and refreshes the digit images. Zero or
        // negative shows the empty image and a dash instead of a number.
        if (ranking.rank > 0) {
            noRankingsImage.setVisibility(View.GONE);
            rankingsContainer.setVisibility(View.VISIBLE);
            updateShareInfo(ranking);
            myRankingText.setText(String.valueOf(ranking.rank));
        } else {
            noRankingsImage.setVisibility(View.VISIBLE);
            rankingsContainer.setVisibility(View.GONE);
            // Replaces the loaded score with a fresh RankingScore, so the figures below come from
            // that new object; the stored bean itself is changed.
            ranking.score = new RankingScore();
            updateShareInfo(ranking);
            myRankingText.setText("—");
        }

        // The share card background follows currentTab, not the type the bean was loaded for.
        if (currentTab == 1) {
            shareBackground.setBackground(getResources().getDrawable(R.drawable.daily_global_ranking));
        } else {
            shareBackground.setBackground(getResources().getDrawable(R.drawable.total_global_ranking));
        }

        // Ranks of five or more digits, such as 10000, switch to text size 10; up to 9999 use size
        // 14.
        if (ranking.rank > 9999) {
            myRankingText.setTextSize(10);
        } else {
            myRankingText.setTextSize(14);
        }

        tvUsername.setText(ranking.nickname);
        userIcon.loadImage(ranking.face, R.drawable.default_icon);

        shareUserIcon.loadImage(ranking.face, R.drawable.default_icon);

        if (ranking.score != null) {
            tvRatingS.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.total)));
            tvRatingA.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.scoreA)));
            tvRatingB.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.scoreB)));
            tvRatingC.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.scoreC)));
        }
    }

    private void updateRatingImages(int[] ratings) {
        // Slots past the digit count are hidden first. Example: rank 42 gives digits [4,2], so
        // slots 2 to 6 become GONE, and slots 0 and 1 show rankingDrawables[4] and [2].
        for (int i = ratings.length; i < scoreViewIds.length; i ++) {
            updateRankImage(false, false, View.GONE, i);
        }

        for (int index = 0; index < ratings.length; index ++) {
            // More than four digits shrinks every visible digit to 80% of the base size, and a
            // digit 1 is then narrowed to 60% of that width. Example with base width 50: rank
            // 12345 gives width 40 for most digits and 24 for the 1.
            boolean scaled = ratings.length > 4;
            boolean isRatingOne = ratings[index] == 1;
            ImageView imageView = updateRankImage(scaled, isRatingOne, View.VISIBLE, index);
            // A null return means the digit index ran past the seven slots, so that digit is not
            // drawn.
            if (imageView != null) {
                imageView.setImageResource(rankingDrawables[ratings[index]]);
            }
        }
    }

    private ImageView updateRankImage(boolean scaled, boolean isRatingOne, int visibility, int index) {
        if (index >= rankImages.length) {
            return null;
        }

        ImageView imageView = rankImages[index];
        // The cast requires each slot's parent to be a LinearLayout. Both branches reset width,
        // height and topMargin, so a slot reused for a shorter rank does not keep the earlier
        // scaling.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        if (scaled) {
            layoutParams.width = (int) (rankImageSizes[0] * 0.8);
            layoutParams.height = (int) (rankImageSizes[1] * 0.8);
            layoutParams.topMargin = DimenUtils.dpToPx(18f);
        } else {
            layoutParams.topMargin = 0;
            layoutParams.width = rankImageSizes[0];
            layoutParams.height = rankImageSizes[1];

        }
        layoutParams.width = isRatingOne ? (int) (layoutParams.width * 0.6) : layoutParams.width;
        imageView.setVisibility(visibility);
        return imageView;
    }

    /**
     * Uses the daily bean when that tab is current and loaded, and falls back to the total bean
     * otherwise. It returns -1 when the needed bean and the fallback are both null.
     */
    private int getCurrentRank() {
        RankingBean ranking;
        if (currentTab == 1 && dailyRanking != null) {
            ranking = dailyRanking;
        } else if (totalRanking != null) {
            ranking = totalRanking;
        } else {
            return -1;
        }
        return ranking.rank;
    }

    /**
     * Renders the share card at its measured size into a bitmap, saves it through CaptureShare and
     * stores the returned value as captureUrl. Bitmap.createBitmap throws when the measured width
     * or height is 0, so the card must have been laid out first.
     */
    private void shareRanking() {
        shareDialog = ShareDialogFragment.newInstance(518);
        shareDialog.shareType = 526;
        shareDialog.shareFrom = 1;
        Bitmap bitmap = Bitmap.createBitmap(
                rankingShareContainer.getMeasuredWidth(),
                rankingShareContainer.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rankingShareContainer.draw(canvas);
        VideoDataInfo videoDataInfo = new VideoDataInfo();
        videoDataInfo.captureUrl = CaptureShare.saveBitmap(bitmap);
        videoDataInfo.shareUrl = new String();
        shareDialog.videoInfo = videoDataInfo;
        shareDialog.dirty = 1;
        shareDialog.show(getSupportFragmentManager(), "RankingShareDialog");

        RankingReport.reportBoardAction(5, getCurrentRank());
    }

    private void updateShareInfo(RankingBean ranking) {
        if(ranking == null) {
            return;
        }

        tvShareUsername.setText(ranking.nickname);

        // Digit images are refreshed only for positive ranks; for zero or negative ranks the slots
        // keep whatever digits were set last.
        if (ranking.rank > 0) {
            int[] digits = parseDigits(String.valueOf(ranking.rank));
            updateRatingImages(digits);
        }

        // Without a score, all four share figures show a formatted 0.
        if (ranking.score != null) {
            tvShareRatingS.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.total)));
            tvShareRatingA.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.scoreA)));
            tvShareRatingB.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.scoreB)));
            tvShareRatingC.setText(getString(R.string.score_format,
                    CalUtils.formatCount(ranking.score.scoreC)));
        } else {
            tvShareRatingS.setText(getString(R.string.score_format,
                    CalUtils.formatCount(0)));
            tvShareRatingA.setText(getString(R.string.score_format,
                    CalUtils.formatCount(0)));
            tvShareRatingB.setText(getString(R.string.score_format,
                    CalUtils.formatCount(0)));
            tvShareRatingC.setText(getString(R.string.score_format,
                    CalUtils.formatCount(0)));
        }
    }

    /**
     * Splits a decimal string into one int per character. Example: "305" gives [3,0,5]. Empty text
     * or any non-digit character, such as a leading minus sign, yields the single digit [0].
     */
    private static int[] parseDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return new int[] {0};
        }

        try {
            int[] digits = new int[text.length()];
            for (int i = 0; i < text.length(); i ++) {
                digits[i] = Integer.parseInt(text.substring(i, i + 1));
            }
            return digits;
        } catch (NumberFormatException e) {
            return new int[] {0};
        }
    }

    /**
     * 榜单的ViewPager 适配器
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {

        FragmentManager fragmentManager;
        List<BaseFra> fragments;
        List<String> titles;

        public ViewPagerAdapter(final FragmentManager fragmentManager,
                                List<BaseFra> fragments, List<String> titles) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the fragment objects held in the activity's list, so position 0 is the daily
            // tab and position 1 the total tab.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count follows fragments, and titles is indexed by the same position, so both
            // lists need the same length.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
