/*
 * Runs a vertically paged short-video player on the home screen: it asks VideoListDownloadWrapper
 * for the first page of home short videos, and the main-thread handler takes the result and builds
 * a CMVideoPlayerAdapter over the cached list in HomePageDataMgr. The handler writes the entry
 * video and list key into the fragment arguments and then reads them back, so one setup path
 * serves whatever the arguments describe. When a swipe settles, onPageScrollStateChanged stops the
 * old player fragment and starts the new one with its list item. On the last page it requests more
 * items through a query chosen by the stem code in mFromStem. Static counters are shared by all
 * instances, and onDestroy removes the listeners added during setup and may clear the cached list.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.bean.WrapListBean;
import com.cmcm.bodydance.BodyDanceDownloadHelper;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.user.IActivityLifeCallBack;
import com.cmcm.user.SearchActivity;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.VideoNearbyFra;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.VungleAdPresenter;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.global.view.GlobalSelectionActivity;
import com.cmcm.user.view.HomePageFrameLayout;
import com.cmcm.util.LocationUtil;
import com.cmcm.util.MonitorManager;
import com.cmcm.util.TextLineCacheWorkaround;
import com.cmcm.view.presenter.NoNetViewPresenter;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.activity.ChatFraCommon;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements the pager, host, player and list-display callbacks in one class. Several interface
 * getters below return fields whose names do not match the method name, so each one is noted where
 * it appears.
 */
public class CMVideoPlayerHomeFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, IHomeFragment, IPlayerFragment, IListDisplay, MonitorManager.IMonitor {
    public static String TAG = "CMVideoPlayerActivity";
    private static Activity sActivity = null;
    private VideoDataInfo mVideoInfo = null;

    private DirectionalViewPager mViewPager;
    private CMVideoPlayerFragment mCurrentFragment = null;
    CMVideoPlayerAdapter mAdapter = null;
    private HomePageDataMgr mDataMgr = null;
    /**
     * Position of the entry video inside the list under mVideoDataType. It is found or inserted
     * during handler setup, so it is a valid index once the pager exists.
     */
    private int mEnterIndex = 0;
    /**
     * Page whose player fragment is active. It changes only when a swipe settles, so during a drag
     * it can differ from mCurrentIndex.
     */
    public int mCurrentPage = 0;
    /**
     * Stem code that decides the list key and the pagination query. mVideoDataType is initialised
     * after it in declaration order, so it starts as "22".
     */
    private int mFromStem = 22;
    private String mVideoDataType = "" + mFromStem;
    private View mRootView;
    private View mLoadingView;
    private NoNetViewPresenter mNoNetPresenter;
    private HomePageFrameLayout mHomePageLayout;
    /**
     * Gender filter passed to several queries. Handler setup overwrites it from the arguments,
     * with -1 when the argument is absent.
     */
    private int mStemSex = VideoNearbyFra.SelectedMenu.All.mType;

    HomePageDataMgr mDataMgrCache = HomePageDataMgr.getInstance();
    /**
     * May be replaced in the handler by a wrapper looked up from the request id in the arguments.
     * Listeners must be removed from the same instance in onDestroy.
     */
    VideoListDownloadWrapper mDownloadWrapper = new VideoListDownloadWrapper();

    /**
     * Starts at 1, which equals PORTRAIT_STATE. isLive treats LANDSCAPE_STATE specially.
     */
    protected int mOrientation = 1;
    protected static int LANDSCAPE_STATE = 0;
    protected static int PORTRAIT_STATE = 1;
    /**
     * Returned by getSource and getTitle, and set through setSource.
     */
    public String mReportId = "";
    /**
     * Card id set through setPlayUrl. It is removed from the cached lists once a swipe settles
     * while mNeedDelete is set in play mode 2.
     */
    public String mDeleteId = "";
    public boolean mNeedDelete = false;
    /**
     * Set to 4 each time a page change settles, and returned by getPlayPosition.
     */
    public int mPageState = 0;
    /**
     * Set true by onPause, onStop, hiding, the home key and screen off. It is cleared on start,
     * resume or show only while the fragment is visible. Both shouldPausePlayer and isMuted return
     * it.
     */
    public boolean mPaused = false;
    /**
     * False while the shared-element enter transition runs. resetPlayer ignores back presses until
     * the transition ends or is cancelled.
     */
    public boolean mCanInteract = true;
    public boolean mEnableTransAnim;
    /**
     * Starts at 1. The delete-and-advance path in isPlaying and in the settle handler only runs
     * when this is 2.
     */
    protected byte mPlayMode = 1;
    /**
     * Counts instances across the class that completed handler setup. Each instance decrements it
     * in onDestroy, and the one that brings it to 0 with mShouldClearData set clears the cached
     * list.
     */
    private static int sSelfCount = 0;
    /**
     * True when the arguments carried request id 0. It makes both setup and the last onDestroy
     * clear the cached list for mVideoDataType.
     */
    private boolean mShouldClearData;
    /**
     * Static forward-page counter shared by all instances. Each increment is passed to
     * reportVideoPlay, which only reports at fixed counts.
     */
    public static int sPageChangeCount;

    private String mKeyWord;

    private int mTopicId;

    /**
     * Incremented on each settled page change while the entry video is a short video, and returned
     * by getCurrentIndex.
     */
    private int mShortVideoScrollCount;

    private String mStartCountry;//海外

    // 防抖动处理
    private boolean mBackPressed = false;

    /**
     * When scrolling goes idle, this is compared with mCurrentPage to tell whether a real page
     * change happened.
     */
    private int mCurrentIndex = 0; // 当前正滑动到的位置

    private int mPreviousIndex = 0; // 之前滑动的位置

    /**
     * Holds the fragment only through a WeakReference, so the background query given this callback
     * does not keep the fragment reachable. Its isActive reports false once the fragment is
     * collected or its activity is gone.
     */
    IActivityLifeCallBack mLifeCallBack = new WeakFragmentCallback(this);

    /**
     * Returns the short-video scroll count, not a pager position.
     */
    @Override
    public final int getCurrentIndex() {
        return mShortVideoScrollCount;
    }

    /**
     * Bound to the main looper, so the view and adapter changes below run on the UI thread. It
     * only acts on what 336, the message the download wrapper sends back for queries made with
     * this handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 336: {
                    // Cleared before the liveness check, so a later loadData call from the retry
                    // button can start a new query even if this result is dropped.
                    mLoading = false;
                    if (!isActivityAlive()) {
                        break;
                    }
                    // Starts the guide resource download only when one is not already running, so
                    // repeated results do not start duplicate downloads.
                    if (!BodyDanceDownloadHelper.isDownloading()) {
                        BodyDanceDownloadHelper.requestGuideResource();
                    }
                    // A missing obj counts as a failed load. The no-network layout is shown only
                    // when the adapter has no pages, so pages already shown stay on screen.
                    if (msg == null || msg.obj == null) {
                        if (!hasVideoData()) {
                            showErrorLayout(0, true);
                        }
                        break;
                    }
                    // arg1 1 marks a first-page result that builds the pager. Any other value only
                    // refreshes an adapter that already exists.
                    if (msg.arg1 == 1) {
                        VideoListDownloadWrapper.MsgResultInfo result = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        // Setup needs a success code and at least one cached item under the
                        // short-video key for "22"; otherwise the failure path below runs.
                        if (result.resultCode == 1
                                && HomePageDataMgr.getInstance().getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM,
                                HomePageDataMgr.getShortVideoDataKey("22")) > 0) {
                            // The first cached item becomes the entry video. The fragment must
                            // have been created with an argument Bundle, because the writes below
                            // go into it.
                            VideoDataInfo info = HomePageDataMgr.getInstance().getVideoInfo(
                                    HomePageDataMgr.DataType.LIVE_ROOM,
                                    HomePageDataMgr.getShortVideoDataKey("22"), 0);
                            info.isShortVideo = true;
                            getArguments().putParcelable("extra_video_info", info); // 目的地
                            getArguments().putString("extra_video_from", HomePageDataMgr.getShortVideoDataKey("22")); // 列表键值
                            getArguments().putInt("extra_stem_from", 22); // 类型
                            // A fresh request id is written here and read back at the request-id
                            // lookup below. A nonzero id keeps the cached list and tries to reuse
                            // the matching wrapper, while 0 clears the list.
                            getArguments().putInt("extra_player_video_download", mDownloadWrapper.newRequestId());
                            showContentLayout(null, true);
                            // Counted only on this setup path. onDestroy decrements only when
                            // mDataMgr is set, which happens just below, so the two stay paired.
                            sSelfCount++;
                            MonitorManager.getInstance().addMonitor(MonitorManager.extraChannel, CMVideoPlayerHomeFragment.this);

                            mDataMgr = HomePageDataMgr.getInstance();

                            // The arguments are read back as the single source of setup values. On
                            // this path the stem is the 22 written above, so the stem-specific key
                            // rewrites below do not fire. mKeyWord may be null when no keyword was
                            // passed.
                            mFromStem = getArguments().getInt("extra_stem_from", 0);
                            mTopicId = getArguments().getInt("extra_topic_id", 0);
                            mKeyWord = getArguments().getString("extra_key_word");
                            mVideoDataType = getArguments().getString("extra_video_from");
                            mVideoInfo = (VideoDataInfo) getArguments().getParcelable("extra_video_info");
                            // Falls back to the stem as the key. For example, stem 22 with no list
                            // key gives "22".
                            if (TextUtils.isEmpty(mVideoDataType)) {
                                mVideoDataType = "" + mFromStem;
                            }
                            // Activity-style stems append the entry video's activity id. For
                            // example, type "52" with activity_id "7" becomes "52_7".
                            if (mFromStem == 52 || mFromStem == 53 || mFromStem == 54
                                    || mFromStem == 56) {
                                mVideoDataType = mVideoDataType + "_" + mVideoInfo.activity_id;
                            }
                            // Keyword-based stems use the keyword itself as the list key.
                            if (mFromStem == 6
                                    || mFromStem == 18) {
                                mVideoDataType = mKeyWord;
                            }

                            int requestId = getArguments().getInt("extra_player_video_download", 0);

                            // The wrapper is taken before the request id is checked. A lookup that
                            // returns null leaves the current wrapper in place.
                            VideoListDownloadWrapper wrapper = VideoListDownloadWrapper.takeWrapper(requestId);
                            if (requestId == 0) {
                                mShouldClearData = true;
                            } else {
                                if (wrapper != null)
                                    mDownloadWrapper = wrapper;

                                mShouldClearData = false;
                            }
                            new StringBuilder("CMVideoPlayerActivity :: onCreate() params: ")
                                    .append("shouldClearData = [").append(mShouldClearData).append("] ")
                                    .append("mVideoDataType = [").append(mVideoDataType).append("] ")
                                    .append("sSelfCount = [").append(sSelfCount).append("] ")
                                    .append("hashCode = [").append(hashCode()).append("]");
                            // Removes the stored list for this key and notifies the data
                            // listeners, so the pager starts from a fresh list.
                            if (mShouldClearData) {
                                clearVideoData();
                            }

                            mStemSex = getArguments().getInt("extra_stem_sex", -1);
                            mStartCountry = getArguments().getString("extra_start_country");

                            // A replay id with no video info produces a placeholder entry. Its
                            // status is 0 when the stream may be online and 1 otherwise, and it is
                            // inserted into the list under the current key.
                            String fakeId = getArguments().getString("extra_replay_video_id");
                            if (!TextUtils.isEmpty(fakeId) && mVideoInfo == null) {
                                boolean isSteamOnline = getArguments().getBoolean("extra_maybe_online", false);
                                mVideoInfo = new VideoDataInfo();
                                mVideoInfo.status = isSteamOnline ? 0 : 1;
                                mVideoInfo.videoId = fakeId;
                                mDataMgr.insertVideoInfo(
                                        HomePageDataMgr.DataType.LIVE_ROOM,
                                        mVideoDataType,
                                        mVideoInfo);
                            } else if (mVideoInfo == null) {
                                stopCurrentFragment();
                                SpecificTracerReport.getInstance().addImpressionEvent(info.rid, info.vid, info.tracerType, info.tracerExtra);
                                mCurrentFragment.reportAbTest(1,
                                        info.vid, info.videoId, 1);
                                return;
                            }

                            // Loads the player's native libraries before any player fragment is
                            // created by the adapter.
                            IjkMediaPlayer.loadLibrariesOnce(null);
                            IjkMediaPlayer.native_profileBegin("libijkplayer.so");

                            // findVideoPosition returns -1 when the entry video is not in the
                            // list. The insert then adds it and returns the new index, so
                            // mEnterIndex ends up as a real position.
                            mEnterIndex = mDataMgr.findVideoPosition(
                                    HomePageDataMgr.DataType.LIVE_ROOM,
                                    mVideoDataType,
                                    mVideoInfo);
                            if (mEnterIndex == -1) {
                                mEnterIndex = mDataMgr.insertVideoInfo(
                                        HomePageDataMgr.DataType.LIVE_ROOM,
                                        mVideoDataType,
                                        mVideoInfo);
                            }

                            // The adapter creates the fragment for the entry index up front. That
                            // fragment gets the pager reference before the pager is bound.
                            mAdapter = new CMVideoPlayerAdapter(getChildFragmentManager(), mEnterIndex, mVideoDataType, mFromStem);
                            mCurrentFragment = mAdapter.getCurrentFragment();
                            mCurrentFragment.viewPager = mViewPager;
                            mViewPager.setAdapter(mAdapter);
                            mViewPager.setOnPageChangeListener(CMVideoPlayerHomeFragment.this);
                            // An entry at index 0 is counted as a play here. For example, the
                            // first such entry makes sPageChangeCount 1 and reports "videoplay1".
                            if (mEnterIndex == 0) {
                                sPageChangeCount++;
                                reportVideoPlay(sPageChangeCount);
                            }
                            mViewPager.setCurrentItem(mEnterIndex);
                            // Aligns mCurrentPage with the entry index, so the first settled swipe
                            // compares against the page actually shown.
                            mCurrentPage = mEnterIndex;

                            // Subscribes the adapter to list changes for this key. onDestroy
                            // removes it with the same key.
                            mDownloadWrapper.addDataChangedListener(mVideoDataType, mAdapter);

                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // The shared-element transition only runs on API 21 and above and when
                            // the caller asked for it. Interaction is blocked while it plays.
                            mEnableTransAnim = getArguments().getBoolean("EnableTransAnim", false);
                            //设置动画实现全屏
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mEnableTransAnim) {

                                // The pager takes part in the shared-element enter transition
                                // under the name "image", which the sending screen has to use as
                                // well.
                                ViewCompat.setTransitionName(mViewPager, "image");
                                Transition sharedTransition = getActivity().getWindow().getSharedElementEnterTransition();
                                // The enter transition is shortened to 50 ms.
                                sharedTransition.setDuration(50);
                                sharedTransition.addListener(new Transition.TransitionListener() {
                                    @Override
                                    public void onTransitionStart(Transition transition) {
                                        mCanInteract = false;
                                    }

                                    @Override
                                    public void onTransitionEnd(Transition transition) {
                                        // Interaction is re-enabled and the adapter's fragments
                                        // are refreshed. The listener then removes itself, so it
                                        // handles only this one transition.
                                        mCanInteract = true;
                                        if (mAdapter != null) {
                                            mAdapter.refreshFragments();
                                        }
                                        transition.removeListener(this);
                                    }

                                    @Override
                                    public void onTransitionCancel(Transition transition) {
                                        mCanInteract = true;
                                        transition.removeListener(this);
                                    }

                                    @Override
                                    public void onTransitionPause(Transition transition) {
                                    }

                                    @Override
                                    public void onTransitionResume(Transition transition) {
                                    }
                                });
                            }
                            // Records the impression for the entry item and sends the AB-test
                            // report through the fragment that is now active.
                            SpecificTracerReport.getInstance().addImpressionEvent(info.rid, info.vid, info.tracerType, info.tracerExtra);
                            mCurrentFragment.reportAbTest(1,
                                    info.vid, info.videoId, 1);
                            return;
                        }
                        // A first-page result that failed or returned nothing shows the error
                        // layout only when no pages exist yet.
                        if (!hasVideoData()) {
                            showErrorLayout(0, true);
                        }
                    } else if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Ignores every monitor event and always returns 0.
     */
    @Override
    public final int onEvent(int what, Object arg) {
        return 0;
    }

    /**
     * Set while the first-page query is in flight, so repeated loadData calls (for example,
     * several retry taps) send only one request.
     */
    private boolean mLoading = false;

    /**
     * Resets the page index for "22" to 1 before the query, so the query reads back page 1. The
     * result arrives on mHandler as message 336.
     */
    public final void loadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        showLoadingLayout(true);
        HomePageDataMgr.getInstance().setPageIndex("22", 1);
        mDownloadWrapper.queryHomeShortVideos(mHandler, true, HomePageDataMgr.getInstance().getPageIndex("22"), 1);
    }

    /**
     * True only when the adapter exists and has at least one page.
     */
    private boolean hasVideoData() {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return false;
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.cmvideo_player_fragment, null);

        mLoadingView = mRootView.findViewById(R.id.rl_loading);
        // Retry goes back through loadData, so it is throttled by mLoading and shows the loading
        // layout again.
        mNoNetPresenter = new NoNetViewPresenter(mRootView.findViewById(R.id.no_net_layout));
        mNoNetPresenter.init();
        mNoNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        // The pager must be configured vertical before the adapter is set in the handler, so each
        // video fills a full vertical page.
        mViewPager = (DirectionalViewPager) findViewOnRoot(R.id.cmvideo_player_pager);
        mViewPager.setOrientation(DirectionalViewPager.VERTICAL);

        // Tapping search marks the video guide as shown, reports a tab click with value 4 and
        // opens the search screen.
        findViewOnRoot(R.id.home_title_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() != R.id.home_title_search) {
                    return;
                }
                if (!ConfigManager.getInstance().getBoolean("show_video_guide", false)) {
                    ConfigManager.getInstance().saveBoolean("show_video_guide", true);
                }
                new BaseTracerImpl("shorts_home_tabclick").set("useid2", AccountManager.getInstance().getUid()).set("click", 4).report();
                SearchActivity.start(getActivity());
            }
        });

        mHomePageLayout = (HomePageFrameLayout) mRootView.findViewById(R.id.rl_short_homepage);
        // A right swipe on the home layout opens search with the same tab-click report.
        mHomePageLayout.setOnMoveListener(new HomePageFrameLayout.OnMoveListener() {
            @Override
            public boolean onSwipeRight() {
                new BaseTracerImpl("shorts_home_tabclick").set("useid2", AccountManager.getInstance().getUid()).set("click", 4).report();
                SearchActivity.start(getActivity());
                return false;
            }
        });
        // Loading starts as soon as the view exists. The upload listeners registered here are
        // released in onDestroy.
        loadData();
        ShortVideoGenerateManager.getInstance().setOnShortVideoTaskListener(taskListener);
        ShortVideoGenerateManager.getInstance().addOnPreUploadListener(preUploadListener);
        return mRootView;
    }

    /**
     * Upload callbacks may arrive off the main thread, so each toast is posted to it and shown
     * only while the host is a BaseActivity. Any state other than 4 shows the failure toast.
     */
    private ShortVideoGenerateManager.OnShortVideoTaskListener taskListener =
            new ShortVideoGenerateManager.OnShortVideoTaskListener() {
                @Override
                public void onTaskProgressUpdate(final int progress) {
                }

                @Override
                public void onTaskStateUpdated(final int state) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state != 4) {
                                if (getActivity() != null && getActivity() instanceof BaseActivity) {
                                    ((BaseActivity) getActivity()).showToast(R.string.upload_fail);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onTaskFinished() {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).showToast(R.string.upload_success);
                            }
                        }
                    });

                }

                @Override
                public void onTaskUploaded(FeedBO item) {

                }
            };

    /**
     * Shows the upload-start toast on the main thread when an upload task is about to begin.
     */
    private ShortVideoGenerateManager.OnPreUploadListener preUploadListener = new ShortVideoGenerateManager.OnPreUploadListener() {

        @Override
        public void onPreUpload(ShortVideoGenerateManager.GenerateTask task) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showToast(R.string.upload_start);
                    }
                }
            });
        }
    };

    /**
     * Valid only after onCreateView has set mRootView.
     */
    private View findViewOnRoot(int id) {
        return mRootView.findViewById(id);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Configuration orientation 2 is landscape. Every other value, including undefined, is
        // stored as portrait.
        mOrientation = configuration.orientation == 2 ? LANDSCAPE_STATE : PORTRAIT_STATE;
    }

    /**
     * Returns the stem code that selected the list and its queries.
     */
    @Override
    public final int getSourceType() {
        return mFromStem;
    }

    /**
     * Returns the report id set through setSource.
     */
    @Override
    public final String getSource() {
        return mReportId;
    }

    @Override
    public final boolean canEnableScroll() {
        return true;
    }

    /**
     * Closes through the back-press path, which can finish the host activity.
     */
    @Override
    public final void closePlayer() {
        onBackPressed();
    }

    @Override
    public final boolean shouldPausePlayer() {
        return mPaused;
    }

    @Override
    public final DirectionalViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    public final String getVideoId() {
        return mVideoDataType;
    }

    @Override
    public void onStart() {
        // The pause flag is cleared only while the fragment is visible, so a hidden fragment stays
        // paused across start.
        if (!isHidden() && mPaused) {
            mPaused = false;
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        // Same visibility check as onStart before resuming, so a hidden fragment stays paused
        // across resume.
        if (!isHidden() && mPaused) {
            mPaused = false;
        }
        super.onResume();
        // Resume the Vungle Ad
        VungleAdPresenter.getInstance().vunglePub.onResume();
    }

    @Override
    public void onPause() {
        // Marks paused before the superclass and the ad presenter pause.
        mPaused = true;
        super.onPause();
        // pause la Vungle Ad
        VungleAdPresenter.getInstance().vunglePub.onPause();
    }

    @Override
    public void onStop() {
        mPaused = true;
        super.onStop();
    }

    /**
     * Forwards visibility to the active player fragment, then toggles the pause flag and the
     * short-video comment view together.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mCurrentFragment != null) {
            mCurrentFragment.onHiddenChanged(hidden);
        }
        if (hidden) {
            mPaused = true;
            if (mCurrentFragment != null) {
                mCurrentFragment.setShortVideoCommentVisible(false);
            }
        } else {
            mPaused = false;
            if (mCurrentFragment != null) {
                mCurrentFragment.setShortVideoCommentVisible(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Decrements only for instances whose handler setup set mDataMgr, matching the increment
        // made there.
        if (mDataMgr != null) {
            sSelfCount--;
        }
        new StringBuilder("CMVideoPlayerActivity :: onDestroy() params:  ").append("shouldClearData = [").append(mShouldClearData).append("] ").append("mVideoDataType = [").append(mVideoDataType).append("] ").append("sSelfCount = [").append(sSelfCount).append("] ").append("hashCode = [").append(hashCode()).append("]");
        // Only the last set-up instance that asked for a fresh list clears it, so a list shared
        // with another live instance stays.
        if (mShouldClearData && sSelfCount == 0) {
            clearVideoData();
        }
        super.onDestroy();
        MonitorManager.getInstance().removeMonitor(MonitorManager.extraChannel, this);
        if (mAdapter != null) {
            if (mAdapter.fragmentMap != null) {
                // Unregisters every fragment the adapter still holds from the default EventBus.
                for (Map.Entry<Integer, CMVideoPlayerFragment> entry : mAdapter.fragmentMap.entrySet()) {
                    EventBus.getDefault().unregister(entry.getValue());
                }
            }
        }
        mDownloadWrapper.removeDataChangedListener(mVideoDataType, mAdapter);
        if (mVideoInfo != null) {
            KewlLiveLogger.log("vid =   " + mVideoInfo.videoId);
        }
        sActivity = null;
        // Calls the input method service's windowDismissed with this window's token through
        // reflection. Any failure, including a missing method, is swallowed by invokeHiddenMethod.
        // getActivity must still be non-null at this point.
        invokeHiddenMethod(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE), "windowDismissed", new TypedObject(getActivity().getWindow().getDecorView().getWindowToken(), IBinder.class));
        new TypedObject(null, View.class);

        // Resets the ad dialog presenter, releases the text-line cache and stops the active player
        // before the upload listeners are removed.
        AdDialogPresenter.getInstance().reset();
        TextLineCacheWorkaround.release();
        stopCurrentFragment();

        ShortVideoGenerateManager.getInstance().setOnShortVideoTaskListener(null);
        ShortVideoGenerateManager.getInstance().removeOnPreUploadListener(preUploadListener);
    }

    /**
     * Pairs an argument with its declared parameter type, so the reflective lookup can use the
     * exact signature even when the value is null. For example, a null token paired with
     * IBinder.class still matches.
     */
    public static final class TypedObject {
        final Object value;
        final Class type;

        public TypedObject(Object v, Class t) {
            value = v;
            type = t;
        }
    }

    /**
     * Returns quietly when the target is null. It builds parallel type and value arrays and looks
     * the method up with getDeclaredMethod, which searches only the runtime class itself, not its
     * superclasses. Every Throwable is swallowed.
     */
    private static void invokeHiddenMethod(Object o, String methodName, TypedObject... params) {
        if (o == null)
            return;
        try {
            Method m = null;
            Class[] paramTypes = new Class[params.length];
            Object[] paramValues = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                paramTypes[i] = params[i].type;
                paramValues[i] = params[i].value;
            }
            m = o.getClass().getDeclaredMethod(methodName, paramTypes);
            m.setAccessible(true);
            m.invoke(o, paramValues);
        } catch (Throwable throwable) {

        }
    }

    /**
     * Ignores the list argument and only hides the error and loading layouts.
     */
    @Override
    public void showContentLayout(final WrapListBean list, boolean isAnim) {

        hideErrorLayout();
        hideLoadingLayout();

    }

    /**
     * Does nothing when isAnim is false; otherwise it replaces other layouts with the loading
     * view.
     */
    @Override
    public void showLoadingLayout(boolean isAnim) {
        if (isAnim) {
            hideContentLayout();
            hideErrorLayout();
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideContentLayout() {

    }

    @Override
    public void hideLoadingLayout() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void showNoDataLayout() {
        showErrorLayout(0, true);
    }

    @Override
    public void hideNoDataLayout() {
        hideErrorLayout();
    }

    /**
     * The error code is ignored, and only a network error shows the no-network view. Its texts are
     * set only while the fragment is attached and has an activity.
     */
    @Override
    public void showErrorLayout(int errorCode, boolean netError) {
        if (netError) {
            hideLoadingLayout();
            hideContentLayout();
            if (mNoNetPresenter == null) {
                return;
            }
            if (!isDetached() && getActivity() != null && getResources() != null) {
                mNoNetPresenter.setTexts(getString(R.string.notwork_error), getString(R.string.vcall_host_hint_dialog_button_try));
            }
            mNoNetPresenter.show();
        }
    }

    @Override
    public void hideErrorLayout() {
        if (mNoNetPresenter != null) {
            mNoNetPresenter.hide();
        }
    }


    @Override
    public void onBackPressed() {
        resetPlayer();
    }

    /**
     * Back handling runs only when interaction is allowed. The first press lets an attached player
     * fragment consume it; if it does not, the guide is marked shown. The chat is then notified,
     * the player stopped and the activity finished. mBackPressed is cleared on every exit, so it
     * only guards against re-entry during one call.
     */
    @Override
    public final void resetPlayer() {
        if (!mCanInteract) {
            return;
        }

        if (!mBackPressed && mCurrentFragment != null && mCurrentFragment.isAdded()) {
            mBackPressed = true;
            // 当前播放页先处理返回键
            if (mCurrentFragment != null && mCurrentFragment.handleBackPressed()) {
                mBackPressed = false;
                return;
            }

            if (!ConfigManager.getInstance().getBoolean("show_video_guide", false)) {
                ConfigManager.getInstance().saveBoolean("show_video_guide", true);
            }
        }

        mBackPressed = false;

        if (mCurrentFragment != null) {
            mCurrentFragment.notifyChatClosed();
        }

        stopCurrentFragment();

        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    /**
     * Stops playback only when a player fragment exists and is added.
     */
    private void stopCurrentFragment() {
        if (mCurrentFragment != null && mCurrentFragment.isAdded()) {
            mCurrentFragment.stopByUser();
        }
    }

    /**
     * Reports only the counts 1, 5, 8, 10, 15 and 20. For example, count 6 sends nothing and count
     * 8 sends "videoplay8".
     */
    private void reportVideoPlay(int times) {
        switch (times) {
            case 1:
                AppsFlyerLib.getInstance().trackEvent(getContext(), "videoplay1", null);
                break;
            case 5:
                AppsFlyerLib.getInstance().trackEvent(getContext(), "videoplay5", null);
                break;
            case 8:
                AppsFlyerLib.getInstance().trackEvent(getContext(), "videoplay8", null);
                break;
            case 10:
                AppsFlyerLib.getInstance().trackEvent(getContext(), "videoplay10", null);
                break;
            case 15:
                AppsFlyerLib.getInstance().trackEvent(getContext(), "videoplay15", null);
                break;
            case 20:
                AppsFlyerLib.getInstance().trackEvent(getContext(), "videoplay20", null);
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int j) {
        // Do nothing
    }

    /**
     * Counts a play when the new index is not lower than the previous one. For example, 3 to 4
     * counts and 4 to 3 does not; re-selecting the same index also counts.
     */
    @Override
    public void onPageSelected(int i) {
        mPreviousIndex = mCurrentIndex;
        mCurrentIndex = i;
        if (mPreviousIndex <= mCurrentIndex) {
            sPageChangeCount++;
            reportVideoPlay(sPageChangeCount);
        }
    }

    @Override
    public final CMVideoPlayerFragment getPlayerFragment() {
        return mCurrentFragment;
    }

    public final boolean isActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing()
                && !getActivity().isDestroyed();
    }


    /**
     * Ignored once the activity is finishing or destroyed. Only the idle state does work, and only
     * when the settled page differs from the active one.
     */
    @Override
    public void onPageScrollStateChanged(int i) {
        if (!isActivityAlive()) {
            return;
        }
        switch (i) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                if (mCurrentPage == mCurrentIndex) {
                    break;
                }

                if (mVideoInfo != null && !mVideoInfo.isShortVideo) {
                    // The gesture report is sent only when the entry video is not a short video.
                    // kid is 1 for a forward swipe and 2 for a backward one.
                    new BaseTracerImpl("shorts_gestures").set("kid", mCurrentPage < mCurrentIndex ? 1 : 2).set("errorcode", 0).set("hostid", "").set("hostid", "").set("liveid2", "").set("userid2", AccountManager.getInstance().getUid()).set("data", 0).report();
                }

                mPageState = 4;
                int lastIndex = mCurrentPage;
                KewlLiveLogger.log(CMVideoPlayerFragment.logTag, "onPageScrollStateChanged::" + "mCurrentSelectedPage" + mCurrentPage + "   mNewPos::" + mCurrentIndex + "   length::" + (mDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1));
                mCurrentPage = mCurrentIndex;
                // The old fragment is stopped before the new one is looked up, so two players are
                // not running at once.
                if (mCurrentFragment != null) {
                    mCurrentFragment.triggerStopPlayer();
                }
                mCurrentFragment = mAdapter.getFragmentByPos(mCurrentPage);
                if (mCurrentFragment == null) {
                    // A missing fragment for the settled page throws, with the page, count, both
                    // item states and the pager flags in the message.
                    throw new NullPointerException("mCurrentSelectedPage = " + mCurrentPage + " count " + mAdapter.getCount() + " lastPage = "
                            + lastIndex + " mEnterIndex = " + mEnterIndex + " NowPageState="
                            + String.valueOf(mAdapter.itemStates.get(mCurrentPage)) + " LaetPageState=" + String.valueOf(mAdapter.itemStates.get(lastIndex))
                            + " isScrolling = " + mViewPager.isScrolling + " pendingpopulate = " + mViewPager.pendingPopulate);
                }
                if (mCurrentFragment.viewPager == null) {
                    mCurrentFragment.viewPager = mViewPager;
                }
                int pos = mCurrentIndex;
                VideoDataInfo info = mDataMgr.getVideoInfo(
                        HomePageDataMgr.DataType.LIVE_ROOM,
                        mVideoDataType,
                        pos);
                // The list position is stamped on the item before it is given to the new player
                // fragment.
                info.pos = pos;
                mCurrentFragment.triggerStartPlayer(info);
                // && binds tighter than ||, so this reads default status, or a short video from
                // any stem except 3. Only in those cases does the pager page in more items.
                if (mVideoInfo.isStatusDefault() || mVideoInfo.isShortVideo && mFromStem != 3) {
                    // Fetches more only on the last loaded page. For example, with 10 items that
                    // is page 9.
                    if (mCurrentPage == mDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1) {
                        // 滑动到当前选定的stem的最后一页时，执行查询处理

                        if (mFromStem == 1) {
                            // From here each stem picks its own query and page-index key. Stems
                            // 13, 5, 15, 12, 18 and 24 fetch nothing.
                            mDownloadWrapper.queryMainPageInBackground(mHandler, false, mDataMgr.getPageIndex(mVideoDataType), 10, 1, mStemSex);
                        } else if (mFromStem == 10) {
                            mDownloadWrapper.queryFollowVideos(mHandler, false, mDataMgr.getPageIndex(mVideoDataType), 10);
                        } else if (mFromStem == 9) {
                            mDownloadWrapper.queryNewVideos(mHandler, false, mDataMgr.getPageIndex(mVideoDataType), String.valueOf(mStemSex), 10);
                        } else if (mFromStem == 11) {
                            mDownloadWrapper.queryNearbyVideos(mHandler, false, mDataMgr.getPageIndex(mVideoDataType), mStemSex, 10, LocationUtil.getInstance().getLastLocation());
                        } else if (mFromStem == 13) {
                            // do nothing
                        } else if (mFromStem == 16) {
                            mDownloadWrapper.queryGlobalVideos(mHandler, false, mDataMgr.getPageIndex(mVideoDataType), mStartCountry, String.valueOf(mStemSex));
                        } else if (mFromStem == 5 ||
                                mFromStem == 15 ||
                                mFromStem == 12) {
                            // do nothing
                        } else if (mFromStem == 7) {
                            mDownloadWrapper.searchTopics(mHandler,
                                    (!mShouldClearData && mDataMgr.getPageIndex(mVideoDataType) == 1),
                                    mTopicId, mDataMgr.getPageIndex(mVideoDataType));
                        } else if (mFromStem == 6) {
                            mDownloadWrapper.queryShortVideoActivity(mHandler,
                                    mDataMgr.getPageIndex(mVideoDataType) == 1, mDataMgr.getPageIndex(mVideoDataType), mKeyWord);
                        } else if (mFromStem == 18) {
                            // do nothing
                        } else if (mFromStem == 20) {
                            mDownloadWrapper.queryRecommendLives(mHandler,
                                    mDataMgr.getPageIndex(mVideoDataType) == 1,
                                    mDataMgr.getPageIndex("20"),
                                    GlobalSelectionActivity.pageSize);
                        } else if (mFromStem == 23) {
                            mDownloadWrapper.queryActivityVideos(mHandler,
                                    mDataMgr.getPageIndex(mVideoDataType) == 1, mDataMgr.getPageIndex(mVideoDataType));
                        } else if (mFromStem == 22) {
                            // The home stem reads its page index from "22" and passes 2, where the
                            // first-page load in loadData passes 1.
                            mDownloadWrapper.queryHomeShortVideos(mHandler, false,
                                    mDataMgr.getPageIndex("22"), 2);
                        } else if (mFromStem == 34) {
                            String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                            mDownloadWrapper.queryTagShortVideosDefault(mHandler, mDataMgr.getPageIndex(tag), mKeyWord, tag);
                        } else if (mFromStem == 24) {
                        } else if (mFromStem == 27) {
                            mDownloadWrapper.queryTalentVideos(mHandler,
                                    (mDataMgr.getPageIndex("" + mFromStem) == 1), mDataMgr.getPageIndex("" + mFromStem));
                        } else if (mFromStem == 25) {
                            mDownloadWrapper.queryBoyVideos(mHandler,
                                    (mDataMgr.getPageIndex("" + mFromStem) == 1), mDataMgr.getPageIndex("" + mFromStem));
                        } else if (mFromStem == 26) {
                            mDownloadWrapper.queryGirlVideos(mHandler,
                                    (mDataMgr.getPageIndex("" + mFromStem) == 1), mDataMgr.getPageIndex("" + mFromStem));
                        } else if (mFromStem == 28) {
                            // The user stem keys its page index by the entry video's user id.
                            int nowPage = mDataMgr.getPageIndex(HomePageDataMgr.getUserVideoKey(mVideoInfo.userId));
                            mDownloadWrapper.queryUserShortVideos(mHandler, mVideoInfo.userId, nowPage);
                        } else if (mFromStem == 29) {
                            String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                            // Stems 29 and 30 use the same feed-detail query with the
                            // prefix-stripped key, and differ only in the value 5 or 3 they pass.
                            mDownloadWrapper.queryFeedDetail(mHandler, mDataMgr.getPageIndex(tag), mVideoInfo.userId, 5, tag);
                        } else if (mFromStem == 30) {
                            String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                            mDownloadWrapper.queryFeedDetail(mHandler, mDataMgr.getPageIndex(tag), mVideoInfo.userId, 3, tag);
                        } else if (mFromStem == 37) {
                            String title = "37";
                            int nowPage = mDataMgr.getPageIndex(title);
                            mDownloadWrapper.queryShortVideoActivity(mHandler, false, nowPage, mKeyWord);
                        } else if (mFromStem == 52) {
                            // The page index key joins the stem and the keyword, for example "52_"
                            // followed by the keyword.
                            String title = "52_" + mKeyWord;
                            int nowPage = mDataMgr.getPageIndex(title);
                            mDownloadWrapper.queryShortVideoActivity(mHandler, false, nowPage, mKeyWord, true);
                        } else if (mFromStem == 49) {
                            String title = mDataMgr.getPageTitle("49");
                            // Stems 49 and 50 fetch by a stored page title instead of a page
                            // index.
                            mDownloadWrapper.fetchFeedList(mHandler, mFromStem, title, 0);
                        } else if (mFromStem == 50) {
                            String title = mDataMgr.getPageTitle("50");
                            mDownloadWrapper.fetchFeedList(mHandler, mFromStem, title, 0);
                        } else if (mFromStem == 54) {
                            String title = "54_" + mKeyWord;
                            int nowPage = mDataMgr.getPageIndex(title);
                            mDownloadWrapper.queryGatherMusic(mHandler, mKeyWord, nowPage, title);
                        } else if (mFromStem == 60) {
                            String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                            int nowPage = mDataMgr.getPageIndex(tag);
                            mDownloadWrapper.queryGatherMusic(mHandler, mKeyWord, nowPage, tag);
                        } else if (mFromStem == 56) {
                            String title = "56_" + mKeyWord;
                            int nowPage = mDataMgr.getPageIndex(title);
                            mDownloadWrapper.queryFeedWithTag(mHandler, nowPage, mKeyWord, title);
                        } else if (mFromStem == 62) {
                            String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                            int nowPage = mDataMgr.getPageIndex(tag);
                            mDownloadWrapper.queryFeedWithTag(mHandler, nowPage, mKeyWord, tag);
                        } else if (mFromStem == 57) {
                            String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                            int nowPage = mDataMgr.getPageIndex(tag);
                            mDownloadWrapper.queryGatherMusic(mHandler, mKeyWord, nowPage, tag);
                        } else {
                            // Any other stem uses the generic query, which gets the weak lifecycle
                            // callback so it can check whether the fragment is still active.
                            mDownloadWrapper.queryMainPageWithLife(mHandler, mFromStem, mDataMgr.getPageIndex(mVideoDataType), mLifeCallBack);
                        }
                    } else if (mFromStem == 28) {
                        // Away from the last page, the user stem still loads page 1 once when no
                        // cache state exists for that user.
                        boolean contain = mDataMgr.containsCacheState(mVideoInfo.userId);
                        if (!contain) {
                            mDownloadWrapper.queryUserShortVideos(mHandler, mVideoInfo.userId, 1);
                        }
                    }
                }
                if (mVideoInfo != null && mVideoInfo.isShortVideo) {
                    // For short videos, the settled swipe is counted and tracked in the chat
                    // fragment: 10 for forward, 9 for backward.
                    mShortVideoScrollCount++;
                    int actionType = lastIndex < mCurrentPage ? 10 : 9;
                    if (mCurrentFragment != null && mCurrentFragment.chatFragment != null && mCurrentFragment.chatFragment instanceof ChatFraCommon) {
                        ((ChatFraCommon) mCurrentFragment.chatFragment).trackAction(actionType);
                    }
                }
                // Reads as i == 0 && mPlayMode == 2 && mNeedDelete.
                if (!((i != 0) || (mPlayMode != 2 || !mNeedDelete))) {
                    // The card is removed both from the video list and from the feed list under
                    // the prefix-stripped key. The adapter is then refreshed, and the flag is
                    // cleared so the removal happens once.
                    HomePageDataMgr.getInstance().removeVideoCard("" + mVideoDataType, mDeleteId);
                    HomePageDataMgr.getInstance().removeFeedCard("" + HomePageDataMgr.removeShortVideoPrefix(mVideoDataType), mDeleteId);
                    mAdapter.notifyDataSetChanged();
                    mCurrentPage = mCurrentIndex;
                    mNeedDelete = false;
                    new StringBuilder("onPageScrollStateChanged::del::").append(mDeleteId);
                }
                break;
        }
    }

    /**
     * Needs mDataMgr to be set, which the handler does before any call. It also notifies
     * listeners, so the adapter sees the emptied list.
     */
    private void clearVideoData() {
        mDataMgr.removeConfig(mVideoDataType);
        if (mDownloadWrapper != null) {
            mDownloadWrapper.notifyDataChanged(mVideoDataType);
        }
    }

    /**
     * Returns the stem code, not a page count.
     */
    @Override
    public final int getPageCount() {
        return mFromStem;
    }

    /**
     * Moves to the next page, or to the previous one on the last page, and returns true. It
     * returns false while the pager is scrolling or when the list has only one item. For example,
     * with 5 items page 4 goes to 3 and page 2 goes to 3.
     */
    @Override
    public final boolean isFullScreen() {
        if (mViewPager.isScrolling) {
            return false;
        }
        new StringBuilder("mCurrentPage:").append(mCurrentPage).append("   length:").append(mDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1);
        if (mCurrentPage == mDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1) {
            if (mCurrentPage == 0) {
                return false;
            }
            mViewPager.setCurrentItem(mCurrentPage - 1);
        } else {
            mViewPager.setCurrentItem(mCurrentPage + 1);
        }
        return true;
    }

    /**
     * Acts only in play mode 2 when the pager is not scrolling. Away from the last page it moves
     * forward, marks a deletion and returns false. On the last page it marks a deletion and
     * returns true unless that page is 0.
     */
    @Override
    public final boolean isPlaying() {
        if (mPlayMode != 2 || mViewPager.isScrolling) {
            return false;
        }
        new StringBuilder("mCurrentPage:").append(mCurrentPage).append("   length:").append(mDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1);
        if (mCurrentPage == mDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1) {
            if (mCurrentPage != 0) {
                mNeedDelete = true;
                return true;
            }
        } else {
            mViewPager.setCurrentItem(mCurrentPage + 1);
            mNeedDelete = true;
        }
        return false;
    }

    @Override
    public final boolean isLive() {
        // Returns false in landscape. In portrait it first dismisses the call input.
        if (mOrientation == LANDSCAPE_STATE) {
            return false;
        } else {
            if (mCurrentFragment != null) {
                mCurrentFragment.dismissVcallInput();
            }

            // Checks that the adapter holds enough cached fragments around the current page: 2 at
            // page 0 and 3 in between. A last page above 0 that is not covered by the middle case
            // passes with exactly 2, for example page 4 of 5 with 2 fragments.
            if (mCurrentPage == 0 && mAdapter.fragmentMap.size() >= 2) {
                return true;
            } else if (mCurrentPage > 0 && mAdapter.fragmentMap.size() >= 3) {
                return true;
            } else if (mCurrentPage == (mAdapter.getCount() - 1) && mAdapter.fragmentMap.size() >= 2) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Reports active only while the referenced fragment is still reachable and its activity is
     * neither finishing nor destroyed.
     */
    static final class WeakFragmentCallback implements IActivityLifeCallBack {
        WeakReference<CMVideoPlayerHomeFragment> fragmentRef;
        public WeakFragmentCallback(CMVideoPlayerHomeFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }
        @Override
        public boolean isActive() {
            if (fragmentRef == null) {
                return false;
            }
            CMVideoPlayerHomeFragment fragment = fragmentRef.get();
            boolean result = fragment != null && fragment.isActivityAlive();
            return result;
        }
    }

    /**
     * Rejects request codes that use any of the upper 16 bits, for example 0x10000. -1 is passed
     * through unchanged.
     */
    @Override
    public void startActivityForResult(Intent intent, int i) {
        if (i == -1) {
            super.startActivityForResult(intent, i);
        } else if (((-65536) & i) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        } else {
            super.startActivityForResult(intent, i);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes whose upper 16 bits are zero go only to the active player fragment. Codes above
        // 0xFFFF and negative codes, whose shift gives -1, go to the superclass.
        if ((requestCode >> 16) == 0) {
            if (mCurrentFragment != null) {
                mCurrentFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final byte getPlayState() {
        return mPlayMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 7 is forwarded, and only to the active player fragment.
        switch (requestCode) {
            case 7:
                if (mCurrentFragment != null) {
                    mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    /**
     * The home key pauses playback the same way onPause does.
     */
    @Override
    public void dealHomeKey() {
        mPaused = true;
    }

    /**
     * Screen-off pauses playback the same way.
     */
    @Override
    public void dealScreenOff() {
        mPaused = true;
    }

    /**
     * Stores the id of the card to remove, not a URL.
     */
    @Override
    public final void setPlayUrl(String id) {
        mDeleteId = id;
    }

    /**
     * Returns the same report id as getSource.
     */
    public final String getTitle() {
        return mReportId;
    }

    /**
     * Returns the page state set on each settled swipe.
     */
    @Override
    public final int getPlayPosition() {
        return mPageState;
    }

    /**
     * Returns the active page index, not a video type.
     */
    @Override
    public final int getVideoType() {
        return mCurrentPage;
    }

    /**
     * Returns the pause flag.
     */
    @Override
    public final boolean isMuted() {
        return mPaused;
    }


    /**
     * Stores the report id read by getSource and getTitle.
     */
    @Override
    public final void setSource(String source) {
        mReportId = source;
    }
}
