/*
 * Shows videos from followed accounts in a three-column grid with pull to refresh, and for new
 * users who follow nobody, a grid of suggested accounts to follow first. Loading is a chain run
 * through uiHandler: each request goes through the shared VideoListDownloadWrapper, and its result
 * returns as a message. A handle method maps that message to a state code, and updateUiState
 * redraws and picks the next request, moving from guide data to followed videos, feed pages and
 * recommendations. The mode held in VideoFollowManager chooses what later loads fetch. One shared
 * muted player previews the first fully visible video card once scrolling stops.
 */
package com.cmcm.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.KewlPlayerConfiguration;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.dynamic.model.RefreshFollowEvent;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.presenter.bo.follow.FolPageFolBO;
import com.cmcm.homepage.view.card.DynamicCommentHelper;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.ShortVideoCard;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.kewlplayer.quality.VideoQualityUrl;
import com.cmcm.letter.data.DataController;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.shortvideo.presenter.ShortVidReporter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.VideoFollowAdapterNew;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.guide.NewGuideFollowActivity;
import com.cmcm.user.guide.NewGuideFollowAdapter;
import com.cmcm.user.guide.RecommendManager;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.view.ShortVideoProgressLayout;
import com.cmcm.util.NetworkUtil;
import com.cmcm.view.DetachedImageView;
import com.cmcm.view.VisibilityFrameLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关注视频流Fragment
 */
public class VideoFollowFra extends BaseFra implements View.OnClickListener {
    /**
     * One player configuration is held statically, so every instance of this fragment hands the
     * same object to each KewlPlayerVideoHolder it builds in playInlineVideo.
     */
    private static IKewlPlayerConfiguration playerConfig = new KewlPlayerConfiguration();
    RecyclerView videoRecyclerView;
    SwipeRefreshLayout refreshLayout;
    VideoFollowAdapterNew videoAdapter;
    private ShortVideoProgressLayout progressLayout;
    private long enterTime;
    private String generatedVideoSrc;
    private String generatedVideoId;
    private View rootView;
    /**
     * Parsed once when the class loads, then applied to the list background whenever followed
     * videos or feed pages load.
     */
    private final static int listBgColor = Color.parseColor("#F2F2F2");
    // data.
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();

    /**
     * Receives short-video generation callbacks and forwards them to progressLayout. It is
     * registered in onViewCreated only when no home refresh is running, and removed in
     * onDestroyView.
     */
    private GenerateTaskListener generateTaskListener = new GenerateTaskListener();
    /**
     * Each loading flag guards one request family. isLoading covers loadVideos and fetchHomeData,
     * recommendLoading covers loadRecommend, and followLoading covers the feed pages. Each flag is
     * cleared by the matching handle method when its message arrives, so a second request of the
     * same kind is ignored until then.
     */
    private boolean isLoading;
    private boolean recommendLoading;
    private boolean followLoading;
    /**
     * Set to the inverse of hasMore in parseVideoResult and forced to true by needsGuide. Once it
     * is true, reaching the end of the list pages the feed through loadNextPage instead of
     * loadVideos.
     */
    private boolean noMoreVideos;
    /**
     * Time in milliseconds of the last resume, visibility check or visible stop. refreshOnResume
     * compares against it to enforce the three-minute refresh interval.
     */
    private long lastResumeTime;
    /**
     * Becomes true once any video page returns data. Only an empty result on a refreshing load
     * sets it back to false. The feeds-empty state reads it before falling back to
     * recommendations.
     */
    private boolean hasVideoData;
    private View noVideoContainer;
    private TextView followTip;
    private ImageView starLogo;

    private View guideLayout;  //新用户引导布局
    private RecyclerView guideRecyclerView;
    private TextView guideFollowButton, guideCheckAllButton;
    private NewGuideFollowAdapter guideAdapter;
    /**
     * Accounts ticked in the guide grid, kept free of duplicates by the select and deselect
     * callbacks. Its size decides whether the follow button is clickable, and its uids form the
     * follow request in onClick.
     */
    List<AccountActionUtil.AnchorFriend> selectedFriends = new ArrayList<>();
    /**
     * Set to true when guide data loads and to false when it fails or comes back empty. While
     * false and inside the new-user window, shouldShowGuide lets empty or exhausted video results
     * turn to recommendations.
     */
    private boolean guideShown = false;

    /**
     * Per-suggestion-type selection counters, matched to the friend's extra value from 1 to 5.
     * They start at -1, so the first selection of a type brings its counter to 0.
     * reportGuideFollowResult reports only the types whose counter is 0 or more.
     */
    int followCountType1 = -1,followCountType2 = -1,followCountType3 = -1,followCountType4 = -1,followCountType5 = -1;

    /**
     * Sends a like result event, passing both arguments unchanged as the source and content
     * fields.
     */
    public static void reportLike(int isVideo, byte errorCode) {
        new BaseTracerImpl("shorts_follow_like").put("source", isVideo).put("content", errorCode).report();
    }

    /**
     * Same shape as reportLike, sent under the comment event name.
     */
    public static void reportComment(int isVideo, byte errorCode) {
        new BaseTracerImpl("shorts_follow_comment").put("source", isVideo).put("content", errorCode).report();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister at the top of onDestroy. The
        // onEventMainThread handlers therefore receive events for the whole fragment lifetime,
        // including while no view exists.
        EventBus.getDefault().register(this);
        isCreated = true;
        // Publishes this fragment's wrapper through the VideoFollowManager singleton. onDestroy
        // sets it back to null, so code that reaches the wrapper through the manager sees null
        // after this fragment is destroyed.
        VideoFollowManager.getInstance().downloadWrapper = downloadWrapper;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.fra_video_follow_new, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The adapter and the page share data under key "10". The wrapper notifies the adapter
        // under that key, and HomePageDataMgr stores this page's cards and page index under the
        // same key.
        videoAdapter = new VideoFollowAdapterNew(act, downloadWrapper);
        videoAdapter.cardListener = new OnCardListener() {
            @Override
            public void onCardAction(byte b, Object o) {
                // Card actions 11 and 17 clear needRefresh, so the next refreshOnResume skips
                // exactly one automatic refresh and then re-arms it. Action 14 only redraws the
                // list.
                switch (b) {
                    case 11:
                    case 17:
                        needRefresh = false;
                        break;
                    case 14:
                        videoAdapter.notifyDataSetChanged();
                        break;
                }
            }

            @Override
            public void onCardBind(int i, CardDataBO cardDataBO) {
                // Only bind type 1 with FeedBO data is counted. Each non-empty feed id is stored
                // once, so shownFeedIds.size() is the number of distinct feeds shown since the
                // last reportAndClearShownFeeds.
                if (i == 1) {
                    if (cardDataBO != null && cardDataBO.data != null) {
                        if (!(cardDataBO.data instanceof FeedBO)) {
                            return;
                        }
                        FeedBO feedBO = (FeedBO) cardDataBO.data;
                        if (!TextUtils.isEmpty(feedBO.feedId) && !shownFeedIds.contains(feedBO.feedId)) {
                            shownFeedIds.add(feedBO.feedId);
                        }
                    }
                }
            }
        };

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        progressLayout = (ShortVideoProgressLayout) rootView.findViewById(R.id.short_video_progress);
        progressLayout.setVisibility(View.GONE);

        videoRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        noVideoContainer = rootView.findViewById(R.id.no_video_container);
        noVideoContainer.setBackgroundColor(getResources().getColor(R.color.no_follow_bg));

        followTip = (TextView) rootView.findViewById(R.id.follow_tip);
        starLogo = (ImageView) rootView.findViewById(R.id.star_logo);

        downloadWrapper.addDataChangedListener("10", videoAdapter);

        videoAdapter.listener = adapterListener;
        // A three-column grid. The scroll listener below casts this manager to
        // LinearLayoutManager, which works because GridLayoutManager extends it.
        videoRecyclerView.setLayoutManager(new GridLayoutManager(act, 3));
        // Item animations are turned off, so the frequent notifyDataSetChanged calls redraw
        // without animating.
        videoRecyclerView.setItemAnimator(null);
        videoRecyclerView.setAdapter(videoAdapter);

        // Posted so it runs after the view is attached. The spinner is shown first, and then
        // loadFollowList starts the load chain with the guide data query.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadFollowList();
            }
        });

        // guide
        guideLayout = rootView.findViewById(R.id.layout_guide);
        guideRecyclerView = (RecyclerView) rootView.findViewById(R.id.guide_recyclerview);
        guideFollowButton = (TextView) rootView.findViewById(R.id.guide_video_follow);
        // The fragment itself handles clicks on both guide buttons through onClick.
        guideFollowButton.setOnClickListener(this);
        guideCheckAllButton = (TextView) rootView.findViewById(R.id.guide_check_all);
        guideCheckAllButton.setOnClickListener(this);

        // The guide adapter reports selection changes through this listener. The fragment keeps
        // its own selection list and per-type counters from these callbacks.
        guideAdapter = new NewGuideFollowAdapter(getActivity(), 3, new NewGuideFollowAdapter.SelectListener() {
            @Override
            public void onUserSelected(AccountActionUtil.AnchorFriend friend) {
                // Duplicates are ignored, so a repeated select callback for the same friend leaves
                // the list and the counters unchanged. After an add the size check is always true,
                // so any selection makes the follow button clickable.
                if (!selectedFriends.contains(friend)) {
                    selectedFriends.add(friend);
                    boolean enabled = selectedFriends.size() > 0;
                    guideFollowButton.setClickable(enabled);
                    guideFollowButton.setBackgroundResource(enabled ? R.drawable.bg_unfollow_guide_new : R.drawable.bg_follow_guide_new);
                    switch (friend.extra) {
                        case 1:
                            // The condition is constant and always yields 1, so each new selection
                            // adds one to its type's counter. An extra value outside 1 to 5
                            // changes no counter but is still reported.
                            followCountType1 += (1 > 0) ? 1 : -1;
                            break;
                        case 2:
                            followCountType2 += (1 > 0) ? 1 : -1;
                            break;
                        case 3:
                            followCountType3 += (1 > 0) ? 1 : -1;
                            break;
                        case 4:
                            followCountType4 += (1 > 0) ? 1 : -1;
                            break;
                        case 5:
                            followCountType5 += (1 > 0) ? 1 : -1;
                            break;
                    }
                    // Reports the select action with section 4. Deselect uses section 6, the
                    // check-all button uses 5 and the follow button uses 8.
                    new BaseTracerImpl("shorts_interception").put("pagetype", 2).put("source",2).put("type1",2).put("section",4).report();
                }
            }

            @Override
            public void onUserDeselected(AccountActionUtil.AnchorFriend friend) {
                if (selectedFriends.contains(friend)) {
                    selectedFriends.remove(friend);
                    // Removing the last selection makes the button unclickable and switches it
                    // back to the other background.
                    boolean enabled = selectedFriends.size() > 0;
                    guideFollowButton.setClickable(enabled);
                    guideFollowButton.setBackgroundResource(enabled ? R.drawable.bg_unfollow_guide_new : R.drawable.bg_follow_guide_new);
                    switch (friend.extra) {
                        case 1:
                            // The condition always yields -1. For example, selecting and then
                            // deselecting a type moves its counter from -1 to 0 and back to -1,
                            // which reportGuideFollowResult skips.
                            followCountType1 += (-1 > 0) ? 1 : -1;
                            break;
                        case 2:
                            followCountType2 += (-1 > 0) ? 1 : -1;
                            break;
                        case 3:
                            followCountType3 += (-1 > 0) ? 1 : -1;
                            break;
                        case 4:
                            followCountType4 += (-1 > 0) ? 1 : -1;
                            break;
                        case 5:
                            followCountType5 += (-1 > 0) ? 1 : -1;
                            break;
                    }
                    new BaseTracerImpl("shorts_interception").put("pagetype", 2).put("source",2).put("type1",2).put("section",6).report();
                }
            }

            @Override
            public void onCloseClick() {
                // Closing the guide records the step for this uid with markNewUserFollow. It then
                // shows the list again, re-enables the pull to refresh that
                // handleRecommendLoadedMessage turned off, and restarts the load chain through
                // refresh.
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).markNewUserFollow(AccountManager.getInstance().getUid());
                guideLayout.setVisibility(View.GONE);
                videoRecyclerView.setVisibility(View.VISIBLE);
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(true);
                refresh();
            }
        });
        guideRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        guideRecyclerView.setAdapter(guideAdapter);

        videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Work happens only when scrolling settles, not on every frame: first paging at
                // the list end, then choosing a card for inline playback.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                    // More data loads when the last adapter item is visible; for example, 30 items
                    // with last visible position 29 trigger it. While more followed videos exist,
                    // the next video page is fetched with the stored page index. After they run
                    // out, feed paging continues only if the manager's mode is 2, which
                    // loadNextPage and parseVideoResult set.
                    if (visibleItemCount == totalItemCount - 1) {
                        if (!noMoreVideos) {
                            videoAdapter.mode = 0;
                            videoAdapter.notifyDataSetChanged();
                            loadVideos(false, HomePageDataMgr.getInstance().getPageIndex("10"));
                        } else if (VideoFollowManager.getInstance().mode == 2) {
                            videoAdapter.mode = 0;
                            videoAdapter.notifyDataSetChanged();
                            loadNextPage();
                        }
                    }
                    // A child counts as fully visible when its top is at least 0 and its bottom is
                    // at most the list's visible height. With a height of 1200, a child spanning 0
                    // to 400 qualifies, and one spanning -50 to 350 does not.
                    int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    Rect parentRect = new Rect();
                    recyclerView.getGlobalVisibleRect(parentRect);

                    int childCount = recyclerView.getChildCount();
                    // play the first fully visible video card inline
                    for (int i = 0; i + firstVisibleItemPosition >= 0 && i + firstVisibleItemPosition < totalItemCount && i < childCount; i++) {
                        View childView = recyclerView.getChildAt(i);
                        if (childView != null) {
                            int childViewTop = childView.getTop();
                            int childViewBottom = childView.getBottom();
                            if (childViewTop >= 0 && childViewTop <= parentRect.height() && childViewBottom > 0 && childViewBottom <= parentRect.height()) {
                                RecyclerView.ViewHolder holder = videoRecyclerView.findViewHolderForAdapterPosition(i + firstVisibleItemPosition);
                                // Inline playback starts only when NetworkUtil returns type 1 and
                                // the holder is one of the two video card holders. The card is
                                // read from HomePageDataMgr at the same adapter position, so that
                                // list must line up with the adapter's items.
                                if (NetworkUtil.getNetworkType(getActivity()) == 1 && (holder instanceof InsVideoCard.InsVideoCardHolder || holder instanceof ShortVideoCard.ShortVideoCardHolder)) {
                                    CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10").get(i + firstVisibleItemPosition);
                                    if (holder instanceof InsVideoCard.InsVideoCardHolder) {
                                        InsVideoCard.InsVideoCardHolder cardHolder = (InsVideoCard.InsVideoCardHolder) holder;
                                        playInlineVideo(cardHolder.videoParent, cardHolder.videoResume, cardHolder.videoProgress,
                                                ((FeedBO) cardDataBO.data).toVideoDataInfo().getQualityUrl());
                                    } else {
                                        ShortVideoCard.ShortVideoCardHolder cardHolder = (ShortVideoCard.ShortVideoCardHolder) holder;
                                        playInlineVideo(cardHolder.videoParent, cardHolder.videoResumeView, cardHolder.loadingProgress,
                                                ((FeedBO) cardDataBO.data).toVideoDataInfo().getQualityUrl());
                                        // Plays of cards with type 4 are counted per resource id.
                                        // The first play of an id stores 1, and a second play of
                                        // the same id makes it 2. onStop turns these counts into a
                                        // watch report.
                                        if (cardDataBO.data != null && cardDataBO.cardType == 4) {
                                            String id = ((FeedBO) cardDataBO.data).resourceId;
                                            if (playCountByResource.containsKey(id)) {
                                                playCountByResource.put(id, playCountByResource.get(id).intValue() + 1);
                                            } else {
                                                playCountByResource.put(id, 1);
                                            }
                                        }
                                        new BaseTracerImpl("shorts_video_preview").put("types", (short) 1)
                                                .put("videoid", ((FeedBO) cardDataBO.data).resourceId).report();

                                    }
                                    // Reached for the first fully visible child even when nothing
                                    // was played, so at most one card is considered each time
                                    // scrolling settles.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The generation listener is attached only when HomePageDataMgr is not refreshing;
        // showGenerateProgress makes the same check.
        if (!HomePageDataMgr.getInstance().refreshing) {
            ShortVideoGenerateManager.getInstance().setOnShortVideoTaskListener(generateTaskListener);
        }

        // If a generation task already requested upload before this view existed, its progress bar
        // is shown right away.
        if (ShortVideoGenerateManager.getInstance().currentTask != null && ShortVideoGenerateManager.getInstance().currentTask.isUploadRequested()) {
            showGenerateProgress();
        }
    }

    private AbsRecyclerViewAdapter.VideoAdapterListener adapterListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {
        @Override
        public void onVideoClick(VideoDataInfo dataInfo, Bitmap bitmap, int pageSource) {
            // Opens the player only when the video has a source URL and passes the shared wrapper
            // along. The click report is sent either way.
            if (!TextUtils.isEmpty(dataInfo.videosrc)) {
                CMVideoPlayerFragment.launchDefault(act, dataInfo, downloadWrapper, bitmap, 10);
            }
            new BaseTracerImpl("shorts_home_followclick").put("liveid2", dataInfo.videoId)
                    .put("useid2", AccountManager.getInstance().getUid()).put("live", 1).put("click", 1).report();
        }
    };

    private void requestRecommend() {
        RecommendManager.getInstance().requestRecommendFollow(2, 1, new AsyncActionCallback() {
            @Override
            public void onResult(int ret, final Object obj) {
                // The result is not handled in the callback itself. It is passed to uiHandler as
                // MSG_RECOMMEND_LOADED, with the return code in arg1 and the list in obj, and
                // handleRecommendLoadedMessage then applies it.
                Message uiMessage= Message.obtain();
                uiMessage.what = MSG_RECOMMEND_LOADED;
                uiMessage.obj = obj;
                uiMessage.arg1 = ret;
                uiHandler.sendMessage(uiMessage);
            }
        });
    }

    private boolean needsGuide() {
        // The guide is needed only inside the new-user window, while this uid's "new_user_follow"
        // preference is still false and the current account follows nobody; the current account
        // must not be null. As a side effect it sets noMoreVideos, so paging at the list end takes
        // the feed path.
        boolean needFollowGuide = GuideDataManager.getInstance().isWithinNewUserWindow() && !ServiceConfigManager
                .getInstance(BloodEyeApplication.getInstance()).getBooleanPref(AccountManager.getInstance().getUid() + "new_user_follow", false)
                && AccountManager.getInstance().getCurrentAccount().following == 0;
        if (needFollowGuide) {
            noMoreVideos = true;
        }
        return needFollowGuide;
    }

    private boolean shouldShowGuide() {
        // Unlike needsGuide, this ignores follow counts and the stored preference. It requires
        // only the new-user window and that guide data has not loaded in this session.
        return GuideDataManager.getInstance().isWithinNewUserWindow() && !guideShown;
    }

    public final void refresh() {
        // Reports and clears the shown-feed count before reloading, so each reload starts a new
        // count.
        reportAndClearShownFeeds();
        loadFollowList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume runs the same interval check as a visibility change.
        refreshOnResume();
        // While the guide is on screen, the account is queried again. If it now follows anyone,
        // the guide step is marked done, the guide is hidden on the main thread and the list
        // reloads.
        if (guideLayout.getVisibility() == View.VISIBLE) {
            AccountActionUtil.getAccountInfo(AccountManager.getInstance().getUid(), new AsyncActionCallback() {
                @Override
                public void onResult(int ret, Object obj) {
                    if (ret == 1) {
                        AccountInfo info = (AccountInfo) obj;
                        if (info.following > 0) {
                            MainThreadHandler.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                                            .markNewUserFollow(AccountManager.getInstance().getUid());
                                    guideLayout.setVisibility(View.GONE);
                                    videoRecyclerView.setVisibility(View.VISIBLE);
                                    refreshLayout.setEnabled(true);
                                    refreshLayout.setRefreshing(true);
                                    refresh();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Shown feeds are reported only when the page is visible. Storing the stop time makes
        // refreshOnResume measure its three-minute interval from the stop.
        if (isVisibleToUser()) {
            reportAndClearShownFeeds();
            lastResumeTime = System.currentTimeMillis();
        }

        // Play counts are cleared only after a report with non-empty keys and values is sent;
        // otherwise they carry over to the next stop.
        ShortVidReporter.ReportParams params = ShortVidReporter.buildReportParams(playCountByResource);
        if (params != null && !TextUtils.isEmpty(params.keys) && !TextUtils.isEmpty(params.values)) {
            ShortVidReporter.reportWatch(params.keys, params.values, "follow");
            playCountByResource.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The generation listener and the inline player are tied to the view, so both are dropped
        // here. release gets no completion action.
        ShortVideoGenerateManager.getInstance().setOnShortVideoTaskListener(null);
        if (videoPlayer != null) {
            videoPlayer.release((Runnable) null);
            videoPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Teardown stops events, resets the adapter, clears the loading flag and spinner, and
        // drops queued results. After super, it detaches the adapter from the wrapper and clears
        // the shared wrapper reference.
        EventBus.getDefault().unregister(this);

        if (videoAdapter != null) {
            videoAdapter.refresh();
            videoAdapter.notifyDataSetChanged();
        }

        isLoading = false;

        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        // Pending video, follow, feed and recommended-video results are removed. Any other queued
        // message still passes the activity check in handleMessage first.
        uiHandler.removeMessages(MSG_QUERY_VIDEOS_FINISHED);
        uiHandler.removeMessages(MSG_QUERY_FOLLOWS_FINISHED);
        uiHandler.removeMessages(MSG_QUERY_FEEDS_FINISHED);
        uiHandler.removeMessages(MSG_RECOMMEND_VIDEOS_LOADED);

        super.onDestroy();

        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener("10", videoAdapter);
        }
        DynamicCommentHelper.reset();

        reportAndClearShownFeeds();
        // Undoes the assignment made in onCreate.
        VideoFollowManager.getInstance().downloadWrapper = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.guide_check_all:
                new BaseTracerImpl("shorts_interception").put("pagetype", 2).put("source",2).put("type1",2).put("section",5).report();
                // Opens the full follow screen with the same argument 3 used for the guide
                // adapter. If the guide is still visible on return, onResume checks whether the
                // user now follows anyone.
                NewGuideFollowActivity.start(getActivity(), 3);
                break;
            case R.id.guide_video_follow:
                if (videoAdapter != null) {
                    // Joins the selected uids with commas. For example, uids a, b and c give
                    // "a,b,c", a single uid gives no comma, and an empty selection gives an empty
                    // string.
                    String uids = "";
                    for (int i = 0; i < selectedFriends.size(); i++) {
                        uids += selectedFriends.get(i).ainfo.uid;
                        if (i != (selectedFriends.size() - 1)) {
                            uids += ",";
                        }
                    }

                    final String selectedUids = uids;
                    // The guide and the list stay hidden behind a loading view until the follow
                    // call answers.
                    guideLayout.setVisibility(View.GONE);
                    refreshLayout.setEnabled(true);
                    showLoading();
                    videoRecyclerView.setVisibility(View.GONE);
                    AccountActionUtil.follow(true, uids, new AsyncActionCallback() {
                        @Override
                        public void onResult(int ret, Object obj) {
                            // Runs on the main thread whatever ret is. A failed follow still
                            // reports the results, marks the guide step done and reloads the list.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reportGuideFollowResult();
                                    videoAdapter.refresh();
                                    videoAdapter.notifyDataSetChanged();
                                    videoRecyclerView.setVisibility(View.VISIBLE);
                                    hideLoading();
                                    ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                                            .markNewUserFollow(AccountManager.getInstance().getUid());
                                    refreshLayout.setRefreshing(true);
                                    refresh();
                                    reportFollowedFriends();
                                }
                            });
                            // Only a successful follow notifies relation listeners. The joined
                            // string is split back into single uids; selectedUids holds the same
                            // text as uids.
                            if (ret == 1) {
                                String[] uidStr = selectedUids.split(",");
                                List<String> uidList = new ArrayList<>(uidStr.length);
                                for (String uid : uidStr) {
                                    uidList.add(uid);
                                }
                                DataController.getInstance().onUserRelationChanged(uidList, 50001);
                            }

                        }
                    });
                }
                // Reported on every follow-button click, even when there is no adapter.
                new BaseTracerImpl("shorts_interception").put("pagetype", 2).put("source",2).put("type1",2).put("section",8).report();
                break;
        }
    }

    private void reportGuideFollowResult() {
        // Each suggestion type with a counter of 0 or more sends two events: the counter as the
        // followed number, and 3 minus it with followtype "0". For example, two selections of type
        // 2 take its counter from -1 to 1, so it reports 1 and 2.
        if (followCountType1 >= 0) {
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 1).put("followtype", "1")
                    .put("follownumber", followCountType1).report();
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 1).put("followtype", "0")
                    .put("follownumber", 3 - followCountType1).report();
        }
        if (followCountType2 >= 0) {
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 2).put("followtype", "1")
                    .put("follownumber", followCountType2).report();
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 2).put("followtype", "0")
                    .put("follownumber", 3 - followCountType2).report();
        }
        if (followCountType3 >= 0) {
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 3).put("followtype", "1")
                    .put("follownumber", followCountType3).report();
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 3).put("followtype", "0")
                    .put("follownumber", 3 - followCountType3).report();
        }
        if (followCountType4 >= 0) {
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 4).put("followtype", "1")
                    .put("follownumber", followCountType4).report();
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 4).put("followtype", "0")
                    .put("follownumber", 3 - followCountType4).report();
        }
        if (followCountType5 >= 0) {
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 5).put("followtype", "1")
                    .put("follownumber", followCountType5).report();
            new BaseTracerImpl("shorts_interception_result").put("pagetype", 2).put("datatype", 5).put("followtype", "0")
                    .put("follownumber", 3 - followCountType5).report();
        }
    }

    private void reportFollowedFriends() {
        // Both loop conditions are the same, so one event is sent per selected friend, carrying
        // its uid and suggestion type.
        for (int i = 0; i < selectedFriends.size() && i < selectedFriends.size(); i++) {
            new BaseTracerImpl("shorts_followsuggest_detail").put("source", 2).put("userid2", AccountManager.getInstance().getUid())
                    .put("f_userid", selectedFriends.get(i).ainfo.uid).put("suggesttype", selectedFriends.get(i).extra).report();
        }
    }

    // data loading. ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean pendingRefresh = false;
    private void loadFollowList() {
        // The chain always starts with the guide data query. Its result in handleGuideDataMessage
        // decides between fetching videos and showing the guide.
        downloadWrapper.queryGuideData(uiHandler);
    }

    private void fetchHomeData() {
        // Skipped while a video load is in flight. Otherwise it resets the stored page index for
        // "10" to 1 and the mode to 1 before a forced first-page load.
        if (isLoading) {
            return;
        }
        HomePageDataMgr.getInstance().setPageIndex("10", 1);
        VideoFollowManager.getInstance().setMode(1);
        loadVideos(true, HomePageDataMgr.getInstance().getPageIndex("10"));
    }

    public final void loadVideos(boolean forceRefresh, int pageIndex) {
        // isLoading is set before the request. It is cleared by handleVideosMessage,
        // handleFollowsMessage, the default branch below, onDestroy, or handleMessage when it
        // finds the activity gone.
        if (isLoading) {
            return;
        }
        isLoading = true;
        if (forceRefresh) {
            // A forced load also clears DynamicCommentHelper state.
            DynamicCommentHelper.reset();
        }
        int mode = VideoFollowManager.getInstance().mode;
        // Mode 1 queries followed videos for the page, and mode 3 queries the friend list. Any
        // other mode, such as 2 or 4 set by the feed and recommend loaders, loads nothing and only
        // sets adapter mode 1 on the main thread.
        switch (mode) {
            case 1:
                downloadWrapper.queryFollowVideos(uiHandler, forceRefresh, pageIndex, 1);
                break;
            case 3:
                downloadWrapper.queryFriendList(uiHandler, mode);
                break;
            default:
                isLoading = false;
                MainThreadHandler.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAdapter.mode = 1;
                        videoAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    private void loadRecommend(int type) {
        if (recommendLoading) {
            return;
        }
        // Mode 4 is set as the request starts, so while recommendations load, a loadVideos call
        // falls into its default branch.
        recommendLoading = true;
        downloadWrapper.queryRecommend(uiHandler, type);
        VideoFollowManager.getInstance().setMode(4);
    }

    private void loadFirstPage() {
        if (followLoading) {
            return;
        }
        // Resets to page 1. handleFeedsMessage increments pageIndex after each page with data, so
        // two successful pages leave it at 3, the next page to request.
        pageIndex = 1;
        loadNextPage();
    }

    private void loadNextPage() {
        if (followLoading) {
            return;
        }
        // Feed paging sets mode 2, which is what lets the scroll listener keep calling
        // loadNextPage after the followed videos run out.
        followLoading = true;
        downloadWrapper.queryFeedByType(uiHandler, pageIndex);
        VideoFollowManager.getInstance().setMode(2);
    }

    private void showEmptyState() {
        // The following count picks the picture: zero follows shows the large empty star, and any
        // other count shows the small one, both with the same tip. The current account must not be
        // null.
        if (AccountManager.getInstance().getCurrentAccount().following == 0) {
            starLogo.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.big_star_height);
            starLogo.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.big_star_width);
            starLogo.setImageResource(R.drawable.empty_star);
        } else {
            starLogo.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.small_star_height);
            starLogo.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.small_star_width);
            starLogo.setImageResource(R.drawable.no_follow_start);
        }
        followTip.setText(getResources().getString(R.string.home_follow_empty_tip));
        noVideoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Message codes that handleMessage switches on. Most results come back from the wrapper
     * requests, while requestRecommend sends MSG_RECOMMEND_LOADED itself.
     */
    private static final int MSG_QUERY_VIDEOS_FINISHED = 2;
    private static final int MSG_QUERY_FOLLOWS_FINISHED = 3;
    private static final int MSG_QUERY_FEEDS_FINISHED = 4;
    private static final int MSG_RECOMMEND_VIDEOS_LOADED = 5;
    private static final int MSG_RECOMMEND_LOADED = 6;
    private static final int MSG_GUIDE_DATA_LOADED = 7;
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Results that arrive after the activity is gone are dropped. isLoading is cleared so
            // that a later load is not blocked.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                isLoading = false;
                return;
            }

            switch (msg.what) {
                case MSG_QUERY_VIDEOS_FINISHED:
                    handleVideosMessage(msg);
                    break;
                case MSG_QUERY_FOLLOWS_FINISHED:
                    handleFollowsMessage(msg);
                    break;
                case MSG_QUERY_FEEDS_FINISHED:
                    handleFeedsMessage(msg);
                    break;
                case MSG_RECOMMEND_VIDEOS_LOADED:
                    handleRecommendedVideosMessage(msg);
                    break;
                case MSG_RECOMMEND_LOADED:
                    handleRecommendLoadedMessage(msg);
                    break;
                case MSG_GUIDE_DATA_LOADED:
                    handleGuideDataMessage(msg);
                    break;
            }
        }
    };

    /**
     * Every failure path ends in the videos-failed state: a missing message or data, a result code
     * other than 1, or a failed parse. The network toast appears only on a refreshing load, and
     * for the first two causes only when a user is logged in.
     */
    private void handleVideosMessage(Message msg) {
        isLoading = false;
        if (msg == null || msg.obj == null) {
            updateUiState(VIDEO_LIST_VIDEOS_FAILED_STATE);
            return;
        }
        VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
        if (info.data == null) {
            if (info.refresh && AccountManager.getInstance().isLoggedIn()) {
                NetworkToastHelper.getInstance().showNetworkErrorToast();
            }
            updateUiState(VIDEO_LIST_VIDEOS_FAILED_STATE);
            return;
        }
        if (info.resultCode != 1) {
            if (info.refresh && AccountManager.getInstance().isLoggedIn()) {
                NetworkToastHelper.getInstance().showNetworkErrorToast();
            }
            updateUiState(VIDEO_LIST_VIDEOS_FAILED_STATE);
            return;
        }

        boolean ret = parseVideoResult(info.refresh, info);
        if (!ret) {
            if (info.refresh && getActivity() != null) {
                NetworkToastHelper.getInstance().showNetworkErrorToast();
            }
            updateUiState(VIDEO_LIST_VIDEOS_FAILED_STATE);
        }
    }

    /**
     * Same checks as handleVideosMessage, but parsing through parseFollowResult and ending in the
     * follows states.
     */
    private void handleFollowsMessage(Message msg) {
        isLoading = false;
        if (msg == null || msg.obj == null) {
            updateUiState(VIDEO_LIST_FOLLOWS_FAILED_STATE);
            return;
        }
        VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
        if (info.data == null) {
            if (info.refresh && AccountManager.getInstance().isLoggedIn()) {
                NetworkToastHelper.getInstance().showNetworkErrorToast();
            }
            updateUiState(VIDEO_LIST_FOLLOWS_FAILED_STATE);
            return;
        }
        if (info.resultCode != 1) {
            if (info.refresh && AccountManager.getInstance().isLoggedIn()) {
                NetworkToastHelper.getInstance().showNetworkErrorToast();
            }
            updateUiState(VIDEO_LIST_FOLLOWS_FAILED_STATE);
            return;
        }
        boolean ret = parseFollowResult(info);
        if (!ret) {
            if (info.refresh && getActivity() != null) {
                NetworkToastHelper.getInstance().showNetworkErrorToast();
            }
            updateUiState(VIDEO_LIST_FOLLOWS_FAILED_STATE);
        }
    }

    private void handleFeedsMessage(Message msg) {
        // Feed failures show no toast. A page with data advances pageIndex before the loaded
        // state, while an empty page leaves it alone so the empty state can test for the first
        // page.
        followLoading = false;
        if (msg == null || msg.obj == null) {
            updateUiState(VIDEO_LIST_FEEDS_FAILED_STATE);
            return;
        }
        VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
        if (info.data == null || info.resultCode != 1) {
            updateUiState(VIDEO_LIST_FEEDS_FAILED_STATE);
            return;
        }
        if (info.hasData) {
            pageIndex++;
            updateUiState(VIDEO_LIST_FEEDS_LOADED_STATE);
        } else {
            updateUiState(VIDEO_LIST_FEEDS_EMPTY_STATE);
        }
    }

    private void handleRecommendLoadedMessage(Message msg) {
        recommendLoading = false;
        if (msg == null || msg.obj == null) {
            updateUiState(VIDEO_LIST_GUIDE_FRIENDS_FAILED_STATE);
            return;
        }

        // arg1 carries the callback's ret. A value of 1 shows the guide grid in place of the list,
        // disables pull to refresh and starts a fresh selection; anything else is a failure.
        if (msg.arg1 == 1) {
            guideLayout.setVisibility(View.VISIBLE);
            videoRecyclerView.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
            selectedFriends.clear();
            guideAdapter.setItems((List) msg.obj);
            updateUiState(VIDEO_LIST_GUIDE_FRIENDS_READY_STATE);

            new BaseTracerImpl("shorts_interception").put("pagetype", 2).put("source",2).put("type1",1).put("section",0).report();
        } else {
            updateUiState(VIDEO_LIST_GUIDE_FRIENDS_FAILED_STATE);
        }
    }

    private void handleRecommendedVideosMessage(Message msg) {
        recommendLoading = false;
        if (msg == null || msg.obj == null) {
            updateUiState(VIDEO_LIST_RECOMMEND_VIDEOS_MISSING_STATE);
            return;
        }
        VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
        if (info.data == null || info.resultCode != 1) {
            updateUiState(VIDEO_LIST_RECOMMEND_VIDEOS_FAILED_STATE);
            return;
        }
        if (info.hasData) {
            updateUiState(VIDEO_LIST_RECOMMEND_VIDEOS_LOADED_STATE);
        } else {
            // With no recommended videos, an arg2 of 3 is treated as empty and any other arg2 as a
            // failure.
            if (msg.arg2 == 3) {
                updateUiState(VIDEO_LIST_RECOMMEND_VIDEOS_EMPTY_STATE);
            } else {
                updateUiState(VIDEO_LIST_RECOMMEND_VIDEOS_FAILED_STATE);
            }
        }
    }

    private void handleGuideDataMessage(Message msg) {
        if (msg == null || msg.obj == null) {
            updateUiState(VIDEO_LIST_GUIDE_DATA_FAILED_STATE);
            return;
        }
        VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
        // Data with result code 1 picks the loaded or empty state by hasData; anything else fails.
        if (info.data != null && info.resultCode == 1) {
            updateUiState(info.hasData ? VIDEO_LIST_GUIDE_DATA_LOADED_STATE : VIDEO_LIST_GUIDE_DATA_EMPTY_STATE);
            return;
        }
        updateUiState(VIDEO_LIST_GUIDE_DATA_FAILED_STATE);
    }

    /**
     * Byte codes for updateUiState, grouped by the request they finish. Each handle method maps
     * one result to one of them.
     */
    private static final byte VIDEO_LIST_VIDEOS_LOADED_STATE = 1;
    private static final byte VIDEO_LIST_VIDEOS_EMPTY_STATE = 2;
    private static final byte VIDEO_LIST_VIDEOS_FAILED_STATE = 3;
    private static final byte VIDEO_LIST_FOLLOWS_LOADED_STATE = 4;
    private static final byte VIDEO_LIST_FOLLOWS_EMPTY_STATE = 5;
    private static final byte VIDEO_LIST_FOLLOWS_FAILED_STATE = 6;

    private static final byte VIDEO_LIST_FEEDS_LOADED_STATE = 7;
    private static final byte VIDEO_LIST_FEEDS_EMPTY_STATE = 8;
    private static final byte VIDEO_LIST_FEEDS_FAILED_STATE = 9;
    private static final byte VIDEO_LIST_RECOMMEND_VIDEOS_MISSING_STATE = 12;

    private static final byte VIDEO_LIST_RECOMMEND_VIDEOS_LOADED_STATE = 13;
    private static final byte VIDEO_LIST_RECOMMEND_VIDEOS_FAILED_STATE = 14;
    private static final byte VIDEO_LIST_GUIDE_DATA_LOADED_STATE = 15;
    private static final byte VIDEO_LIST_GUIDE_DATA_FAILED_STATE = 16;
    private static final byte VIDEO_LIST_GUIDE_DATA_EMPTY_STATE = 17;
    private static final byte VIDEO_LIST_GUIDE_FRIENDS_READY_STATE = 18;
    private static final byte VIDEO_LIST_GUIDE_FRIENDS_FAILED_STATE = 19;
    private static final byte VIDEO_LIST_RECOMMEND_VIDEOS_EMPTY_STATE = 20;

    /**
     * Returns false only when the activity is gone or a ClassCastException is caught; either way
     * handleFollowsMessage then reports failure.
     */
    private boolean parseFollowResult(VideoListDownloadWrapper.MsgResultInfo data) {
        try {
            if (getActivity() != null) {
                if (data.hasData) {
                    updateUiState(VIDEO_LIST_FOLLOWS_LOADED_STATE);
                } else {
                    updateUiState(VIDEO_LIST_FOLLOWS_EMPTY_STATE);
                }
                return true;

            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * 单个关注成功后，设置首个关注的状态
     */
    private static void markFirstFriendFollowed() {
        // Scans every cached card of this page. Each card of type 1002 with a non-empty friend
        // list gets its first friend's state set to 1. Cards of other types and empty lists are
        // left alone.
        ArrayList list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10");
        if (list != null && !list.isEmpty()) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                if (list.get(i) != null && ((CardDataBO) list.get(i)).cardType == 1002) {
                    FolPageFolBO card = (FolPageFolBO) ((CardDataBO) list.get(i)).data;
                    if (card != null && card.friends != null && card.friends.size() > 0) {
                        AccountActionUtil.AnchorFriend friend = card.friends.get(0);
                        if (friend != null) {
                            friend.state = 1;
                        }
                    }
                }
            }
        }
    }

    private boolean parseVideoResult(boolean refresh, VideoListDownloadWrapper.MsgResultInfo data) {
        try {
            if (getActivity() != null) {
                // hasMore drives paging. When the result has no more followed videos, the mode
                // switches to 2 so later paging goes to the feed.
                noMoreVideos = !data.hasMore;
                if (noMoreVideos) {
                    VideoFollowManager.getInstance().setMode(2);
                }

                if (data.hasData) {
                    hasVideoData = true;
                    updateUiState(VIDEO_LIST_VIDEOS_LOADED_STATE);
                } else {
                    // An empty page resets hasVideoData only on a refresh, so an empty later page
                    // keeps the data found earlier.
                    if (refresh) {
                        hasVideoData = false;
                    }
                    updateUiState(VIDEO_LIST_VIDEOS_EMPTY_STATE);
                }
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private void updateUiState(byte state) {
        // Stops on a missing, finishing or destroyed activity, so no view is touched and no
        // further request is chained.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getActivity().isDestroyed()) {
            return;
        }
        switch (state) {
            case 0:
                break;
            case VIDEO_LIST_VIDEOS_LOADED_STATE:
                videoRecyclerView.setBackgroundColor(listBgColor);
                noVideoContainer.setVisibility(View.GONE);
                // When no more followed videos exist, the spinner stays on and the chain continues
                // to recommendations or to the first feed page. The state reached from there stops
                // the spinner.
                if (noMoreVideos) {
                    videoAdapter.mode = 0;
                    videoAdapter.notifyDataSetChanged();
                    if (shouldShowGuide()) {
                        loadRecommend(2);
                        return;
                    } else {
                        loadFirstPage();
                        return;
                    }
                }
                // With more videos available, the spinner stops and the adapter gets mode 3, the
                // only state that sets that mode.
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 3;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_VIDEOS_EMPTY_STATE:
                if (shouldShowGuide()) {
                    loadRecommend(2);
                } else {
                    loadFirstPage();
                }
                break;
            case VIDEO_LIST_VIDEOS_FAILED_STATE:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_FOLLOWS_LOADED_STATE:
                noVideoContainer.setVisibility(View.GONE);
                markFirstFriendFollowed();
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_FOLLOWS_EMPTY_STATE:
                showEmptyState();
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_FOLLOWS_FAILED_STATE:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 2;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_FEEDS_LOADED_STATE:
                videoRecyclerView.setBackgroundColor(listBgColor);
                noVideoContainer.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_FEEDS_EMPTY_STATE:
                // While HomePageDataMgr is paused, an empty feed always turns to recommendations.
                // Otherwise it does so only on the first page, with no video data, no guide shown
                // and an empty anchor list. In every other case the spinner stops.
                if (HomePageDataMgr.getInstance().paused) {
                    loadRecommend(3);
                    return;
                }
                if (!hasVideoData && pageIndex == 1 && !guideShown && HomePageDataMgr.getInstance().isAnchorListEmpty()) {
                    loadRecommend(3);
                    return;
                }
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_FEEDS_FAILED_STATE:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            // states 10 and 11 are not sent by this fragment
            case 10:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case 11:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_RECOMMEND_VIDEOS_MISSING_STATE:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_RECOMMEND_VIDEOS_LOADED_STATE:
                // Once recommended videos load, the feed starts over at page 1 through
                // loadFirstPage. That call is skipped if a feed request is still out.
                pendingRefresh = true;
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                loadFirstPage();
                break;
            case VIDEO_LIST_RECOMMEND_VIDEOS_FAILED_STATE:
                pendingRefresh = false;
                // A failure still retries the feed from page 1, then stops the spinner.
                loadFirstPage();
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_GUIDE_DATA_LOADED_STATE:
                guideLayout.setVisibility(View.GONE);
                videoRecyclerView.setVisibility(View.VISIBLE);
                refreshLayout.setEnabled(true);
                videoAdapter.mode = 0;
                videoAdapter.notifyDataSetChanged();
                // Marks the guide as handled for this session, so shouldShowGuide returns false
                // and later empty results go to the feed rather than to recommendations.
                guideShown = true;
                fetchHomeData();
                break;
            case VIDEO_LIST_GUIDE_DATA_FAILED_STATE:
                guideShown = false;
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                // needsGuide may set noMoreVideos. If a guide is needed, the recommend answer
                // arrives as MSG_RECOMMEND_LOADED; otherwise the list is restored and the videos
                // are fetched.
                if (needsGuide()) {
                    requestRecommend();
                } else {
                    guideLayout.setVisibility(View.GONE);
                    videoRecyclerView.setVisibility(View.VISIBLE);
                    refreshLayout.setEnabled(true);
                    fetchHomeData();
                }
                break;
            case VIDEO_LIST_GUIDE_DATA_EMPTY_STATE:
                guideShown = false;
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                if (needsGuide()) {
                    requestRecommend();
                } else {
                    guideLayout.setVisibility(View.GONE);
                    videoRecyclerView.setVisibility(View.VISIBLE);
                    refreshLayout.setEnabled(true);
                    fetchHomeData();
                }
                break;
            case VIDEO_LIST_GUIDE_FRIENDS_READY_STATE:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_GUIDE_FRIENDS_FAILED_STATE:
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 2;
                videoAdapter.notifyDataSetChanged();
                break;
            case VIDEO_LIST_RECOMMEND_VIDEOS_EMPTY_STATE:
                pendingRefresh = false;
                refreshLayout.setRefreshing(false);
                videoAdapter.mode = 1;
                videoAdapter.notifyDataSetChanged();
                break;
        }
    }

    // refresh & save && others. //////////////////////////////////////////////////////////////////////////////////////////
    private boolean isCreated = false;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Calls made before onCreate only reach the superclass; they neither update visibleToUser
        // nor run the refresh check.
        if (!isCreated) {
            return;
        }

        if (visibleToUser != isVisibleToUser) {
            // Transitions are judged through isVisibleToUser, which also honors forceHidden. A
            // hint change while forced hidden therefore reports nothing and does not reset
            // enterTime.
            boolean wasVisible = isVisibleToUser();
            visibleToUser = isVisibleToUser;

            if (wasVisible && !isVisibleToUser()) {
                // fragment become invisible.
                reportAndClearShownFeeds();
                // Leaving the page reports the time since enterTime and the number of items the
                // adapter collected in each category, counting a missing category as 0. It then
                // clears the adapter's map so the next visit counts from zero.
                long duration = System.currentTimeMillis() - enterTime;
                if (videoAdapter != null) {
                    final Map<Integer, List<Object>> itemsByCategory = videoAdapter.itemsByCategory;
                    int instPic = itemsByCategory.get(1003) != null ? itemsByCategory.get(1003).size() : 0;
                    int insVideo = itemsByCategory.get(1004) != null ? itemsByCategory.get(1004).size() : 0;
                    int replyLiveVedio = itemsByCategory.get(3) != null ? itemsByCategory.get(3).size() : 0;
                    int liveVedio = itemsByCategory.get(1) != null ? itemsByCategory.get(1).size() : 0;
                    int shortVideo = itemsByCategory.get(4) != null ? itemsByCategory.get(4).size() : 0;
                    new BaseTracerImpl("shorts_follow_leave")
                            .put("length", duration)
                            .put("insvideo", insVideo)
                            .put("inspic", instPic)
                            .put("replay", replyLiveVedio)
                            .put("shortvideo", shortVideo)
                            .report();
                    itemsByCategory.clear();
                }
            } else if (!wasVisible && isVisibleToUser()) {
                // fragment become visible.
                enterTime = System.currentTimeMillis();
            }
        }

        // Runs on every call after creation, even when visibility did not change.
        refreshOnResume();
    }

    private void reportAndClearShownFeeds() {
        // Reports the count even when it is zero.
        new BaseTracerImpl("shorts_moments_list").put("count1", shownFeedIds.size()).report();
        shownFeedIds.clear();
    }

    private boolean visibleToUser = false;
    private boolean forceHidden = false;
    private boolean isVisibleToUser() {
        // forceHidden overrides the hint, so the page counts as visible only when it is shown and
        // not forced hidden.
        return visibleToUser && !forceHidden;
    }

    private void refreshOnResume() {
        long currentResume = System.currentTimeMillis();
        // Refreshes only when the page is visible, the flag is armed, more than 180000 ms have
        // passed since the last stored time, and no refresh is showing. Resumes at 100000 and
        // 250000 ms are 150000 ms apart, so the second does not refresh. lastResumeTime starts at
        // 0, so the first visible check refreshes.
        if (isVisibleToUser() && needRefresh && (currentResume - lastResumeTime) > VIDEO_LIST_REFRESH_INTERVAL) {
            if (refreshLayout != null && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
                refresh();
            }
        }

        // A refresh skipped because of a card action re-arms the flag for the next check.
        if (!needRefresh) {
            needRefresh = true;
        }
        lastResumeTime = currentResume;
    }

    private int pageIndex = 1;
    private static final long VIDEO_LIST_REFRESH_INTERVAL = 3 * 60 * 1000;
    private boolean needRefresh = true;
    private List<String> shownFeedIds = new ArrayList<>();
    public void onEventMainThread(RefreshFollowEvent event) {
        if (null == getActivity() || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
        if (event == null) {
            return;
        }
        // Refreshes on request unless a refresh is already showing, so events that arrive during a
        // load are ignored.
        if (event.shouldRefresh && refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }

    public void onEventMainThread(FeedBO feedBO) {
        if (null == getActivity() || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
        if (feedBO == null) {
            return;
        }
        // Finds the cached card with the same feed id and copies the event's comment count, like
        // count and like state into it.
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().
                getCards(HomePageDataMgr.DataType.HOME_PAGE, "10");
        if (null != cards && !cards.isEmpty()) {
            for (int i = 0; i < cards.size(); i++) {
                CardDataBO item = cards.get(i);
                if (null != item && null != item.data && item.data instanceof FeedBO) {
                    FeedBO feed = (FeedBO) item.data;
                    if (TextUtils.equals(feed.feedId, feedBO.feedId)) {
                        feed.commentCount = feedBO.commentCount;
                        feed.likeCount = feedBO.likeCount;
                        feed.isLiked = feedBO.isLiked;

                        List<CommentBO> comments = feed.topCommentBOs;
                        List<CommentBO> eventComments = feedBO.topCommentBOs;
                        if (eventComments != null && eventComments.size() > 0) {
                            // A new comment goes to the front. Otherwise, the cached comment whose
                            // user id matches the event's first comment is removed; if several
                            // match, the last one is removed. Either way the list is then cut to
                            // two, so three comments after an insert lose index 2. The cached list
                            // must not be null.
                            if (feedBO.isAddComment) {
                                comments.add(0, eventComments.get(0));
                            } else {
                                CommentBO target = null;
                                for (CommentBO comment : comments) {
                                    if (comment.userId.equals(eventComments.get(0).userId)) {
                                        target = comment;
                                    }
                                }
                                if (target != null) {
                                    comments.remove(target);
                                }
                                feed.topCommentBOs = comments;
                            }
                            if (comments.size() > 2) {
                                for (int k = comments.size() - 1; k >= 2; k--) {
                                    comments.remove(k);
                                }
                            }
                        }

                        List<LikeBO> likeBOs = feed.topLikeBOs;
                        // Liking adds the current account's like at the front, unless a like with
                        // its uid, compared ignoring case, already exists. Unliking removes every
                        // like with that uid, scanning backwards so the indexes stay valid. The
                        // like list must not be null.
                        if (feedBO.isLiked) {
                            LikeBO like = new LikeBO();
                            boolean isAccountInLike = false;
                            for (int j = 0; j < likeBOs.size(); j++) {
                                if (likeBOs.get(j).userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                                    isAccountInLike = true;
                                    break;
                                }
                            }
                            AccountInfo current = AccountManager.getInstance().getCurrentAccount();
                            if (!isAccountInLike && current != null) {
                                like.userId = current.uid;
                                like.verifyInfo = current.is_verified;
                                like.userAvatarUrl = current.headImgUrl;
                                likeBOs.add(0, like);
                            }
                        } else {
                            for (int m = likeBOs.size() - 1; m >= 0; m--) {
                                if (likeBOs.get(m).userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                                    likeBOs.remove(m);
                                }
                            }
                        }
                        // Stops at the first matching card once the list is redrawn; without an
                        // adapter, the scan goes on through the rest.
                        if (videoAdapter != null) {
                            videoAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * One player shared by all cards. playInlineVideo moves it between containers, and
     * onDestroyView releases it.
     */
    private KewlPlayerVideoHolder videoPlayer = null;

    /**
     * Inline play counts per resource id, filled by the scroll listener and reported and cleared
     * in onStop.
     */
    private HashMap<String, Integer> playCountByResource = new HashMap<>();
    public final void playInlineVideo(final ViewGroup playerContainer, final DetachedImageView videoResume, final ProgressBar progressBar, VideoQualityUrl qualityUrls) {
        // Recycle current player holder.
        if (videoPlayer == null) {
            videoPlayer = new KewlPlayerVideoHolder(getActivity(), playerConfig, false);
        } else {
            // Before the player moves, a playing one is released. The previous card's resume image
            // is shown again when nothing plays and its progress bar is hidden, then the player is
            // detached. Its parent must be a VisibilityFrameLayout, or the casts throw.
            if (videoPlayer.isPlaying()) {
                videoPlayer.release((Runnable) null);
            }
            if (videoPlayer.getParent() != null) {
                if (((VisibilityFrameLayout) videoPlayer.getParent()).videoResume != null && !videoPlayer.isPlaying()) {
                    ((VisibilityFrameLayout) videoPlayer.getParent()).videoResume.setVisibility(View.VISIBLE);
                }
                if (((VisibilityFrameLayout) videoPlayer.getParent()).progressBar != null) {
                    ((VisibilityFrameLayout) videoPlayer.getParent()).progressBar.setVisibility(View.GONE);
                }
                ((ViewGroup) videoPlayer.getParent()).removeView(videoPlayer);
            }
        }
        // The new card hides its resume image and shows its progress bar until onPlayerPrepared
        // hides it.
        if (videoResume != null) {
            videoResume.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The path is set only when at least one URL exists, and playback is muted. qualityUrls
        // itself must not be null.
        if (qualityUrls.qualityUrls.size() > 0) {
            videoPlayer.setVideoPath(qualityUrls);
            videoPlayer.setVolume(0.0F, 0.0F);
        }
        videoPlayer.setParentView(playerContainer);
        videoPlayer.setLoadingCallback(new IKewlPlayerLoadingCallback() {
            @Override
            public void onPlayerLoadingShouldShow(boolean shouldShow) {
            }
        });
        videoPlayer.setCallback(new IKewlPlayerCallback() {
            @Override
            public void onPlayerPrepared() {
                // The callback's thread is not assumed, so the views are changed through
                // runOnMainThread.
                MainThreadHandler.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(android.view.View.GONE);
                        }
                        if (videoResume != null) {
                            videoResume.setVisibility(android.view.View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onPlayerError(int what, int extra) {

            }

            @Override
            public void onPlayerEnd() {
                // Restarting at the end makes the preview loop.
                videoPlayer.start();
            }

            @Override
            public void onPlayerPlayingTick(long currentTime, long leftTime) {
            }

            @Override
            public void onPlayerInfo(int what, int extra) {
            }
        });
    }

    private void showGenerateProgress() {
        // Skipped while HomePageDataMgr is refreshing, the same check onViewCreated makes before
        // registering the listener.
        if (HomePageDataMgr.getInstance().refreshing) {
            return;
        }
        progressLayout.restartProgress();
        progressLayout.setOnclickInterface(new ShortVideoProgressLayout.OnclickInterface() {
            @Override
            public void onRetry() {
                // Retry asks the generation manager to start the upload again.
                ShortVideoGenerateManager.getInstance().beginUpload();
            }

            @Override
            public void onClickArea() {
                // Opens the uploaded video only after onTaskUploaded has stored its source; before
                // that, a click does nothing.
                if (!TextUtils.isEmpty(generatedVideoSrc)) {
                    VideoDataInfo videoDataInfo = new VideoDataInfo();
                    videoDataInfo.videosrc = generatedVideoSrc;
                    videoDataInfo.uface = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                    videoDataInfo.videoId = generatedVideoId;
                    videoDataInfo.userId = AccountManager.getInstance().getUid();
                    Intent intent = new Intent();
                    intent.putExtra("extra_dynamic_comment_like", 0);
                    CMVideoPlayerFragment.startShortVideo(act, intent, videoDataInfo,
                            null, null, 0, "0");
                }
            }

            @Override
            public void onClose() {
                progressLayout.setVisibility(View.GONE);
            }
        });
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(ShortVideoGenerateManager.GenerateTask task) {
        // Any GenerateTask event shows the progress bar, subject to the same refreshing check.
        showGenerateProgress();
    }

    /**
     * Passes generation progress to progressLayout. State changes and the finished upload are
     * posted as messages 6 and 5 to the layout's own handler, while progress values are set
     * directly.
     */
    final class GenerateTaskListener implements ShortVideoGenerateManager.OnShortVideoTaskListener {

        @Override
        public void onTaskStateUpdated(int state) {
            if (progressLayout != null) {
                ShortVideoProgressLayout layout = progressLayout;
                Message message = layout.uiHandler.obtainMessage();
                message.what = 6;
                layout.uiHandler.sendMessage(message);
            }
        }

        @Override
        public void onTaskFinished() {

        }

        @Override
        public void onTaskUploaded(FeedBO feed) {
            // Stores the uploaded feed's playback URL and id for the progress bar's click handler.
            generatedVideoSrc = feed.feedPlaybackUrl;
            generatedVideoId = feed.feedId;
            if (progressLayout != null) {
                ShortVideoProgressLayout layout = progressLayout;
                Message message = layout.uiHandler.obtainMessage();
                message.what = 5;
                layout.uiHandler.sendMessage(message);
            }
        }

        @Override
        public void onTaskProgressUpdate(int progress) {
            if (progressLayout != null) {
                progressLayout.setProgress(progress);
            }
        }
    }
}
