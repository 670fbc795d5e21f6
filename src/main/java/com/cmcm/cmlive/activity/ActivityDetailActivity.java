/*
 * Shows one event page: a header with the event's creator, description and join count above a
 * three-column grid of feed videos that loads further pages when the user reaches the bottom.
 * onCreate reads the launch extras, wires the list, the fading title bar and the record, share and
 * retry buttons, then calls requestActivityInfo. That sends the event-detail request, whose reply
 * is posted to the main thread to fill headerLayout and the adapter, and it also starts the first
 * feed page. Feed pages come back as message 5 to ActivityHandler, which clears loadingMore so the
 * next page can be requested. Like changes arriving through EventBus update the matching cards
 * that HomePageDataMgr keeps under pageKey.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.specifictracer.ReportImpressionRunnable;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.dynamic.model.FeedMessage;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.ActivityHeaderLayout;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.MonitorManager;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityDetailActivity extends BaseActivity {

    /**
     * Read from the launch intent; only used as the key under which the feed's result count is
     * stored in HomePageDataMgr.
     */
    private String uid = null;

    /**
     * Event id from the intent; requestActivityInfo does nothing while it is null or empty, so the
     * page then shows neither header data nor feed.
     */
    private String communityId = "";
    private VideoDataInfo videoInfo = null;
    private int source;

    /**
     * Set by parseIntent only when a video with a non-empty videoId was passed in.
     */
    private boolean hasVideoInfo = false;

    /**
     * Key for this page's cards, page index and data listener in HomePageDataMgr and
     * downloadWrapper; it includes this instance's hashCode so separate instances normally keep
     * separate data.
     */
    final String pageKey = "60_" + hashCode();
    /**
     * Used both as the maximum alpha and as each RGB channel, so the title bar fades between
     * transparent and opaque white.
     */
    private static final int ALPHA_THRESHOLD = 255;
    ActivityDetailVideoListAdapter adapter = null;

    //活动信息
    ActivityHeaderLayout headerLayout;
    ActDetailUserInfo userInfo = null;

    private MonitorManager.IMonitor monitor = null;
    /**
     * Set by monitor when an event arrives on MonitorManager.extraChannel.
     */
    private boolean refreshPending = false;

    private RefreshRecyclerView videoList;
    private GridLayoutManager layoutManager;

    private ActivityHandler handler = null;
    private FeedMessage.Result result;
    private boolean hasMoreData = false;
    /**
     * Keeps at most one feed request in flight: set in loadPage, cleared by ActivityHandler on
     * message 5, and also reported to the load-more widget.
     */
    boolean loadingMore;

    int page = 1;
    /**
     * Pixels of scrolling over which the title bar goes from fully transparent to fully opaque.
     */
    int scrollThreshold = 640;
    /**
     * Running sum of every vertical scroll delta, so it tracks how far the list is scrolled from
     * its start.
     */
    int scrollOffset = 0;

    private LinearLayout noNetworkLayout;
    private TextView retryText;

    private ImageView createActIcon;
    private ImageView shareImg;
    ShareDialogFragment shareDialog;

    // back icon
    private ImageView backIcon;
    TextView nameText;
    ImageView videoTagRecord;

    RelativeLayout titleLayout;

    /**
     * Fetches feed pages and tells the adapter when the data under pageKey changes.
     */
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();

    private ReportImpressionRunnable impressionRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Registered for onEventMainThread(FeedBO); onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Runs before any view or request is set up, so communityId is known when
        // requestActivityInfo is called at the end of onCreate.
        parseIntent();

        noNetworkLayout = (LinearLayout) findViewById(R.id.no_network);
        retryText = (TextView) findViewById(R.id.text_retry);
        createActIcon = (ImageView) findViewById(R.id.create_act_icon);
        shareImg = (ImageView) findViewById(R.id.share_img);
        videoList = (RefreshRecyclerView) findViewById(R.id.video_list);
        videoList.setNestedScrollingEnabled(true);
        videoList.setNestedScroll(true);

        //列表
        adapter = new ActivityDetailVideoListAdapter(this, this.downloadWrapper, pageKey);
        adapter.personalCardType = 12;
        headerLayout = new ActivityHeaderLayout(this);
        // The header is adapter position 0 and scrolls with the grid instead of being a fixed
        // view.
        adapter.headerView = headerLayout;
        adapter.notifyItemInserted(0);
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        // Lets downloadWrapper refresh this adapter when new pages for pageKey arrive.
        downloadWrapper.addDataChangedListener(pageKey, adapter);
        // Three columns; the adapter's spanSizeLookup, attached below, decides how many columns
        // each item takes.
        layoutManager = new WrapGridLayoutManager(this, 3);
        RefreshRecyclerAdapterManager pullMgr = RecyclerViewManager.create(adapter, layoutManager);
        pullMgr.mode = RecyclerMode.BOTTOM;
        RefreshRecyclerAdapterManager refreshRecyclerAdatperMgr = pullMgr.setLoadingLayout(new RotateLoadingLayout(this, RecyclerMode.BOTTOM));
        refreshRecyclerAdatperMgr.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public final void onLoadMore() {
                // The next page number comes from the index HomePageDataMgr stores under pageKey,
                // not from the page field.
                int pageIndex = HomePageDataMgr.getInstance().getPageIndex(ActivityDetailActivity.this.pageKey);
                loadPage(pageIndex);
            }

            @Override
            public final boolean isLoadingMore() {
                // The widget checks this so scrolling to the bottom again does not start a second
                // request while one is pending.
                return loadingMore;
            }
        };
        refreshRecyclerAdatperMgr.setSpanSizeLookup(adapter.spanSizeLookup).attachTo(videoList);

        //back icon
        backIcon = (ImageView) findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        nameText = (TextView) findViewById(R.id.txt_name);

        videoTagRecord = (ImageView) findViewById(R.id.video_tag_record);
        videoTagRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Users who are not logged in are sent to the login screen instead of the dialog.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(ActivityDetailActivity.this, 0, 1);
                    return;
                }
                LiveChoiceDialog dialog = LiveChoiceDialog.create(ActivityDetailActivity.this);
                dialog.updateLayoutForType(3);
                AddActRes res = new AddActRes();
                // Event details are copied only after requestActivityInfo has loaded them; before
                // that res keeps its default values.
                if (userInfo != null && userInfo.data != null) {
                    res.id = userInfo.data.event.id;
                    res.title = userInfo.data.event.title;
                    res.desc = userInfo.data.event.desc;
                    res.num = Integer.parseInt(userInfo.data.event.num);
                }
                dialog.source = LiveChoiceDialog.Source.ACTIVITY;
                dialog.updateLayoutForType(3);
                dialog.actRes = res;
            }
        });

        // Reports impressions for the cards visible in the grid; basePosition is 1 because adapter
        // position 0 holds headerLayout.
        impressionRunnable = new ReportImpressionRunnable(layoutManager);
        impressionRunnable.basePosition = 1;

        videoList.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override

            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Impression cards are refreshed only when scrolling stops, not on every scroll
                // step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshCards();
                }
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example with the 640 threshold: at an offset of 320 the alpha is 320 / 640 * 255
                // = 127.5, cast to 127, so a half-transparent white bar; at 0 or less it is
                // transparent and above 640 fully opaque.
                scrollOffset += dy;
                if (scrollOffset <= 0) {
                    titleLayout.setBackgroundColor(Color.argb(0, ALPHA_THRESHOLD, ALPHA_THRESHOLD, ALPHA_THRESHOLD));
                } else if (scrollOffset > 0 && scrollOffset <= scrollThreshold) {
                    float alpha = (float) scrollOffset / scrollThreshold * ALPHA_THRESHOLD;
                    titleLayout.setBackgroundColor(Color.argb((int) alpha, ALPHA_THRESHOLD, ALPHA_THRESHOLD, ALPHA_THRESHOLD));
                } else {
                    titleLayout.setBackgroundColor(Color.argb(ALPHA_THRESHOLD, ALPHA_THRESHOLD, ALPHA_THRESHOLD, ALPHA_THRESHOLD));
                }
                // The record button hides while the list scrolls down and reappears when it
                // scrolls up or dy is 0.
                if (dy > 0) {
                    videoTagRecord.setVisibility(View.GONE);
                } else {
                    videoTagRecord.setVisibility(View.VISIBLE);
                }
            }
        });
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Retry resets both the page field and the stored page index to 1;
                // requestActivityInfo then reloads the header and the first feed page.
                page = 1;
                HomePageDataMgr.getInstance().setPageIndex(pageKey, 1);
                requestActivityInfo();

            }
        });
        shareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Sharing only works once the event details, including a non-empty share URL, have
                // loaded.
                if (userInfo != null && userInfo.data != null && !TextUtils.isEmpty(userInfo.data.event.share_url)) {
                    VideoDataInfo videoDataInfo = new VideoDataInfo();
                    videoDataInfo.shareUrl = userInfo.data.event.share_url;
                    videoDataInfo.hasTwoText = true;
                    videoDataInfo.title = BloodEyeApplication.getInstance().getString(R.string.activity_share_title, userInfo.data.user.nickname);
                    Uri uri = Uri.parse(videoDataInfo.shareUrl);
                    // The share thumbnail is the "pic" query parameter of the share URL, null when
                    // the URL has none.
                    videoDataInfo.captureUrl = uri.getQueryParameter("pic");
                    // A dialog that is already added is not shown a second time; otherwise the one
                    // instance is reused across taps.
                    if (shareDialog != null) {
                        if (shareDialog.isAdded()) {
                            return;
                        }
                    }
                    if (shareDialog == null) {
                        shareDialog = ShareDialogFragment.newInstance(536);
                    } else {
                        FragmentTransaction dragmentTransaction = getSupportFragmentManager().beginTransaction();
                        dragmentTransaction.remove(shareDialog);
                    }
                    shareDialog.shareType = 536;
                    shareDialog.shareFrom = 0;
                    shareDialog.videoInfo = videoDataInfo;
                    shareDialog.show(getSupportFragmentManager(), "ShareDialog");
                }
            }
        });
        // Starts both the event-detail request and the first feed page.
        requestActivityInfo();

    }

    /**
     * Opens the page with only an event id, so uid, source and video info keep their defaults.
     */
    public static void start(final Context context, String communityID) {
        Intent intent = new Intent(context, ActivityDetailActivity.class);
        intent.putExtra("community_id", communityID);
        context.startActivity(intent);
    }

    /**
     * Returns without starting anything when context is null, uid is empty or the base intent is
     * null.
     */
    public static void startWithVideoInfo(final Context context, final String uid, final String communityID, final VideoDataInfo videoInfo, final int source) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        Intent intent = getBaseIntent(context, ActivityDetailActivity.class);
        if (null == intent) {
            return;
        }
        intent.putExtra("uid", uid);
        intent.putExtra("source", source);
        intent.putExtra("community_id", communityID);
        intent.putExtra("extra_video_info", videoInfo);

        context.startActivity(intent);
    }

    @Override
    protected boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            uid = intent.getStringExtra("uid");
            source = intent.getIntExtra("source", 0);
            communityId = intent.getStringExtra("community_id");
            videoInfo = intent.getParcelableExtra("extra_video_info");
            // The monitor is created once and added only when a video with an id was passed;
            // onDestroy removes it.
            if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videoId)) {
                hasVideoInfo = true;
                if (monitor == null) {
                    monitor = new MonitorManager.IMonitor() {
                        @Override
                        public final int onEvent(int type, Object data) {
                            if (type == MonitorManager.extraChannel) {
                                refreshPending = true;
                            }
                            return 0;
                        }
                    };
                }
                MonitorManager.getInstance().addMonitor(MonitorManager.extraChannel, monitor);
            }
        }
        return super.parseIntent();
    }

    /**
     * Hands the cards currently stored under pageKey to impressionRunnable so it reports the right
     * items.
     */
    final void refreshCards() {
        if (impressionRunnable != null) {
            ArrayList<CardDataBO> cardDataBOs = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
            impressionRunnable.setCards(cardDataBOs);
        }
    }

    /**
     * Does nothing without an event id; otherwise it queues the detail request, creates the
     * handler that receives feed pages and loads page 1.
     */
    public final void requestActivityInfo() {
        if (TextUtils.isEmpty(communityId)) {
            return;
        }
        ActivityDetailUserInfoMsg msg = new ActivityDetailUserInfoMsg(communityId, new AsyncActionCallback() {
            @Override
            public void onResult(final int resultCode, Object resultObject) {
                final Object finalResultObject = resultObject;

                // The HTTP callback may run off the main thread, and everything below touches
                // views, so the work is posted to the main thread.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == 1) {
                            userInfo = (ActDetailUserInfo) finalResultObject;
                            if (userInfo != null) {
                                // A null status or "200" counts as success; any other status, a
                                // result code other than 1 or a null result falls through to the
                                // no-network view.
                                if (userInfo.status == null || userInfo.status.equals("200")) {
                                    setNoNetworkVisible(false);
                                    //活动信息
                                    nameText.setText(userInfo.data.event.title);
                                    ActivityHeaderLayout layout = headerLayout;
                                    ActDetailUserInfo info = userInfo;
                                    if (info != null) {
                                        layout.userInfo = info;
                                        if (!TextUtils.isEmpty(info.data.user.face)) {
                                            layout.headImage.loadImage(info.data.user.face, R.drawable.short_setup_defoult_icn);
                                        } else {
                                            layout.headImage.loadImage("", R.drawable.short_setup_defoult_icn);
                                        }
                                        layout.createNameText.setText(BloodEyeApplication.getInstance()
                                                .getString(R.string.activity_create_by, info.data.user.nickname));
                                        layout.joinText.setText(BloodEyeApplication.getInstance()
                                                .getString(R.string.activity_join, "" + info.data.event.num));
                                        if (TextUtils.isEmpty(info.data.event.desc)) {
                                            layout.contentText.setVisibility(View.GONE);
                                        } else {
                                            layout.setContentHttpPattern(info.data.event.desc);
                                        }
                                        // the creator sees neither follow state on their own activity
                                        if (layout.userInfo.data.user.uid.equals(AccountManager.getInstance().getUid())) {
                                            layout.followImage.setVisibility(View.GONE);
                                            layout.followAddImage.setVisibility(View.GONE);
                                        } else if (layout.userInfo.data.user.relation.equals("50001")) {
                                            layout.followImage.setVisibility(View.GONE);
                                            layout.followAddImage.setVisibility(View.VISIBLE);
                                        } else {
                                            layout.followImage.setVisibility(View.VISIBLE);
                                            layout.followAddImage.setVisibility(View.GONE);
                                        }
                                    }
                                    // Click listeners and the pre-draw listener are given the
                                    // header and the loaded info so they act on this event's
                                    // creator.
                                    layout.createNameText.setOnClickListener(new ActivityHeaderLayout.CreatorClickListener(layout, info));
                                    layout.headImage.setOnClickListener(new ActivityHeaderLayout.AvatarClickListener(layout, info));
                                    layout.headerView.getViewTreeObserver().addOnPreDrawListener(new ActivityHeaderLayout.HeaderPreDrawListener(layout));
                                    AddActRes res = new AddActRes();
                                    res.id = userInfo.data.event.id;
                                    res.title = userInfo.data.event.title;
                                    res.desc = userInfo.data.event.desc;
                                    res.num = Integer.parseInt(userInfo.data.event.num);
                                    // The adapter gets the event id and details, then redraws so
                                    // items that use them show the loaded values.
                                    adapter.activityId = userInfo.data.event.id;
                                    adapter.activityInfo = res;
                                    adapter.notifyDataSetChanged();
                                    //活动背景
                                    headerLayout.setBackGround(userInfo.data.user.face);

                                    // Returning here skips the setNoNetworkVisible(true) below,
                                    // which every failed case reaches.
                                    return;
                                }
                            }
                        }
                        setNoNetworkVisible(true);
                    }
                });
            }
        });
        HttpManager.getInstance().add(msg);
        // The handler must exist before loadFirstPage, because loadPage passes it to
        // downloadWrapper as the receiver of the page result; each call makes a new one.
        handler = this.new ActivityHandler(this);
        loadFirstPage();

    }

    /**
     * Resets the stored page index to 1 and reads it back, so the feed restarts from the first
     * page; skipped while a request is pending.
     */
    private void loadFirstPage() {
        if (loadingMore) {
            return;
        }
        HomePageDataMgr.getInstance().setPageIndex(pageKey, 1);
        int pageIndex = HomePageDataMgr.getInstance().getPageIndex(pageKey);
        loadPage(pageIndex);
    }

    /**
     * Sets loadingMore before querying, so further calls are ignored until ActivityHandler clears
     * it.
     */
    public final void loadPage(int page) {
        if (loadingMore) {
            return;
        }

        if (downloadWrapper == null) {
            return;
        }

        loadingMore = true;
        downloadWrapper.queryFeedWithTag(handler, page, communityId, pageKey);
    }

    public final void setNoNetworkVisible(boolean noNetWorkVisible) {
        // Nothing happens if called before onCreate has found the views.
        if (noNetworkLayout != null) {
            if (noNetWorkVisible) {
                noNetworkLayout.setVisibility(View.VISIBLE);
                videoList.setVisibility(View.GONE);
                videoTagRecord.setVisibility(View.GONE);
                createActIcon.setVisibility(View.GONE);
                shareImg.setVisibility(View.GONE);
            } else {
                noNetworkLayout.setVisibility(View.GONE);
                videoList.setVisibility(View.VISIBLE);
                videoTagRecord.setVisibility(View.VISIBLE);
                createActIcon.setVisibility(View.VISIBLE);
                shareImg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (impressionRunnable != null) {
            // Removes any impression report still queued on the background thread once the page is
            // no longer visible.
            BackgroundThread.getHandler().removeCallbacks(impressionRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unregisters this page and its header from EventBus and removes the monitor, if one was
        // added.
        RecyclerViewManager.release();
        if (headerLayout != null) {
            EventBus.getDefault().unregister(headerLayout);
        }
        if (monitor != null) {
            MonitorManager.getInstance().removeMonitor(MonitorManager.extraChannel, monitor);
        }
    }

    /**
     * Receives feed-page results from downloadWrapper; the weak reference lets a finished page be
     * collected while a result is still pending.
     */
    public class ActivityHandler extends Handler {
        private WeakReference<ActivityDetailActivity> activityRef = null;

        public ActivityHandler(ActivityDetailActivity activity) {
            activityRef = new WeakReference<ActivityDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }

            ActivityDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Results that arrive after the page has begun closing are ignored.
            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 5: {
                    VideoListDownloadWrapper.MsgResultInfo resultInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                    if (resultInfo != null) {
                        activity.result = (FeedMessage.Result) resultInfo.data;
                        // hasMoreData falls back to false when the result carries no data.
                        activity.hasMoreData = activity.result != null ? activity.result.hasNext : false;
                        if (activity.result != null) {
                            if (!TextUtils.isEmpty(activity.uid)) {
                                // The feed's total count is stored under uid only when the page
                                // was opened with a uid.
                                HomePageDataMgr.getInstance().setRefCount(activity.uid, activity.result.count);
                            }
                        }
                    }
                    // Cleared whatever the outcome, so a failed page does not block later
                    // load-more requests.
                    activity.loadingMore = false;
                    if (msg.obj != null) {
                        // Only result code 1 redraws the list, and only when the data actually
                        // changed.
                        if (resultInfo.resultCode == 1) {
                            if (resultInfo.hasData) {
                                activity.adapter.notifyDataSetChanged();
                            }
                            activity.refreshCards();
                        } 
                        // The loading indicator is dismissed for every result code, not just for
                        // success.
                        activity.videoList.onRefreshComplete();
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Called by EventBus on the main thread when a feed's like state changes; it updates the first
     * card with the same feedId and redraws the list. Example: an event with isLiked true and
     * likeCount 11 turns an unliked card liked with count 11, while a card that is already liked
     * keeps its old count. After the list is redrawn for the first match, the method returns.
     */
    public void onEventMainThread(FeedBO feedBO) {
        ArrayList<CardDataBO> cardDataBOs;
        FeedBO cardFeedBO;
        if (isFinishing()) {
            return;
        }
        if (feedBO == null) {
            return;
        }
        cardDataBOs = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
        if (cardDataBOs == null) {
            return;
        }
        if (cardDataBOs.isEmpty()) {
            return;
        }
        for (int i = 0; i < cardDataBOs.size(); i++) {
            CardDataBO vbo = cardDataBOs.get(i);
            // Entries that are null, have no data or hold something other than a FeedBO are
            // skipped.
            if (vbo == null || vbo.data == null || !(vbo.data instanceof FeedBO)) {
                continue;
            }
            cardFeedBO = (FeedBO) vbo.data;
            if (TextUtils.equals(cardFeedBO.feedId, feedBO.feedId)) {
                if (feedBO.isLiked) {
                    if (!cardFeedBO.isLiked) {
                        cardFeedBO.isLiked = true;
                        cardFeedBO.likeCount = feedBO.likeCount;
                    }
                } else {
                    if (cardFeedBO.isLiked) {
                        cardFeedBO.isLiked = false;
                        cardFeedBO.likeCount = feedBO.likeCount;
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
