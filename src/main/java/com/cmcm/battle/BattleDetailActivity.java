/*
 * onCreate wires the views and the top presenter, then loadInfo asks HttpManager for the battle.
 * InfoResult brings the answer back to the UI thread, and bindInfo chooses between the pick view
 * and the pager. A pick goes through choose and ChooseResult, which reloads the battle on success
 * so bindInfo runs again with the picked side. Tab clicks and page swipes both pass through
 * selectTab, which keeps currentType, the tab highlight and the pager in step. Every network
 * callback posts itself to the UI thread before touching views, and all of them treat result code
 * 1 as success.
 */
package com.cmcm.battle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.imageloader.AsyncImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.message.BattleChooseMsg;
import com.cmcm.battle.message.BattleInfoMsg;
import com.cmcm.battle.message.BattleVideoMsg;
import com.cmcm.battle.message.bean.BattleInfoBean;
import com.cmcm.battle.message.bean.BattleVideoBean;
import com.cmcm.battle.presenter.BattleTopPresenter;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.homepage.view.card.HomeVideoShortCard;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.List;

/**
 * One battle: its two sides with their heat, and its videos. Before the user picks a side, the
 * hottest video of each side is shown next to a pick button; once a side is picked (or the battle
 * is over) the picked side's videos are listed in two pages, hot (44) and new (43). An over
 * battle shows the finish overlay; a battle that cannot be loaded shows a dialog that goes back.
 * The intent carries the battle id under "id".
 */
public class BattleDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The category codes, sent as strings to BattleVideoMsg and BattleVideoFra; page 0 of the
     * pager uses 44 and page 1 uses 43.
     */
    static final int TYPE_HOT = 44;
    static final int TYPE_NEW = 43;

    String battleId;

    /**
     * Null until the first successful load; the click handlers check it before acting.
     */
    BattleInfoBean battleInfo;

    /**
     * The category of the page on screen; BattleVideoFra reports views only for this one.
     */
    public int currentType = TYPE_HOT;

    private TextView fullTitleView;
    private TextView collapseTitleView;
    private AppBarLayout appBarLayout;
    private TextView hotTabView;
    private TextView newTabView;
    private ViewPager viewPager;
    private View compareView;
    private AsyncImageView videoAView;
    private AsyncImageView videoBView;
    private TextView chooseAView;
    private TextView chooseBView;
    private View joinView;

    private BattleTopPresenter topPresenter;
    private BattleFinishPresenter finishPresenter;
    /**
     * Made on the first bind that shows the pages and kept after that, so later reloads do not
     * rebuild the pages.
     */
    private MyPagerAdapter pagerAdapter;

    public static Intent createIntent(Context context, String battleId) {
        Intent intent = new Intent(context, BattleDetailActivity.class);
        intent.putExtra("id", battleId);
        return intent;
    }

    /**
     * A context that is not an Activity has no task to join, so the intent then needs
     * FLAG_ACTIVITY_NEW_TASK to start.
     */
    public static void start(Context context, String battleId) {
        Intent intent = createIntent(context, battleId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launch(Context context, String battleId) {
        start(context, battleId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle_detail);
        // Null if the intent has no "id"; it is passed unchanged into every request this screen
        // sends.
        battleId = getIntent().getStringExtra("id");

        findViewById(R.id.battle_back).setOnClickListener(this);
        findViewById(R.id.battle_share).setOnClickListener(this);
        findViewById(R.id.battle_to_top).setOnClickListener(this);
        fullTitleView = (TextView) findViewById(R.id.battle_toolbar_full);
        collapseTitleView = (TextView) findViewById(R.id.battle_toolbar_collapse);
        appBarLayout = (AppBarLayout) findViewById(R.id.battle_app_bar);
        hotTabView = (TextView) findViewById(R.id.battle_tab_hot);
        newTabView = (TextView) findViewById(R.id.battle_tab_new);
        hotTabView.setOnClickListener(this);
        newTabView.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.battle_pager);
        viewPager.addOnPageChangeListener(new PageListener());
        compareView = findViewById(R.id.battle_compare);
        videoAView = (AsyncImageView) findViewById(R.id.battle_video_a);
        videoBView = (AsyncImageView) findViewById(R.id.battle_video_b);
        chooseAView = (TextView) findViewById(R.id.battle_choose_a);
        chooseBView = (TextView) findViewById(R.id.battle_choose_b);
        chooseAView.setOnClickListener(this);
        chooseBView.setOnClickListener(this);
        joinView = findViewById(R.id.battle_join);
        joinView.setOnClickListener(new BattleDetailActivity$6(this));

        View topView = findViewById(R.id.battle_top);
        // bindInfo sets text on titleView, subtitleView and nameViews directly, so these fields
        // must be filled before the first load answers.
        topPresenter = new BattleTopPresenter(topView);
        topPresenter.context = this;
        topPresenter.titleView = (TextView) findViewById(R.id.battle_top_title);
        topPresenter.subtitleView = (TextView) findViewById(R.id.battle_top_subtitle);
        topPresenter.progressContainer = (LinearLayout) findViewById(R.id.battle_top_progress_container);
        topPresenter.emptyView = findViewById(R.id.battle_top_empty);
        topPresenter.progressBars[0] = (ProgressBar) findViewById(R.id.battle_top_progress_a);
        topPresenter.progressBars[1] = (ProgressBar) findViewById(R.id.battle_top_progress_b);
        topPresenter.nameViews[0] = (TextView) findViewById(R.id.battle_top_name_a);
        topPresenter.nameViews[1] = (TextView) findViewById(R.id.battle_top_name_b);
        topPresenter.hotViews[0] = (TextView) findViewById(R.id.battle_top_hot_a);
        topPresenter.hotViews[1] = (TextView) findViewById(R.id.battle_top_hot_b);
        topPresenter.avatarViews[0] = (AsyncCircleImageView) findViewById(R.id.battle_top_avatar_a);
        topPresenter.avatarViews[1] = (AsyncCircleImageView) findViewById(R.id.battle_top_avatar_b);
        topPresenter.selectedMarkViews[0] = findViewById(R.id.battle_top_mark_a);
        topPresenter.selectedMarkViews[1] = findViewById(R.id.battle_top_mark_b);
        topPresenter.groupViews[0] = findViewById(R.id.battle_top_group_a);
        topPresenter.groupViews[1] = findViewById(R.id.battle_top_group_b);
        topPresenter.groupViews[0].setOnClickListener(this);
        topPresenter.groupViews[1].setOnClickListener(this);

        finishPresenter = new BattleFinishPresenter(findViewById(R.id.battle_finish_root), this);
        findViewById(R.id.battle_finish_close).setOnClickListener(finishPresenter);

        // Runs last, so every view has been found before any result can come back.
        loadInfo();
    }

    final void loadInfo() {
        // InfoResult hides this loading state only when the load succeeds.
        showLoading();
        HttpManager.getInstance().add(new BattleInfoMsg(battleId, new InfoResult()));
    }

    /**
     * Binds a loaded battle: titles, the two sides, then either the side-by-side pick view or the
     * video pages of the picked side.
     */
    final void bindInfo(BattleInfoBean info) {
        battleInfo = info;
        fullTitleView.setText(info.title);
        collapseTitleView.setText(info.title);
        topPresenter.battleInfo = info;
        topPresenter.titleView.setText(info.title);
        topPresenter.subtitleView.setText(info.nickname);
        topPresenter.nameViews[0].setText(info.getFirstGroup().title);
        topPresenter.nameViews[1].setText(info.getSecondGroup().title);
        topPresenter.bind(info);
        chooseAView.setText(info.getFirstGroup().title);
        chooseBView.setText(info.getSecondGroup().title);

        // When neither side is picked and the battle is still running, the pick view is shown and
        // the hot list for both sides is requested; CompareResult then fills the two covers.
        if (!info.hasSelectedGroup() && !info.isOver) {
            compareView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            findViewById(R.id.battle_tab).setVisibility(View.GONE);
            joinView.setVisibility(View.GONE);
            HttpManager.getInstance().add(new BattleVideoMsg(AccountManager.getInstance().getUid(),
                    battleId, String.valueOf(TYPE_HOT), 1, false, "", new CompareResult()));
        } else {
            compareView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            findViewById(R.id.battle_tab).setVisibility(View.VISIBLE);
            // The join button is offered only while the battle runs.
            joinView.setVisibility(info.isOver ? View.GONE : View.VISIBLE);
            // After a pick, ChooseResult reloads and bindInfo reaches this point again; the
            // existing adapter stays, together with the option id it was made with.
            if (pagerAdapter == null) {
                pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), selectedOptionId(info));
                viewPager.setAdapter(pagerAdapter);
                selectTab(0);
            }
        }

        // An ended battle gets the dialog; a battle that is over but not ended shows the finish
        // overlay instead. Both checks run after the views are bound.
        if (info.isEnded()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.battle_ended_tip)
                    .setCancelable(false)
                    .setPositiveButton(R.string.battle_ended_ok, new BattleDetailActivity$13(this))
                    .show();
        } else if (info.isOver) {
            finishPresenter.info = info;
            finishPresenter.showWinIfNeeded();
        }
    }

    /**
     * The first group wins if both are marked; the result is "" when neither is, as with an over
     * battle where the user never picked a side.
     */
    private static String selectedOptionId(BattleInfoBean info) {
        if (info.getFirstGroup().isSelected) {
            return info.getFirstGroup().id;
        }
        if (info.getSecondGroup().isSelected) {
            return info.getSecondGroup().id;
        }
        return "";
    }

    /**
     * Expects at least two lists: index 0 for side A and index 1 for side B.
     */
    final void bindCompare(List<List<BattleVideoBean>> videos) {
        bindCompareVideo(videoAView, videos.get(0), true);
        bindCompareVideo(videoBView, videos.get(1), false);
    }

    private void bindCompareVideo(AsyncImageView view, List<BattleVideoBean> list, boolean sideA) {
        // A side with no videos gets no click handler, so tapping its cover does nothing.
        if (list.isEmpty()) {
            view.setOnClickListener(null);
            return;
        }
        // Only the first video of each side is shown, from a list requested in hot order (44).
        BattleVideoBean bean = list.get(0);
        view.loadImage(bean.webp, R.drawable.default_icon);
        view.setOnClickListener(sideA ? new BattleDetailActivity$3(this, bean)
                : new BattleDetailActivity$4(this, bean));
    }

    final void showLoadFailed() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.battle_network_error)
                .setPositiveButton(R.string.battle_ended_ok, null)
                .create();
        // Set on the dialog rather than on its button, so it also runs when the dialog is closed
        // some other way.
        dialog.setOnDismissListener(new BattleDetailActivity$2(this));
        dialog.show();
    }

    /**
     * Static entry points that let the separately declared listener classes call this activity's
     * loading, opening and reporting steps.
     */
    static void access$7200(BattleDetailActivity activity) {
        activity.hideLoading();
    }

    static void access$8000(BattleDetailActivity activity, String feedId, String uid, int source) {
        activity.openVideo(feedId, uid, source);
    }

    static void access$8100(BattleDetailActivity activity, String videoId, int side) {
        activity.reportCompareClick(videoId, side);
    }

    private void openVideo(String feedId, String uid, int source) {
        // The feed id is passed as both the feed id and the video id; the open is then reported
        // with the caller's source code.
        DynamicDetailActivity.startByIds(this, feedId, uid, feedId, FeedBO.FeedType.SHORT_VIDEO);
        reportVideo(feedId, source);
    }

    private void reportCompareClick(String videoId, int side) {
        // Records a tap on one side's cover in the pick view, with the side number the listener
        // passes.
        new BaseTracerImpl("shorts_battle_detail")
                .put("battleid", battleId)
                .put("videoid", videoId)
                .put("side", side)
                .report();
    }

    /**
     * Reports one video of this battle: 1 viewed in the list, 2 tapped, 41/42 opened from the
     * side-by-side view.
     */
    public final void reportVideo(String feedId, int action) {
        new BaseTracerImpl("shorts_battle_video")
                .put("battleid", battleId)
                .put("videoid", feedId)
                .put("action", action)
                .report();
    }

    /**
     * The join button: records a video for this battle.
     */
    final void handleClick() {
        // There is nothing to record for until the battle has loaded.
        if (battleInfo == null) {
            return;
        }
        LiveChoiceDialog dialog = LiveChoiceDialog.create(this);
        dialog.battleId = battleInfo.id;
        dialog.battleName = battleInfo.title;
        dialog.show();
    }

    final void choose(BattleInfoBean.Group group, String optionType) {
        // ChooseResult hides this loading state and, on success, reloads the battle so bindInfo
        // switches to the video pages.
        showLoading();
        HttpManager.getInstance().add(new BattleChooseMsg(AccountManager.getInstance().getUid(),
                battleId, group.id, optionType, new ChooseResult()));
    }

    final void showUsers(BattleInfoBean.Group group, String type) {
        // The list receives the container's current height, which is 0 if the container has not
        // been laid out yet.
        BattleUserFra fragment = BattleUserFra.newInstance(battleId, group.id,
                findViewById(R.id.battle_user_container).getHeight(), type, group.title);
        // replace together with addToBackStack lets the back key close the user list;
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.battle_user_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    final void selectTab(int position) {
        // Any position other than 0 counts as new; e.g. selectTab(1) sets currentType to 43 and
        // marks the new tab.
        currentType = position == 0 ? TYPE_HOT : TYPE_NEW;
        hotTabView.setSelected(position == 0);
        newTabView.setSelected(position == 1);
        // When the call comes from a swipe the pager is already on this page, so it is not set
        // again.
        if (viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battle_back:
                onBackPressed();
                break;
            case R.id.battle_share:
                // Needs a loaded battle and a share URL; the shared text is the title, a space,
                // then the URL.
                if (battleInfo != null && !TextUtils.isEmpty(battleInfo.shareUrl)) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, battleInfo.title + " " + battleInfo.shareUrl);
                    startActivity(Intent.createChooser(share, battleInfo.title));
                }
                break;
            case R.id.battle_to_top:
                appBarLayout.setExpanded(true);
                break;
            case R.id.battle_tab_hot:
                selectTab(0);
                break;
            case R.id.battle_tab_new:
                selectTab(1);
                break;
            case R.id.battle_choose_a:
                if (battleInfo != null) {
                    choose(battleInfo.getFirstGroup(), "a");
                }
                break;
            case R.id.battle_choose_b:
                if (battleInfo != null) {
                    choose(battleInfo.getSecondGroup(), "b");
                }
                break;
            case R.id.battle_top_group_a:
                if (battleInfo != null) {
                    showUsers(battleInfo.getFirstGroup(), "a");
                }
                break;
            case R.id.battle_top_group_b:
                if (battleInfo != null) {
                    showUsers(battleInfo.getSecondGroup(), "b");
                }
                break;
            default:
                break;
        }
    }

    final class InfoResult implements AsyncActionCallback, Runnable {
        private int resultCode;
        private Object result;

        /**
         * May be called off the UI thread, so the result is stored and this object is posted to
         * run on the UI thread.
         */
        @Override
        public void onResult(int resultCode, Object obj) {
            this.resultCode = resultCode;
            this.result = obj;
            runOnUiThread(this);
        }

        @Override
        public void run() {
            // A result that arrives after the screen has started closing is dropped.
            if (isFinishing()) {
                return;
            }
            // Code 1 with a result counts as success; anything else, including code 1 with a null
            // result, shows the error dialog.
            if (resultCode == 1 && result != null) {
                hideLoading();
                bindInfo((BattleInfoBean) result);
            } else {
                showLoadFailed();
            }
        }
    }

    final class ChooseResult implements AsyncActionCallback, Runnable {
        private int resultCode;

        @Override
        public void onResult(int resultCode, Object obj) {
            this.resultCode = resultCode;
            runOnUiThread(this);
        }

        @Override
        public void run() {
            // The loading state from choose() is hidden whatever the answer; on success loadInfo
            // shows it again for the reload.
            hideLoading();
            if (resultCode == 1) {
                loadInfo();
            } else {
                Toast.makeText(BattleDetailActivity.this, R.string.battle_network_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    final class CompareResult implements AsyncActionCallback, Runnable {
        private int resultCode;
        private Object result;

        @Override
        public void onResult(int resultCode, Object obj) {
            this.resultCode = resultCode;
            this.result = obj;
            runOnUiThread(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // On failure the pick view's covers stay empty.
            if (resultCode == 1 && result != null && !isFinishing()) {
                bindCompare((List<List<BattleVideoBean>>) result);
            }
        }
    }

    final class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Swipes go through selectTab so that currentType and the tab highlight follow the
            // page.
            selectTab(position);
        }
    }

    /**
     * The two pages of the picked side's videos: hot, then new.
     */
    final class MyPagerAdapter extends FragmentPagerAdapter {
        private final String optionId;

        MyPagerAdapter(FragmentManager fm, String optionId) {
            super(fm);
            this.optionId = optionId;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 lists hot videos (44) and page 1 new videos (43), both for the option id of
            // the picked side.
            BattleVideoFra fragment = BattleVideoFra.newInstance(
                    String.valueOf(position == 0 ? TYPE_HOT : TYPE_NEW), battleId, optionId);
            // Taps in each page are reported through the activity as action 2.
            fragment.reportListener = new BattleDetailActivity$MyPagerAdapter$2(this);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Gives the listener class access to the enclosing activity.
         */
        final BattleDetailActivity activity() {
            return BattleDetailActivity.this;
        }
    }
}
