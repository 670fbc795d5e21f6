/*
 * Shows a two-column staggered grid of short videos for one tag, fetched page by page through
 * VideoListDownloadWrapper and reported to tracers. onCreate reads the tag from the intent and
 * builds the views, then posts the first load; scrolling near the bottom loads the next page, and
 * swipe-to-refresh reloads from page 1. Each query result comes back as a message to the handler,
 * which clears the loading flag, stops the spinner and sets the adapter's footer mode. The cards
 * and page index are kept in HomePageDataMgr under a key made of the encoded tag, an underscore
 * and this instance's hashCode. Impression, click, exposure and stay-time stats are sent on scroll
 * idle, on stop and on destroy.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.ReportImpressionRunnable;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.dynamic.presenter.ShortVideoReporter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.behavior.FlingBehavior;
import com.cmcm.user.adapter.VideoShortTagAdapter;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.util.TagMatcher;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.VideoTagManager;

public class VideoTagActivity extends BaseActivity {
    /**
     * Intent extra keys; launch and createIntent set only the title, so sourceFrom falls back to 0
     * and customTag stays null, which TextUtils.isEmpty treats as empty and so takes the plain tag
     * path.
     */
    public static String EXTRA_TAG_TITLE = "tag_title";
    public static String EXTRA_FROM = "from";
    public String tagContent;
    public int sourceFrom;
    /**
     * The trimmed tag, URL-encoded as UTF-8, used both as the query tag and as the prefix of the
     * per-instance data key.
     */
    public String encodedTagContent;

    RecyclerView recyclerView;
    private TextView emptyResultView;
    private ImageView recordButton;
    VideoShortTagAdapter videoAdapter;
    StaggeredGridLayoutManager layoutManager;
    /**
     * Set in parseIntent when the tag matches a known tag; only then is feedBO looked up from the
     * home page cards and passed to each query.
     */
    private boolean isHomeTag;
    private FeedBO feedBO;

    /**
     * loading blocks overlapping queries: it is set in loadVideos and cleared only by the handler.
     * noMoreData stops load-more once a result reports no further pages.
     */
    boolean loading = false;
    boolean noMoreData = false;

    private ReportImpressionRunnable impressionRunnable;
    private long resumeTime;
    private long stopTime;
    /**
     * Set by the card listener and read and reset in onStop, so the click event covers only the
     * period since the last stop.
     */
    boolean cardClicked;
    String clickedVideoId;
    /**
     * True between onResume and onStop; impression reports are scheduled only while it is set.
     */
    private boolean resumed;

    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();

    SwipeRefreshLayout swipeRefreshLayout;
    AppBarLayout appBarLayout;

    /**
     * Empty marker event; posting it through EventBus makes onEventMainThread re-bind every row.
     */
    public static class NotifyEvent {
    }

    public static Intent createIntent(Context context, String tagTitle) {
        Intent intent = new Intent(context, VideoTagActivity.class);
        intent.putExtra(EXTRA_TAG_TITLE, tagTitle);
        return intent;
    }

    public static void launch(Context context, String tagTitle) {
        Intent intent = new Intent(context, VideoTagActivity.class);
        intent.putExtra(EXTRA_TAG_TITLE, tagTitle);
        context.startActivity(intent);
    }

    @Override
    public boolean parseIntent() {
        if (super.parseIntent()) {
            tagContent = getIntent().getStringExtra(EXTRA_TAG_TITLE);
            sourceFrom = getIntent().getIntExtra(EXTRA_FROM, 0);
            List<TagMatcher.Tag> allTagList = VideoTagManager.getInstance().allTags;
            if (allTagList != null && tagContent != null) {
                for (int i = 0; i < allTagList.size(); i++) {
                    TagMatcher.Tag tag = allTagList.get(i);
                    if (tagContent.equals(tag.content)) {
                        isHomeTag = true;
                    }
                }
            }
            // If UTF-8 encoding throws, the key prefix falls back to an empty string.
            try {
                encodedTagContent = URLEncoder.encode(tagContent.trim(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encodedTagContent = "";
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_tag);
        EventBus.getDefault().register(this);
        // parseIntent has to run before the adapter and the first load below, because both build
        // keys from encodedTagContent.
        parseIntent();

        // A non-empty custom_tag switches the screen to custom mode: the title shows
        // customTagTitle, the share and record buttons are hidden, loadVideos runs the custom
        // query, and the stats in onStop and onBackPressed are skipped.
        customTag = getIntent().getStringExtra("custom_tag");
        customTagTitle = getIntent().getStringExtra("custom_tag_title");

        if (isHomeTag) {
            // Takes the first card of type 1026 from the home page cards under "22"; if there is
            // none, feedBO stays null.
            ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22");
            if (cards != null && cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    CardDataBO cardDataBO = cards.get(i);
                    // first short video feed card of the home page
                    if (cardDataBO.cardType == 1026) {
                        feedBO = (FeedBO) cardDataBO.data;
                        break;
                    }
                }
            }
        }

        findViewById(R.id.title_left_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView titleLeft = (TextView) findViewById(R.id.title_left_txt);
        titleLeft.setVisibility(View.GONE);

        TextView titleText = (TextView) findViewById(R.id.title_content_txt);
        titleText.setVisibility(View.VISIBLE);
        String title = getIntent().getStringExtra(EXTRA_TAG_TITLE);
        if (!TextUtils.isEmpty(customTag)) {
            titleText.setText(customTagTitle);
        } else {
            titleText.setText(title);
        }

        TextView rightText = (TextView) findViewById(R.id.title_right_txt);
        rightText.setVisibility(View.GONE);

        rightImage = (ImageView) findViewById(R.id.title_right_img);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setImageResource(R.drawable.tab_share_black_icn);

        if (!TextUtils.isEmpty(customTag)) {
            rightImage.setVisibility(View.GONE);
        } else {
            rightImage.setVisibility(View.VISIBLE);
        }

        // Builds share data from the URLs taken from the last query result, using an empty one
        // when none has arrived yet.
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoDataInfo videoDataInfo = new VideoDataInfo();
                if (!TextUtils.isEmpty(shareUrl)) {
                    videoDataInfo.shareUrl = shareUrl;
                }
                videoDataInfo.hasTwoText = true;
                videoDataInfo.title = BloodEyeApplication.getInstance().getString(R.string.tag_share_text, title);
                if (!TextUtils.isEmpty(captureUrl)) {
                    videoDataInfo.captureUrl = captureUrl;
                }

                // Reuses one dialog fragment and shows it only when it is not already added, so
                // repeated taps do not stack dialogs.
                if (shareDialog == null || !shareDialog.isAdded()) {
                    if (shareDialog == null) {
                        shareDialog = ShareDialogFragment.newInstance(532);
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(shareDialog);
                    }
                    shareDialog.shareType = 532;
                    shareDialog.shareFrom = 0;
                    shareDialog.videoInfo = videoDataInfo;
                    shareDialog.show(getSupportFragmentManager(), "ShareDialog");
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Pull-to-refresh resets the page index to 1 and clears noMoreData before reloading; it
        // does nothing while a query is in flight.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loading) {
                    return;
                }

                noMoreData = false;
                HomePageDataMgr.getInstance().setPageIndex(encodedTagContent + "_" + VideoTagActivity.this.hashCode(), 1);
                loadVideos(true, HomePageDataMgr.getInstance().getPageIndex(encodedTagContent + "_" + VideoTagActivity.this.hashCode()),
                        encodedTagContent);
                // reportTagCards runs before visibleCounts is cleared, so it sees the counts
                // gathered for the list shown so far, and the new list starts counting from an
                // empty map.
                reportTagCards();
                if (videoAdapter != null) {
                    synchronized (videoAdapter.visibleCounts) {
                        videoAdapter.visibleCounts.clear();
                    }
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyResultView = (TextView) findViewById(R.id.video_tag_on_result);
        recordButton = (ImageView) findViewById(R.id.video_tag_record);
        if (!TextUtils.isEmpty(customTag)) {
            recordButton.setVisibility(View.GONE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
        }
        // Logged-in users get a LiveChoiceDialog set up with this tag and a source of TAG when
        // sourceFrom is 0, otherwise TAG_DANCE; others are sent to the login screen.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager.getInstance().isLoggedIn()) {
                    LiveChoiceDialog dialog = LiveChoiceDialog.create(VideoTagActivity.this);
                    dialog.updateLayoutForType(3);
                    dialog.source = sourceFrom == 0 ? LiveChoiceDialog.Source.TAG : LiveChoiceDialog.Source.TAG_DANCE;
                    dialog.activityTag = tagContent;
                    new BaseTracerImpl("shorts_videotag_action").put("tagname", tagContent).put("action", 1).report();
                } else {
                    LoginMainActivity.startWithParam(VideoTagActivity.this, 0, 1);
                }
            }
        });
        // The adapter gets the same per-instance key that loadVideos and scheduleImpressionReport
        // use, so all of them address the same card list in HomePageDataMgr.
        videoAdapter = new VideoShortTagAdapter(this, downloadWrapper, encodedTagContent + "_" +
                hashCode(), encodedTagContent);
        // Card taps record the tapped feed's resourceId for the list event in onStop and, when the
        // id is non-empty, send an immediate click event.
        videoAdapter.cardListener = new OnCardListener() {
            @Override
            public void onCardAction(byte cardType, Object cardData) {
                cardClicked = true;
                if (cardData != null && cardData instanceof FeedBO) {
                    FeedBO feedBO = (FeedBO) cardData;
                    clickedVideoId = feedBO.resourceId;
                    if (!TextUtils.isEmpty(clickedVideoId)) {
                        new BaseTracerImpl("shorts_cate_video").put("videoid", clickedVideoId).put("action", "2")
                                .report();
                    }
                }
            }

            @Override
            public void onCardBind(int cardType, CardDataBO cardDataBO) {

            }
        };
        // Registers the adapter for data changes under "34"; onDestroy removes it with the same
        // key.
        downloadWrapper.addDataChangedListener("34", videoAdapter);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE stops the layout manager from shifting items between columns by
        // itself; span assignments are instead reset explicitly when scrolling stops near the top.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(videoAdapter);
        // Posted so the first load and spinner start after the layout is attached; it repeats the
        // refresh steps but also shows the spinner, since no swipe did.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                if (!loading) {
                    noMoreData = false;
                    HomePageDataMgr.getInstance().setPageIndex(encodedTagContent + "_" + VideoTagActivity.this.hashCode(), 1);
                    loadVideos(true, HomePageDataMgr.getInstance().getPageIndex(encodedTagContent + "_" + VideoTagActivity.this.hashCode()), encodedTagContent);
                    reportTagCards();
                    if (videoAdapter != null) {
                        synchronized (videoAdapter.visibleCounts) {
                            videoAdapter.visibleCounts.clear();
                        }
                    }
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops and the first fully visible item in the first column is
                // position 0 or 1, the grid is at its top, so the span assignments are rebuilt to
                // close any column gaps; an impression report is then scheduled for what is on
                // screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int[] visibleRange = new int[2];
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView
                            .getLayoutManager();
                    layoutManager.findFirstCompletelyVisibleItemPositions(visibleRange);
                    if (visibleRange[0] == 0 || visibleRange[0] == 1) {
                        VideoTagActivity.this.layoutManager.invalidateSpanAssignments();
                    }
                    scheduleImpressionReport();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load-more starts only when no query is running, more pages remain and the list
                // is near its bottom; it asks for the page index stored under the key and does not
                // change that index here.
                if (!loading && !noMoreData && LoaderMoreHelper.isNearBottom(VideoTagActivity.this.recyclerView)) {
                    // footer shows the loading state
                    videoAdapter.lastCardMode = 0;
                    videoAdapter.notifyItemRangeChanged(0, videoAdapter.getItemCount());
                    scheduleImpressionReport();
                    loadVideos(false, HomePageDataMgr.getInstance().getPageIndex(encodedTagContent + "_" + VideoTagActivity.this.hashCode()),
                            encodedTagContent);
                }
            }
        });

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
        // The app bar's behavior is cast to FlingBehavior, so the layout must give the app bar
        // that behavior or this cast fails.
        flingBehavior = (FlingBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        flingBehavior.setOnMotionEventListener(new FlingBehavior.OnMotionEventListener() {
            @Override
            public void onMotionEvent(MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On release the bar snaps to the nearer state, with a threshold of half of
                    // 48dp. At density 3 that is 144px and a threshold of 72: an offset of -100
                    // animates to -144 (collapsed) and -50 animates back to 0 (expanded).
                    int collapsedHeight = DimenUtils.dpToPx(48.0F);
                    if (verticalOffset != 0 && (Math.abs(verticalOffset) >= collapsedHeight / 2)) {
                        flingBehavior.animateOffsetTo(coordinatorLayout,
                                appBarLayout, -collapsedHeight);
                    } else if (Math.abs(verticalOffset) != collapsedHeight &&
                            Math.abs(verticalOffset) < collapsedHeight / 2) {
                        flingBehavior.animateOffsetTo(coordinatorLayout,
                                appBarLayout, 0);
                    }
                // ACTION_UP and ACTION_CANCEL fall through into default, which only breaks.
                default:
                    break;
                }
            }
        });

        // Created last in onCreate; any schedule call before this point returns early on the null
        // check.
        impressionRunnable = new ReportImpressionRunnable(layoutManager);
    }

    /**
     * Debounces impression reports: the runnable gets the current card list for this instance's
     * key, any pending run is removed, and it runs 1000 ms later, so a burst of scroll or data
     * events leads to one report.
     */
    final void scheduleImpressionReport() {
        if (impressionRunnable == null || !resumed) {
            return;
        }
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, encodedTagContent + "_" + hashCode());

        impressionRunnable.cards = cards;
        cancelImpressionReport();
        MainThreadHandler.postDelayed(impressionRunnable, 1000L);
    }

    private void cancelImpressionReport() {
        if (impressionRunnable == null) {
            return;
        }
        MainThreadHandler.removeCallbacks(impressionRunnable);
    }

    /**
     * Starts one query at a time; the flag set here stays on until the handler receives the
     * result, so calls in between return at once. The result key ends with this instance's
     * hashCode, matching the key used for the page index.
     */
    public final void loadVideos(boolean refresh, int pageIndex, String tag) {
        if (loading) {
            return;
        }
        loading = true;
        if (TextUtils.isEmpty(customTag)) {
            downloadWrapper.queryTagShortVideos(handler, refresh, pageIndex, tag, tag + "_" + hashCode(), feedBO);
        } else {
            downloadWrapper.queryCustomTagShortVideos(handler, refresh, pageIndex, customTag, feedBO,
                    customTag + "_" + hashCode());
        }
    }

    /**
     * Created in a field initializer, so it is tied to the looper of the thread that builds the
     * activity, the main thread, and the result code below runs there.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // result of a tag video query
            case 337:
                // A null data payload stops the spinner and clears loading, with a network toast
                // only on refresh; resultCode is still checked after that.
                if (msg != null && msg.obj != null) {
                    VideoListDownloadWrapper.MsgResultInfo dataInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                    if (dataInfo.data == null) {
                        if (dataInfo.refresh) {
                            NetworkToastHelper.getInstance().showNetworkErrorToast();
                        }
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // Result code 1 is the success path. handleMsgResult returns false only if it
                    // catches a ClassCastException, in which case the footer mode is set to 2 as
                    // on the failure path. The title and cover fields of the result feed the share
                    // dialog, and a missing cover hides the share button.
                    if (dataInfo.resultCode == 1) {
                        if (!handleMsgResult(dataInfo)) {
                            videoAdapter.lastCardMode = 2;
                            videoAdapter.notifyItemRangeChanged(0, videoAdapter.getItemCount());
                            scheduleImpressionReport();
                            if (dataInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                        }
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        shareUrl = dataInfo.title;
                        if (TextUtils.isEmpty(dataInfo.coverUrl)) {
                            rightImage.setVisibility(View.GONE);
                        } else {
                            captureUrl = dataInfo.coverUrl;
                        }
                    } else {
                        rightImage.setVisibility(View.GONE);
                        videoAdapter.lastCardMode = 2;
                        videoAdapter.notifyItemRangeChanged(0, videoAdapter.getItemCount());
                        scheduleImpressionReport();
                        if (dataInfo.refresh) {
                            NetworkToastHelper.getInstance().showNetworkErrorToast();
                        }
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // Once the result is applied, an empty adapter shows the empty-result text and
                    // hides sharing; otherwise the empty text is hidden.
                    if (videoAdapter.getItemCount() == 0) {
                        rightImage.setVisibility(View.GONE);
                        emptyResultView.setVisibility(View.VISIBLE);
                    } else {
                        emptyResultView.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Reports each page id in the adapter's visible counts whose count is still 0, then sets that
     * count to 1 so it is not sent again until the map is cleared. For example {a:0, b:2, c:0}
     * sends "a,c" and leaves {a:1, b:2, c:1}; if no id qualifies, nothing is sent.
     */
    final void reportTagCards() {
        if (videoAdapter != null) {
            LinkedHashMap<String, Integer> cardCounts = videoAdapter.getVisibleCounts();
            Iterator<Map.Entry<String, Integer>> iterator = cardCounts.entrySet().iterator();
            StringBuilder cardsToReport = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                String pageId = entry.getKey();
                Integer visibleCount = entry.getValue();
                if (visibleCount == 0) {
                    if (cardsToReport.length() > 0) {
                        cardsToReport.append(",");
                    }
                    cardsToReport.append(pageId);
                    cardCounts.put(pageId, visibleCount + 1);
                }
            }
            if (TextUtils.isEmpty(cardsToReport.toString())) {
                return;
            }
            ShortVideoReporter.reportShortVideo("", "", "", cardsToReport.toString(),"");
        }
    }

    /**
     * Marks the end of paging when the result has no more pages, sets footer mode 1, re-binds all
     * rows and schedules an impression report.
     */
    private boolean handleMsgResult(VideoListDownloadWrapper.MsgResultInfo info) {
        try {
            noMoreData = !info.hasMore;
            videoAdapter.lastCardMode = 1;
            videoAdapter.notifyItemRangeChanged(0, videoAdapter.getItemCount());
            scheduleImpressionReport();
        } catch (ClassCastException exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTime is the start of the stay measured in onStop: a resume at 10 000 ms and a stop
        // at 25 000 ms report 15 000.
        resumeTime = System.currentTimeMillis();
        resumed = true;
        scheduleImpressionReport();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pending impression run is removed before resumed is cleared, so no report fires
        // after the screen is stopped.
        cancelImpressionReport();
        resumed = false;
        SpecificTracerReport.getInstance().reportEvents();
        if (TextUtils.isEmpty(customTag)) {
            boolean localCardClicked = cardClicked;
            stopTime = System.currentTimeMillis();
            long stayTime = stopTime - resumeTime;
            new BaseTracerImpl("shorts_videotag_staytime").putLong("staytime", stayTime).report();
            // Joins the adapter's visible resource ids with commas, e.g. v1, v2, v3 become
            // "v1,v2,v3". The click event (action 2) is sent before the exposure event (action 1),
            // and only when something was shown.
            Iterator<String> iterator = videoAdapter.getVisibleResourceIds().iterator();
            StringBuilder videoIds = new StringBuilder();
            while (iterator.hasNext()) {
                videoIds.append(iterator.next());
                if (iterator.hasNext()) {
                    videoIds.append(",");
                }
            }
            String expose = videoIds.toString();
            if (!TextUtils.isEmpty(expose)) {
                if (localCardClicked) {
                    new BaseTracerImpl("shorts_videotag_list").put("videoid", clickedVideoId).put("action", 2).put("tagname", tagContent)
                            .report();
                }
                new BaseTracerImpl("shorts_videotag_list").put("videoid", expose).put("action", 1)
                        .put("tagname", tagContent).report();
            }
            // Clears the visible ids under the set's own lock, so the next visible period starts a
            // new exposure list.
            if (videoAdapter != null) {
                synchronized (videoAdapter.visibleResourceIds) {
                    videoAdapter.visibleResourceIds.clear();
                }
            }
        }
        cardClicked = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Sends any unreported page ids one last time, then drops this instance's config from
        // HomePageDataMgr using the adapter's pageId.
        reportTagCards();
        VideoShortTagAdapter adapter = videoAdapter;
        if (adapter != null) {
            HomePageDataMgr.getInstance().removeConfig(adapter.pageId);
            adapter.notifyDataSetChanged();
        }
        // Removes the listener added in onCreate under the same "34" key.
        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener("34", videoAdapter);
        }
    }

    public void onEventMainThread(VideoTagActivity.NotifyEvent event) {
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (TextUtils.isEmpty(customTag)) {
            new BaseTracerImpl("shorts_videotag_action").put("tagname", tagContent).put("action", 2).report();
        }
    }

    /**
     * Applies a like-state change from another screen to the matching feed in this instance's
     * cards, matched by feedId. likeCount is copied only when the liked flag actually changes: a
     * liked event with count 11 updates a feed that is not liked to liked with 11, but leaves a
     * feed already marked liked unchanged.
     */
    public void onEventMainThread(FeedBO event) {
        if (isFinishing()) {
            return;
        }
        if (event == null) {
            return;
        }
        ArrayList<CardDataBO> data = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                encodedTagContent + "_" + hashCode());
        if (data == null) {
            return;
        }
        if (data.isEmpty()) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            CardDataBO oldData = data.get(i);
            if (oldData == null || oldData.data == null || !(oldData.data instanceof FeedBO)) {
                continue;
            }
            FeedBO bo = (FeedBO) oldData.data;
            if (TextUtils.equals(bo.feedId, event.feedId)) {
                if (event.isLiked) {
                    if (!bo.isLiked) {
                        bo.isLiked = true;
                        bo.likeCount = event.likeCount;
                    }
                } else {
                    if (bo.isLiked) {
                        bo.isLiked = false;
                        bo.likeCount = event.likeCount;
                    }
                }
                // After the first match, all rows are re-bound and the loop stops; this break is
                // reached only when the adapter exists.
                if (videoAdapter != null) {
                    videoAdapter.notifyItemRangeChanged(0, videoAdapter.getItemCount());
                    scheduleImpressionReport();
                    break;
                }
            }
        }
    }

    /**
     * shareUrl and captureUrl are filled from the last successful query result and read by the
     * share button.
     */
    String shareUrl = "";
    public String captureUrl = "";
    /**
     * Empty unless the custom_tag extra is present; see the custom-mode rules in onCreate.
     */
    private String customTag = "";
    private String customTagTitle = "";
    private ImageView rightImage;
    ShareDialogFragment shareDialog;
    FlingBehavior flingBehavior;
    CoordinatorLayout coordinatorLayout;
    /**
     * Last app bar offset, 0 when fully expanded and negative as it collapses; the release snap in
     * onCreate reads it.
     */
    int verticalOffset;
    /**
     * Allows pull-to-refresh only when the bar is fully expanded, and fades the record button by
     * how far the bar is collapsed: with a scroll range of 144, offset -72 gives 0.5, so alpha
     * 0.5. At full collapse the button is hidden, and in custom mode it stays hidden.
     */
    AppBarLayout.OnOffsetChangedListener offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            verticalOffset = i;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(i == 0);
            }
            if (TextUtils.isEmpty(customTag)) {
                float percentage = Math.abs(Float.valueOf(i * 1.0f) / appBarLayout.getTotalScrollRange());
                if (recordButton == null) {
                    return;
                }
                recordButton.setAlpha(Math.abs(1 - percentage));
                if (percentage != 1f) {
                    recordButton.setVisibility(View.VISIBLE);
                } else {
                    recordButton.setVisibility(View.GONE);
                }
            } else {
                recordButton.setVisibility(View.GONE);
            }
        }
    };
}
