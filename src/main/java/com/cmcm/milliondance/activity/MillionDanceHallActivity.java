/*
 * Runs the waiting hall for a timed dance game. Each resume or pull-to-refresh asks the presenter
 * for game info, and that answer drives the rest: an enter-hall request, paged loading of the user
 * grid, and a countdown restarted on a fresh HandlerThread. Countdown ticks arrive on that
 * background thread, so every view update is posted through runOnUiThread, and the countdown's end
 * opens the ready screen. gameId, shareUrl and lastTrueLife hold values from the latest game info
 * and are shared by sharing, tracing, paging and the exit-hall request sent from onDestroy.
 * Network or status failures show a toast and finish the activity.
 */
package com.cmcm.milliondance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cm.common.http.HttpManager;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.letter.view.ui.OnLoadMoreListener;
import com.cmcm.milliondance.adapter.MillionDanceHallListAdapter;
import com.cmcm.milliondance.bean.MillionGameInfoBean;
import com.cmcm.milliondance.bean.MillionHallUserListResult;
import com.cmcm.milliondance.fragment.MillionDanceGetMoreLifeFragment;
import com.cmcm.milliondance.msg.MillionDanceInHallMessage;
import com.cmcm.milliondance.msg.MillionOutHallMsg;
import com.cmcm.milliondance.presenter.MillionDanceHallPresenter;
import com.cmcm.milliondance.presenter.InHallCallback;
import com.cmcm.milliondance.presenter.NoOpCallback;
import com.cmcm.milliondance.presenter.MillionTimerManager;
import com.cmcm.milliondance.presenter.MillionTimerHandler;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.PermissionUtil;
import com.cmcm.util.ToastUtils;
import com.cmcm.view.TimeCountDownView;

/**
 * 百万舞等待大厅
 */
public class MillionDanceHallActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MillionDanceHallListAdapter.Callback,
        MillionDanceHallPresenter.PresenterCallback, MillionTimerManager.TimerCallback {

    private final static String TAG = "MillionDanceHallActivity";

    // views
    private ImageView backView;
    private ImageView shareView;
    private ImageView winnerRankView;
    private SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    MillionDanceHallListAdapter adapter;
    private boolean measured = false;
    private ShareDialogFragment shareDialog;

    // 页面属性
    String gameId;// 游戏ID
    private String shareUrl;// 分享URL
    private int fromSource;// 从哪个入口进来

    // presenter
    MillionDanceHallPresenter presenter;// 等待大厅presenter
    private boolean firstLoad = true;// 是否首次加载
    /**
     * Each new true_life is compared with this value, so the life-up trace fires only on a real
     * increase after the first load; reportState sends 0 while it is still -1.
     */
    private int lastTrueLife = -1;// 上次真实命数, -1代表首次未初始化
    /**
     * onGameInfoLoaded gives this a new HandlerThread and handler on every load, and onPause and
     * onDestroy release it.
     */
    private MillionTimerManager timerManager;// 倒计时
    /**
     * Set in onHeaderClick and cleared in removeGetMoreLife; onBackPressed and onFinish check it
     * to know whether the get-more-life page is open.
     */
    private MillionDanceGetMoreLifeFragment getMoreFragment;// 获取更多命数页面

    // 启动入口
    public static void start(Context context, int from) {
        Intent intent = new Intent(context, MillionDanceHallActivity.class);
        // parseIntent reads this value back into fromSource, and the first enter trace reports it
        // as the source.
        intent.putExtra("from", from);
        PermissionUtil.startActivityWithPermissions(context, intent, PermissionUtil.cameraMicrophonePermissions);
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 0 when the launching intent carries no "from" extra.
            fromSource = intent.getIntExtra("from", 0);
        }
        return super.parseIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_million_dance_hall);
        // fromSource has to be set before the first game-info callback reports it in the enter
        // trace.
        parseIntent();

        // init presenter
        presenter = new MillionDanceHallPresenter(this);
        timerManager = new MillionTimerManager(this);

        // init view
        backView = (ImageView) findViewById(R.id.iv_back);
        shareView = (ImageView) findViewById(R.id.iv_share);
        winnerRankView = (ImageView) findViewById(R.id.iv_winner_rank);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // The user must pull 100dp, converted to pixels, before a refresh starts.
        swipeRefreshLayout.setDistanceToTriggerSync(DimenUtils.dpToPx(100.0F));
        recyclerView = (RecyclerView) findViewById(R.id.refresh_recyclerView);
        // Item changes are applied without animation, and the header and count rows are notified
        // again on every load.
        recyclerView.setItemAnimator(null);

        // 初始化adapter
        adapter = new MillionDanceHallListAdapter(this);
        adapter.callback = this;
        // The adapter supplies both the column count and the span lookup, so it decides how many
        // columns each row takes.
        GridLayoutManager layoutManager = new WrapGridLayoutManager(this, adapter.spanCount);
        layoutManager.setSpanSizeLookup(adapter.spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 加载更多
        recyclerView.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // This listener only warns that no more pages exist; the next listener does the
                // actual paging.
                if (presenter != null && !presenter.hasNext) {
                    ToastUtils.showToastOnUiThread(MillionDanceHallActivity.this, getString(R.string.no_more_data));// 已经滑动到最底部
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This can fire on many consecutive scroll events near the bottom, each passing
                // the current gameId, which stays null until game info has loaded.
                if (LoaderMoreHelper.isNearBottom(MillionDanceHallActivity.this.recyclerView) && presenter != null) {
                    presenter.loadNextPage(gameId);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Also checking when scrolling settles covers a list that comes to rest near the
                // bottom without another onScrolled call.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && LoaderMoreHelper.isNearBottom(MillionDanceHallActivity.this.recyclerView)
                        && presenter != null) {
                    presenter.loadNextPage(gameId);
                }
            }
        });

        // 设置点击事件
        backView.setOnClickListener(this);
        winnerRankView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timerManager != null) {
            // Stopping the countdown thread here is undone in onResume, which reloads game info
            // and starts a new countdown.
            timerManager.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!measured) {
            // A spec of 0 is MeasureSpec.UNSPECIFIED, which lets the layout size itself before the
            // refresh spinner is shown.
            swipeRefreshLayout.measure(0, 0);
            measured = false;
        }
        // Resuming always reloads the hall, which also restarts the countdown released on pause,
        // even while the get-more-life page is open.
        onRefresh();
    }

    // 下拉刷新
    @Override
    public final void onRefresh() {
        // The spinner is turned off in onHallUsersLoaded or onHallUsersFailed; the failure paths
        // that finish the activity skip that step.
        showRefreshing(true);
        // Starts the load chain: game info, then onGameInfoLoaded sends the enter-hall request,
        // onInHallResult loads the users, and the user callbacks fill the grid.
        presenter.refresh();
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                // shareUrl is only known after game info has loaded, so the button does nothing
                // before that.
                if (!TextUtils.isEmpty(shareUrl)) {
                    VideoDataInfo info = new VideoDataInfo();
                    info.shareUrl = shareUrl;
                    info.hasTwoText = true;
                    info.title = BloodEyeApplication.getInstance().getString(R.string.million_dance_hall_share_title1);
                    info.captureUrl = ("http://dl.cdn.example/static/res/ea/c1/512.png");
                    // Returning here keeps a dialog that is already showing from being shown a
                    // second time.
                    if (shareDialog != null && shareDialog.isAdded()) {
                        return;
                    }
                    if (shareDialog == null) {
                        int sharetype = 535;
                        shareDialog = ShareDialogFragment.newInstance(sharetype);
                    } else if (this.getSupportFragmentManager() != null) {
                        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                        ft.remove(shareDialog);
                    }
                    // The same dialog instance is reused across clicks, so its type, source and
                    // video info are set again before every show.
                    shareDialog.shareType = 535;
                    shareDialog.shareFrom = 0;
                    shareDialog.videoInfo = info;
                    shareDialog.show(this.getSupportFragmentManager(), "ShareDialog");
                    // Trace positions: 1 for share, 2 for the header, 3 for the user list, and 4
                    // for the end of the countdown.
                    reportState(1);
                }
                break;
            case R.id.iv_winner_rank:// 获胜榜
                MillionDanceWinListActivity.launch(this, 2);
                break;
        }
    }

    // 用户自己header被点击
    @Override
    public final void onHeaderClick() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is created once and reused, then placed in fl_container in place of
        // whatever is there.
        if (getMoreFragment == null) {
            getMoreFragment = MillionDanceGetMoreLifeFragment.newInstance(gameId);
        }
        ft.replace(R.id.fl_container, getMoreFragment);
        ft.commit();

        reportState(2);
    }

    // 个人列表被点击
    @Override
    public final void onUserClick() {
        reportState(3);
    }

    // 关闭获取更多命数页
    public final void removeGetMoreLife(boolean refresh_data) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // onFinish calls this only while getMoreFragment is set.
        ft.remove(getMoreFragment);
        ft.commit();

        // Clearing the field lets back presses reach the activity again instead of the fragment.
        getMoreFragment = null;
        if (refresh_data) {
            // onFinish passes false so the hall is not reloaded while the ready screen opens.
            onRefresh();
        }
    }

    // 收拾返回键
    @Override
    public void onBackPressed() {
        if (getMoreFragment != null) {
            // While the get-more-life page is open, back hands control to that page's showHall
            // instead of leaving the hall.
            getMoreFragment.showHall();
        } else {
            super.onBackPressed();
        }
    }

    // -------------------------------------------------------------------------------------------
    // presenter callback
    // -------------------------------------------------------------------------------------------

    // 拉取游戏信息失败
    @Override
    public final void onGameInfoFailed() {
        ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
        finish();
    }

    // 拉取游戏信息成功
    @Override
    public final void onGameInfoLoaded(final MillionGameInfoBean gameInfo) {// 拉取游戏信息成功，
        // Checks run in order: a null gameInfo is ignored without finishing, 1011 shows the update
        // message, 1014 shows the no-match message, and any other non-200 status or missing data
        // shows the network error; each of the last three finishes the activity.
        if (isDestroyed() || isFinishing()) {
            return;// 如果界面销毁了，就不要弹Toast了
        } else if (gameInfo == null) {
            return;
        } else if (gameInfo.status == 1011) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.update_app));
            finish();
            return;
        } else if (gameInfo.status == 1014) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.No_match));
            finish();
            return;
        } else if (gameInfo.status != 200 || gameInfo.data == null) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
            finish();
            return;
        }

        // 保存gameId
        this.gameId = gameInfo.data.game_id;
        this.shareUrl = gameInfo.data.share_url;

        // 进房间
        if (TextUtils.isEmpty(gameId)) {
            // An empty id and a missing network are both reported through the presenter's
            // callback, not handled here.
            if (presenter.callback != null) {
                presenter.callback.onInHallFailed();
            }
        } else if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            if (presenter.callback != null) {
                presenter.callback.onNoNetwork();
            }
        } else {
            // The request carries the current account's uid, and its response goes to an
            // InHallCallback bound to the presenter.
            MillionDanceInHallMessage message = new MillionDanceInHallMessage(
                    AccountManager.getInstance().getCurrentAccount().uid, gameId,
                    new InHallCallback(presenter));
            HttpManager.getInstance().add(message);
        }

        // 命数比上次增加时上报
        if (lastTrueLife < gameInfo.data.true_life && lastTrueLife != -1) {
            MillionDanceHallPresenter.traceLifeUp();
        }
        lastTrueLife = gameInfo.data.true_life;

        // 刷新界面
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Position 0 is the header row, which shows this game info.
                adapter.gameInfo = gameInfo;
                adapter.textSize = 60;
                adapter.notifyItemChanged(0);

                // 重新开始倒计时
                timerManager.release();
                timerManager.thread = new HandlerThread("countDownTime");
                timerManager.thread.start();
                timerManager.handler = new MillionTimerHandler(timerManager, timerManager.thread.getLooper());
                // Ticks then arrive in onTick, and the end of the count arrives in onFinish.
                timerManager.scheduleTick(gameInfo.data.time_countdown);
            }
        });

        // tracer，只上报一次
        if (!presenter.enterTraced) {
            new BaseTracerImpl("shorts_danceonline_enter").put("source", fromSource).put("activityid", gameId)
                    .putLong("times", gameInfo.data.time_countdown).report();
            presenter.enterTraced = true;
        }
    }

    // 进房间失败
    @Override
    public final void onInHallFailed() {
        ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
        finish();
    }

    // 拉取进房间结果
    @Override
    public final void onInHallResult(MillionDanceInHallMessage.InHallResult result) {
        // Status 1001 shows the in-hall failure message and 1012 shows the hall-full message, and
        // both finish the activity; any other status goes on to load users.
        if (result.status == 1001) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.in_hall_failed));
            finish();
            return;
        } else if (result.status == 1012) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.hall_people_limit));
            finish();
            return;
        }

        // 进房间成功，拉取房间列表
        presenter.loadHallUsers(gameId);
    }

    // 拉取房间列表失败
    @Override
    public final void onHallUsersFailed(int actionFrom) {
        showRefreshing(false);

        // actionFrom为1时拉取失败则退出
        if (actionFrom == 1) {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
            finish();
        }
    }

    // 拉取房间列表成功
    @Override
    public final void onHallUsersLoaded(final MillionHallUserListResult result, final int actionFrom) {
        showRefreshing(false);

        // Because && binds tighter than ||, the list is refreshed for a valid result or for any
        // actionFrom other than 1; for example, actionFrom 2 with a null result still reaches
        // refreshUserList with a null list.
        if (result != null && result.status == 200 && result.data != null && result.data.list != null
                || actionFrom != 1) {

            // 刷新用户
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result != null && result.data != null) {
                        // Row 1 shows the formatted online count, updated separately from the list
                        // rows.
                        adapter.onlineCount = StringUtil.formatInteger(Integer.toString(result.data.online_num));
                        adapter.notifyItemChanged(1);
                    }
                    adapter.refreshUserList(result != null && result.data != null ? result.data.list : null, actionFrom);
                }
            });

        } else {
            ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
            finish();
        }
    }

    // 倒计时tick
    @Override
    public final void onTick(long second) {
        // Negative remaining time is clamped so the display never shows less than zero.
        if (second <= 0) {
            second = 0;
        }
        final long seconds = second;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ticks are dropped while the list is empty or the header row is not bound, for
                // example when it has scrolled off screen.
                boolean illegal = recyclerView == null
                        || recyclerView.getAdapter() == null
                        || recyclerView.getAdapter().getItemCount() <= 0;
                if (illegal) {
                    return;
                }
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                if (holder == null) {
                    return;
                }
                if (holder instanceof MillionDanceHallListAdapter.HeaderHolder) {
                    MillionDanceHallListAdapter.HeaderHolder headerHolder = (MillionDanceHallListAdapter.HeaderHolder) holder;
                    if (headerHolder.timeCountDown == null) {
                        return;
                    }
                    TimeCountDownView countDownView = headerHolder.timeCountDown;
                    // Seconds are converted to milliseconds for the formatter, and the result is
                    // split into six digit views.
                    String time = TimeUtil.formatTimeOfDay(seconds * 1000L);
                    if (TextUtils.isEmpty(time)) {
                        return;
                    }
                    // 把 时:分:秒 拆成每一位数字显示
                    if (!time.contains(":")) {
                        countDownView.hourTensText.setText("0");
                        countDownView.hourUnitText.setText("0");
                        countDownView.minuteTensText.setText("0");
                        countDownView.minuteUnitText.setText("0");
                        if (time.length() == 1) {
                            countDownView.secondTensText.setText("0");
                            countDownView.secondUnitText.setText(time);
                        } else if (time.length() == 2) {
                            countDownView.secondTensText.setText(String.valueOf(time.charAt(0)));
                            countDownView.secondUnitText.setText(String.valueOf(time.charAt(1)));
                        } else {
                            countDownView.secondTensText.setText("0");
                            countDownView.secondUnitText.setText("0");
                        }
                    } else {
                        // With colons the text is read as three two-character parts, hours,
                        // minutes and seconds, and each part is split into a tens digit and a
                        // units digit.
                        String[] parts = time.split(":");
                        countDownView.hourTensText.setText(parts[0].substring(0, 1));
                        countDownView.hourUnitText.setText(parts[0].substring(1, 2));
                        countDownView.minuteTensText.setText(parts[1].substring(0, 1));
                        countDownView.minuteUnitText.setText(parts[1].substring(1, 2));
                        countDownView.secondTensText.setText(parts[2].substring(0, 1));
                        countDownView.secondUnitText.setText(parts[2].substring(1, 2));
                    }
                }
            }
        });
    }

    // 倒计时结束
    @Override
    public final void onFinish() {
        // 开始匹配
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ready screen opens first, then any get-more-life page is removed without
                // reloading the hall.
                MillionReadyActivity.launch(MillionDanceHallActivity.this, gameId);
                if (getMoreFragment != null) {
                    removeGetMoreLife(false);
                }
            }
        });

        // This runs on the calling thread, so the trace can be sent before the posted launch runs.
        reportState(4);
    }

    // 没有网络
    @Override
    public final void onNoNetwork() {
        ToastUtils.showToastOnUiThread(this, getResources().getString(R.string.body_dance_network_error));
        finish();
    }

    // 显示刷新控件
    private void showRefreshing(final boolean b) {
        // Posting to the UI thread lets this be called from any callback thread, and the null
        // check covers calls that happen before the views are set up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(b);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown thread is stopped before leaving, and the exit-hall request is sent only
        // once a gameId has been received from game info.
        if (timerManager != null) {
            timerManager.release();
        }
        // 退出房间
        if (!TextUtils.isEmpty(gameId)) {
            MillionOutHallMsg msg = new MillionOutHallMsg(gameId, new NoOpCallback(presenter));
            HttpManager.getInstance().add(msg);
        }
    }

    // ------------------------------------ tracer -----------------------------------------

    private void reportState(int pos) {
        // Reports 0 lives until game info has set a real value.
        int trueLife = lastTrueLife != -1 ? lastTrueLife : 0;
        MillionDanceHallPresenter.traceAction(pos, gameId, trueLife);
    }
}
