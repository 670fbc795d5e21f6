/*
 * Full-screen vertical video player. It reads intent extras into a data key, finds or inserts the
 * entry video in HomePageDataMgr under that key, and pages through that list with
 * CMVideoPlayerAdapter fragments. Playback switches only when a page scroll settles: the old
 * fragment stops, the new one starts, and the next page of the list is fetched once the last item
 * is reached. A floating task-progress view, fed by ReportWatchCallback, pulses through a cycle of
 * handler messages. Static counters shared by all instances count live players, so owned list data
 * is cleared with the last one, and count plays for milestone tracking.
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
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.common.AsyncTask;
import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.kewlplayer.LocalCacheServer;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.cmcm.pullnew.activity.DayTaskActivity;
import com.cmcm.pullnew.bean.ReceiveTaskEvent;
import com.cmcm.pullnew.message.GetTaskStatusMsg;
import com.cmcm.pullnew.presenter.ReportWatchPresenter;
import com.cmcm.pullnew.presenter.ReportWatchTaskStatusCallback;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.IActivityLifeCallBack;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.VideoNearbyFra;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.VungleAdPresenter;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.global.view.GlobalSelectionActivity;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LocationUtil;
import com.cmcm.util.MonitorManager;
import com.cmcm.util.TextLineCacheWorkaround;
import com.cmcm.view.FloatingProgressView;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.activity.ChatFraCommon;
import com.torrovex.tasksystem.TaskBaseActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CMVideoPlayerActivity extends TaskBaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, IPlayerFragment, MonitorManager.IMonitor {


    /**
     * MSG_NEXT_PAGE (and 105) are ignored by the handler; 7000 and 8000 drive the pulse cycle of
     * the progress view.
     */
    private static final int MSG_NEXT_PAGE = 1;
    private static final int MSG_SHOW_PROGRESS_VIEW = 7000;
    private static final int MSG_PROGRESS_VIEW_INVIS = 8000;

    /**
     * A pulse is cancelled 1200 ms after it starts, and a restart is posted 3000 ms after that
     * cancel.
     */
    private static final long PROGRESS_INVIS_DELAYED = 1200;
    private static final long PROGRESS_VISIBLE_DELAYED = 3000;
    /**
     * Half-cycle of the pulse. With 6 repeats in reverse mode the animation would run 7 × 200 =
     * 1400 ms, so the 1200 ms cancel message normally ends it first.
     */
    private static final long SCALE_DURATION = 200;

    public static String TAG = "CMVideoPlayerActivity";

    /**
     * Entry video from the intent, or one built from a replay id. onCreate finishes when neither
     * is given, and later code reads it without a null check.
     */
    private VideoDataInfo videoInfo = null;
    public DirectionalViewPager mPager;
    public CMVideoPlayerFragment mCurrentFragment = null;
    private CMVideoPlayerAdapter mAdapter = null;
    private HomePageDataMgr mHomeDataMgr = null;
    /**
     * Position of the entry video inside the list stored under mVideoDataType.
     */
    public int mEnterIndex = 0;
    /**
     * Page whose fragment is playing. It changes only when a scroll settles to idle, while
     * currentIndex changes as soon as a page is selected.
     */
    public int mCurrentSelectedPage = 0;
    /**
     * Replaced in onCreate by the "extra_stem_from" extra, which defaults to 0.
     */
    private int mFromType = 1;
    /**
     * Key under which HomePageDataMgr holds this player's list. It is also the key for listener
     * registration and page-index lookups.
     */
    private String mVideoDataType = "" + mFromType;
    /**
     * Overwritten in onCreate by the "extra_stem_sex" extra, which defaults to -1.
     */
    private int mStemSex = VideoNearbyFra.SelectedMenu.All.mType;

    HomePageDataMgr mDataMgr = HomePageDataMgr.getInstance();
    /**
     * Replaced in onCreate by a wrapper handed over through the "extra_player_video_download" key,
     * when one is found.
     */
    VideoListDownloadWrapper mDownLoadWraper = new VideoListDownloadWrapper();

    /**
     * Left at its default 0, so landscape is 0 and portrait is 1 when mOrientation is compared in
     * isLive.
     */
    protected static int orientationLandscape;
    protected static int orientationPortrait = 1;
    protected int mOrientation = 1;
    public String mSource = "";
    /**
     * Set through setPlayUrl and removed from the data manager once a settled scroll follows a
     * delete request from isPlaying.
     */
    public String mDeleteVideoId = "";
    public boolean mDeleteCurrentVideo = false;

    /**
     * True from onPause, onStop, home key or screen off until the next onStart or onResume. It is
     * returned by both shouldPausePlayer and isMuted.
     */
    public boolean mPaused;
    /**
     * Shared by every player instance. It grows on each forward or same-page selection and feeds
     * the milestone check in trackPlayEvent.
     */
    public static int sPlayCount;

    private static Activity sCurrentActivity;
    /**
     * Incremented in onCreate and decremented in onDestroy. Data clearing on destroy waits until
     * it reaches 0.
     */
    private static int sInstanceCount = 0;
    /**
     * Set to 4 on every settled page change and exposed through getPlayPosition.
     */
    public int mPageState;

    public boolean mEnableTransAnim;
    /**
     * False while the shared-element enter transition runs. In that time paging (canEnableScroll)
     * and back handling (resetPlayer) are refused.
     */
    public boolean mTransitionAnimFinished = true;
    private String mKeyWord;
    private int mTopicType;
    /**
     * Counts settled page changes while the entry video is a short video. It is what
     * getCurrentIndex returns.
     */
    private int mShortVideoPageCount;

    /**
     * True when no download wrapper was handed over. This activity then owns the list under
     * mVideoDataType and clears it on create and on the last destroy.
     */
    private boolean shouldClearData;

    /**
     * Passed to queryMainPageWithLife so the default loader can ask whether this activity is still
     * alive.
     */
    IActivityLifeCallBack mLifeCallBack = new LifeCallBack(this);

    /**
     * Holds the activity through a WeakReference, so the callback alone does not keep a finished
     * activity reachable.
     */
    static final class LifeCallBack implements IActivityLifeCallBack {

        WeakReference<CMVideoPlayerActivity> mActivity;

        public LifeCallBack(CMVideoPlayerActivity activity) {
            mActivity = new WeakReference<CMVideoPlayerActivity>(activity);
        }

        /**
         * True only while the activity is still referenced, not finishing and not destroyed.
         */
        @Override
        public final boolean isActive() {
            if (mActivity != null) {
                CMVideoPlayerActivity act = mActivity.get();
                if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns the count of short-video page changes, not the pager position.
     */
    @Override
    public final int getCurrentIndex() {
        return mShortVideoPageCount;
    }


    @Override
    public final DirectionalViewPager getViewPager() {
        return mPager;
    }

    @Override
    public final int getPlayPosition() {
        return mPageState;
    }

    /**
     * The stem-from code the player was opened with.
     */
    @Override
    public final int getSourceType() {
        return mFromType;
    }

    /**
     * Scrolling is allowed only after the enter transition has finished, or when none was started.
     */
    @Override
    public final boolean canEnableScroll() {
        return mTransitionAnimFinished;
    }

    @Override
    public final void closePlayer() {
        finish();
    }

    @Override
    public final boolean shouldPausePlayer() {
        return mPaused;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, which comes later in this method.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
        }
        // Starts the local video cache on a background task the first time a player opens.
        if (!LocalCacheServer.getInstance().wasStarted()) {
            AsyncTask.executeRunnable(new Runnable() {
                @Override
                public final void run() {
                    VideoCacheMgr videoCacheMgr = VideoCacheMgr.getInstance(getApplicationContext());
                    videoCacheMgr.init(ServerAddressUtils.VIDEO_CACHE_HOST);
                }
            });
        }
        // Upper-casing happens only when both values are non-null. The equalsIgnoreCase check
        // below is case-insensitive anyway and yields false for null.
        String model = Build.MODEL;
        String manuFaturer = Build.MANUFACTURER;
        if (model != null && manuFaturer != null) {
            model = model.toUpperCase();
            manuFaturer = manuFaturer.toUpperCase();
        }

        new StringBuilder("  model: ").append(model)
                .append("  manuFaturer: ").append(manuFaturer);

        setTheme(
                "PIXEL".equalsIgnoreCase(model) && "GOOGLE".equalsIgnoreCase(manuFaturer)
                        ? R.style.CMPlayerTheme2
                        : R.style.CMPlayerTheme);

        // Paired with the decrement in onDestroy, which also runs when this method finishes early.
        // Registering on extraChannel lets onEvent close this player.
        sInstanceCount++;
        MonitorManager.getInstance().addMonitor(MonitorManager.extraChannel, this);

        setContentView(R.layout.cmvideo_player_activity);
        mHomeDataMgr = HomePageDataMgr.getInstance();
        mFromType = getIntent().getIntExtra("extra_stem_from", 0);
        mTopicType = getIntent().getIntExtra("extra_topic_id", 0);
        mKeyWord = getIntent().getStringExtra("extra_key_word");
        mVideoDataType = getIntent().getStringExtra("extra_video_from");
        videoInfo = getIntent().getParcelableExtra("extra_video_info");
        // Without an explicit "extra_video_from", the key is the source type as text, e.g. type 9
        // gives "9".
        if (TextUtils.isEmpty(mVideoDataType)) {
            mVideoDataType = "" + mFromType;
        }
        // For these types the key gains the activity id, e.g. "52" becomes "52_" followed by
        // videoInfo.activity_id.
        if (mFromType == 52
                || mFromType == 53
                || mFromType == 54 || mFromType == 56) {
            mVideoDataType = mVideoDataType + "_" + videoInfo.activity_id;

        }
        if (mFromType == 6
                || mFromType == 18) {
            //这两个入口用关键词作为数据类型
            mVideoDataType = mKeyWord;
        }
        // Key 0 means nothing was handed over, so this player clears and owns its data. A nonzero
        // key takes the waiting wrapper when one exists, and never clears either way.
        int preVideoKey = getIntent().getIntExtra("extra_player_video_download", 0);
        VideoListDownloadWrapper listDownloadWrapper = VideoListDownloadWrapper.takeWrapper(preVideoKey);
        if (preVideoKey == 0) {
            shouldClearData = true;
        } else if (listDownloadWrapper != null) {
            mDownLoadWraper = listDownloadWrapper;
            shouldClearData = false;
        } else {
            shouldClearData = false;
        }

        new StringBuilder("CMVideoPlayerActivity :: onCreate()").append(" params:")
                .append(" shouldClearData = [")
                .append(shouldClearData).append("]")
                .append(" mVideoDataType = [")
                .append(mVideoDataType).append("]")
                .append(" sSelfCount = [")
                .append(sInstanceCount).append("]")
                .append(" hashCode = [").append(hashCode()).append("]");
        // Drops any stale list config for the key and notifies listeners before the entry video is
        // located.
        if (shouldClearData) {
            clearVideoData();
        }
        mStemSex = getIntent().getIntExtra("extra_stem_sex", -1);
        mSourceCountry = getIntent().getStringExtra("extra_start_country");
        String videoId = getIntent().getStringExtra("extra_replay_video_id");
        // A replay id without a video object builds a minimal entry: status 0 when
        // "extra_maybe_online" is set, otherwise 1. It is inserted into the list under the key.
        if (!TextUtils.isEmpty(videoId) && videoInfo == null) {
            boolean online = getIntent().getBooleanExtra("extra_maybe_online", false);
            videoInfo = new VideoDataInfo();
            videoInfo.status = online ? 0 : 1;
            videoInfo.videoId = videoId;
            mHomeDataMgr.insertVideoInfo(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType, videoInfo);
        } else if (videoInfo == null) {
            finish();
            return;
        }
        // The player's native libraries are loaded before any player fragment can be created.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mPager = (DirectionalViewPager) findViewById(R.id.cmvideo_player_pager);
        // 竖向翻页
        mPager.setOrientation(DirectionalViewPager.VERTICAL);
        progressView = (FloatingProgressView) findViewById(R.id.floatingProgressView);
        progressView.setOnClickListener(this);
        // Returns -1 when the entry is not in the list. In that case it is inserted, and the index
        // returned by the insert becomes the entry position.
        mEnterIndex = mHomeDataMgr.findVideoPosition(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType, videoInfo);
        if (mEnterIndex == -1) {
            mEnterIndex = mHomeDataMgr.insertVideoInfo(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType, videoInfo);
        }
        // The adapter is built around the entry index. Its current fragment gets the pager before
        // setAdapter, so that first fragment can use it right away.
        mAdapter = new CMVideoPlayerAdapter(getSupportFragmentManager(), mEnterIndex, mVideoDataType, mFromType);
        mCurrentFragment = mAdapter.getCurrentFragment();
        mCurrentFragment.viewPager = mPager;
        mPager.setAdapter(mAdapter);

        mPager.setOnPageChangeListener(this);

        // The entry play is counted here only when it sits at index 0.
        if (mEnterIndex == 0) {
            sPlayCount++;
            trackPlayEvent(sPlayCount);
        }
        mPager.setCurrentItem(mEnterIndex);
        mCurrentSelectedPage = mEnterIndex;
        // The adapter receives list changes for this key, so newly downloaded videos appear as
        // pages. It is unregistered in onDestroy.
        mDownLoadWraper.addDataChangedListener(mVideoDataType, mAdapter);

        // When the entry is already the last item, the next page is requested immediately.
        loadVideoList();

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //需要全屏时调用
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // During the enter transition scrolling and back are blocked. At its end the fragments are
        // refreshed. The listener removes itself on end or cancel, so it acts on one transition
        // only.
        mEnableTransAnim = getIntent().getBooleanExtra("EnableTransAnim", false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mEnableTransAnim) {
            ViewCompat.setTransitionName(mPager, "image");
            Transition transition = getWindow().getSharedElementEnterTransition();
            transition.setDuration(50);
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public final void onTransitionStart(Transition transition) {
                    mTransitionAnimFinished = false;
                }

                @Override
                public final void onTransitionEnd(Transition transition) {
                    mTransitionAnimFinished = true;
                    if (mAdapter != null) {
                        mAdapter.refreshFragments();
                    }
                    transition.removeListener(this);
                }

                @Override
                public final void onTransitionCancel(Transition transition) {
                    transition.removeListener(this);
                }

                @Override
                public final void onTransitionPause(Transition transition) {

                }

                @Override
                public final void onTransitionResume(Transition transition) {

                }
            });
        }

        // The progress ball appears only when cloud config enables it. The task-status request
        // then ends in ReportWatchCallback.updateTaskStatus, which sets the progress.
        if (!CloudConfigDefine.isBallShow()) {
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            ReportWatchPresenter reportWatchPresenter = new ReportWatchPresenter(new ReportWatchCallback(this));
            HttpManager.getInstance().add(new GetTaskStatusMsg(new ReportWatchTaskStatusCallback(reportWatchPresenter)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //移除保存的 Fragment 状态
        String saveFragmentTagName = getSaveFragmentTagName();
        // An empty tag name leaves the saved bundle untouched.
        if (TextUtils.isEmpty(saveFragmentTagName)) {
            return;
        }
        outState.remove(saveFragmentTagName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape maps to orientationLandscape; every other orientation counts as portrait.
        mOrientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? orientationLandscape : orientationPortrait;
    }

    /**
     * Returns the list key, not a video id.
     */
    @Override
    public final String getVideoId() {
        return mVideoDataType;
    }

    @Override
    public void onStart() {
        mPaused = false;
        super.onStart();
    }

    @Override
    public void onResume() {
        mPaused = false;
        super.onResume();
        VungleAdPresenter.getInstance().vunglePub.onResume();
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
        VungleAdPresenter.getInstance().vunglePub.onPause();
    }

    @Override
    public void onStop() {
        mPaused = true;
        super.onStop();
    }

    /**
     * The count is lowered first, so the check sees only the remaining players. If player A opens
     * B, destroying B gives 2→1 and nothing is cleared; destroying A gives 1→0 and A clears its
     * owned data.
     */
    @Override
    public void onDestroy() {
        sInstanceCount--;
        new StringBuilder("CMVideoPlayerActivity :: onDestroy()").append(" params: ")
                .append(" shouldClearData = [")
                .append(shouldClearData).append("]")
                .append(" mVideoDataType = [")
                .append(mVideoDataType).append("]")
                .append(" sSelfCount = [")
                .append(sInstanceCount).append("]")
                .append(" hashCode = [").append(hashCode()).append("]");
        if (shouldClearData && sInstanceCount == 0) {
            clearVideoData();
        }
        super.onDestroy();


        // Removes pending pulse messages so none are handled after destruction.
        cancelProgressAnimation();

        MonitorManager.getInstance().removeMonitor(MonitorManager.extraChannel, this);
        // Every fragment the adapter still maps is unregistered from the default EventBus.
        if (mAdapter != null && mAdapter.fragmentMap != null) {
            for (Map.Entry<Integer, CMVideoPlayerFragment> integerCMVideoPlayerFragmentEntry : mAdapter.fragmentMap.entrySet()) {
                EventBus.getDefault().unregister(integerCMVideoPlayerFragmentEntry.getValue());
            }
        }

        mDownLoadWraper.removeDataChangedListener(mVideoDataType, mAdapter);

        if (videoInfo != null) {
            KewlLiveLogger.log("vid =   " + videoInfo.videoId);
        }

        sCurrentActivity = null;

        // Reflectively calls the input method service's "windowDismissed" with this window's
        // token. Any failure there is ignored by invokeHiddenMethod.
        invokeHiddenMethod(getSystemService(Context.INPUT_METHOD_SERVICE), "windowDismissed",
                new CMVideoPlayerActivity.TypedObject(getWindow().getDecorView().getWindowToken(), IBinder.class));
        new CMVideoPlayerActivity.TypedObject(null, View.class);
        AdDialogPresenter.getInstance().reset();
        /**
         * 销毁Activity时调用，清除资源数据
         */
        TextLineCacheWorkaround.clear();
    }

    /**
     * Pairs an argument with its declared parameter type, so the method can be found by signature
     * even when the value is null.
     */
    static public final class TypedObject {
        final Object value;
        final Class type;

        public TypedObject(Object value, Class type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * Builds a one-element signature from the first TypedObject only, looks the method up among
     * the receiver's own declared methods, and makes it accessible before invoking. A null
     * receiver does nothing, and any Throwable is swallowed.
     */
    private static void invokeHiddenMethod(Object receiver, final String methodName, final CMVideoPlayerActivity.TypedObject... objects) {
        if (receiver == null) {
            return;
        }
        try {
            final Class[] types = new Class[1];
            final Object[] values = new Object[1];
            for (int i = 0; i <= 0; i++) {
                types[i] = objects[i].type;
                values[i] = objects[i].value;
            }

            final Method method = receiver.getClass().getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            method.invoke(receiver, values);
        } catch (Throwable t) {
        }
    }


    private FloatingProgressView progressView;
    /**
     * Set by ReportWatchCallback when the task type is not 2. It allows exactly one pulse and is
     * cleared when the pulse starts or is cancelled.
     */
    boolean progressPending;
    private ScaleAnimation pulseAnimation;

    /**
     * Ignored unless the progress view is visible. A value of 100 with a flag other than 2 tries a
     * pulse, e.g. 3 of 3 tasks gives 100.
     */
    public final void updateProgress(int flag, int current) {
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            progressView.setProgress(current);
            if (current == 100 && flag != 2) {
                startProgressAnimation();
            }
        }
    }

    /**
     * A received task ends the pulse cycle and drops any pending restart.
     */
    public void onEventMainThread(ReceiveTaskEvent event) {
        cancelProgressAnimation();
    }

    /**
     * Runs only when a pulse is pending and the handler exists. The view is scaled from 1.0 to
     * 1.15 about its centre and back.
     */
    public final void startProgressAnimation() {
        if (!this.progressPending) {
            return;
        }
        if (handler == null) {
            return;
        }
        progressView.clearAnimation();
        pulseAnimation = new ScaleAnimation(
                1.0f, 1.15f, 1.0f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        pulseAnimation.setDuration(SCALE_DURATION);
        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimation.setRepeatCount(6);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        progressView.startAnimation(pulseAnimation);

        // Cleared at once, so the restart posted 3000 ms after the cancel does nothing unless
        // ReportWatchCallback arms it again.
        progressPending = false;

        Message msg = Message.obtain();
        msg.what = MSG_PROGRESS_VIEW_INVIS;
        handler.sendMessageDelayed(msg, PROGRESS_INVIS_DELAYED);
        // Action 1 is reported for each pulse shown; action 2 is reported for a click.
        reportTaskAction(1);
    }

    
    /**
     * Also reached from onDestroy and from the 8000 message. It removes both pulse messages, so at
     * most one restart is ever pending.
     */
    public final void cancelProgressAnimation() {
        progressPending = false;
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_PROGRESS_VIEW);
            handler.removeMessages(MSG_PROGRESS_VIEW_INVIS);
        }
        if (pulseAnimation != null) {
            pulseAnimation.cancel();
            pulseAnimation = null;
        }
        if (progressView != null) {
            progressView.clearAnimation();
        }
    }

    /**
     * Created on the activity's construction thread, so messages run on the main looper. The
     * download wrapper queries also receive this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NEXT_PAGE:
                case 105: {
                    break;
                }
                case MSG_SHOW_PROGRESS_VIEW: {
                    startProgressAnimation();
                    break;
                }
                // The cancel removes any earlier 7000 message before a new one is posted 3000 ms
                // later. The message is not passed on afterward.
                case MSG_PROGRESS_VIEW_INVIS: {
                    cancelProgressAnimation();
                    if (handler != null) {
                        Message msg2 = Message.obtain();
                        msg2.what = MSG_SHOW_PROGRESS_VIEW;
                        handler.sendMessageDelayed(msg2, PROGRESS_VISIBLE_DELAYED);
                    }
                    return;
                }
                default: {
                    break;
                }
            }

        }
    };

    @Override
    public void onClick(View v) {
        // Only the floating progress view opens the daily task screen.
        if (v.getId() != R.id.floatingProgressView) {
            return;
        }
        DayTaskActivity.Companion companion = DayTaskActivity.Companion;
        DayTaskActivity.Companion.start(this, 0);
        reportTaskAction(2);
    }


    /**
     * Back goes through resetPlayer, so it is blocked during the enter transition and offered to
     * the fragment first.
     */
    @Override
    public void onBackPressed() {
        resetPlayer();
    }

    /**
     * With an added fragment, the fragment handles back first; if it consumes it, the activity
     * stays. Otherwise the video-guide flag is saved once and the activity finishes. The page
     * result is set only when there is no added fragment or the call is re-entered while pending.
     */
    @Override
    public final void resetPlayer() {
        if (!mTransitionAnimFinished) {
            return;
        }

        if (!isFragmentBackPending && mCurrentFragment != null && mCurrentFragment.isAdded()) {
            isFragmentBackPending = true;
            //如果当前fragment返回事件没有处理，返回事件 由当前activity 进行处理
            if (mCurrentFragment == null || !mCurrentFragment.handleBackPressed()) {
                if (!ConfigManager.getInstance().getBoolean("show_video_guide", false)) {
                    ConfigManager.getInstance().saveBoolean("show_video_guide", true);
                }
            } else {
                isFragmentBackPending = false;
                return;
            }
        } else {
            Intent data = new Intent();
            // Reports the last selected pager position back to the caller.
            data.putExtra("param_currentpage", this.currentIndex);
            setResult(RESULT_OK, data);
        }
        if (mCurrentFragment != null) {
            mCurrentFragment.notifyChatClosed();
        }
        isFragmentBackPending = false;
        finish();
        overridePendingTransitionOnFinish();
    }

    private boolean isFragmentBackPending = false;

    /**
     * Marks the stop as user-initiated before the activity finishes.
     */
    @Override
    public void finish() {
        if (mCurrentFragment != null && mCurrentFragment.isAdded()) {
            mCurrentFragment.stopByUser();
        }
        super.finish();
    }

    /**
     * Only counts 1, 5, 8, 10, 15 and 20 fire an event; any other count returns early. For
     * example, sPlayCount 5 sends "videoplay5".
     */
    private void trackPlayEvent(int removeShortVideoCount) {
        AppsFlyerLib instance = null;
        String name = null;
        switch (removeShortVideoCount) {
            case 1:
                instance = AppsFlyerLib.getInstance();
                name = "videoplay1";
                break;
            case 5:
                instance = AppsFlyerLib.getInstance();
                name = "videoplay5";
                break;
            case 8:
                instance = AppsFlyerLib.getInstance();
                name = "videoplay8";
                break;
            case 10:
                instance = AppsFlyerLib.getInstance();
                name = "videoplay10";
                break;
            case 15:
                instance = AppsFlyerLib.getInstance();
                name = "videoplay15";
                break;
            case 20:
                instance = AppsFlyerLib.getInstance();
                name = "videoplay20";
                break;
            default:
                return;
        }
        instance.trackEvent(this, name, null);
    }

    /**
     * Set once a horizontal swipe has acted. It is reset on ACTION_UP, so one gesture triggers at
     * most one action.
     */
    private boolean swipeHandled = false;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    private int lastIndex = 0;
    public int currentIndex = 0;

    /**
     * Moving forward or reselecting raises the shared play count, e.g. 3→4 counts while 4→3 does
     * not. The milestone check runs on every selection.
     */
    @Override
    public void onPageSelected(int position) {
        lastIndex = currentIndex;
        currentIndex = position;
        if (lastIndex <= currentIndex) {
            sPlayCount++;
        }
        trackPlayEvent(sPlayCount);
    }

    @Override
    public final CMVideoPlayerFragment getPlayerFragment() {
        return mCurrentFragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Page changes are ignored once the activity is finishing or destroyed.
        if (isFinish2() || isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // Only a settled scroll to a different page switches playback. The existing
                // comment covers the unchanged page.
                if (mCurrentSelectedPage == currentIndex) {
                    //翻页到当前的则直接返回
                    return;
                }


                // statistics
                if (videoInfo != null && !videoInfo.isShortVideo) {
                    // kid is 1 for a forward move and 2 for a backward one. It is reported only
                    // for non-short entry videos.
                    new BaseTracerImpl("shorts_gestures")
                            .put("kid", (mCurrentSelectedPage < currentIndex) ? 1 : 2)
                            .put("errorcode", 0).put("hostid", "")
                            .put("hostid", "")
                            .put("liveid2", "")
                            .put("userid2", AccountManager.getInstance().getUid())
                            .put("data", 0)
                            .report();
                }

                mPageState = 4;
                int lastPage = mCurrentSelectedPage;

                String msg = "onPageScrollStateChanged::mCurrentSelectedPage" + mCurrentSelectedPage + "   mNewPos::" + currentIndex + "   length::" + (mHomeDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    KewlLiveLogger.log(CMVideoPlayerFragment.logTag, msg);
                }

                // Updated before the fragment lookup, so both the lookup and the diagnostics use
                // the new page.
                mCurrentSelectedPage = currentIndex;


                // The old fragment stops before the new one starts, so two videos never play at
                // once.
                if (mCurrentFragment != null) {
                    mCurrentFragment.triggerStopPlayer();
                }
                mCurrentFragment = mAdapter.getFragmentByPos(mCurrentSelectedPage);
                // A missing fragment throws, with a message holding the page, count, entry index,
                // map entries and pager flags, instead of continuing.
                if (mCurrentFragment == null) {
                    NullPointerException npee = new NullPointerException(
                            "mCurrentSelectedPage = " + mCurrentSelectedPage
                                    + " count " + mAdapter.getCount()
                                    + " lastPage = " + lastPage
                                    + " mEnterIndex = " + mEnterIndex
                                    + " NowPageState=" + mAdapter.fragmentMap.get(mCurrentSelectedPage)
                                    + " LaetPageState=" + mAdapter.fragmentMap.get(lastPage)
                                    + " isScrolling = " + mPager.isScrolling
                                    + " pendingpopulate = " + mPager.pendingPopulate
                    );
                    throw npee;
                }
                if (mCurrentFragment.viewPager == null) {
                    mCurrentFragment.viewPager = mPager;
                }

                // Starts the new page with the video stored at currentIndex. loadVideoList then
                // fetches more if this is the last item.
                mCurrentFragment.triggerStartPlayer(mHomeDataMgr.getVideoInfo(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType, currentIndex));
                loadVideoList();
                // For short-video entries, the chat fragment logs 10 for a forward move and 9 for
                // a backward one.
                if (videoInfo != null && videoInfo.isShortVideo) {
                    mShortVideoPageCount++;
                    int type = 9;
                    if (lastPage < mCurrentSelectedPage) {
                        type = 10;
                    }
                    if (mCurrentFragment != null && mCurrentFragment.chatFragment != null && mCurrentFragment.chatFragment instanceof ChatFraCommon) {
                        ChatFraCommon downFragment = (ChatFraCommon) mCurrentFragment.chatFragment;
                        downFragment.trackAction(type);
                    }
                }

                // Applies a delete requested by isPlaying once the pager has moved off the video.
                // The card goes from this key, and the feed card from the key without its
                // short-video prefix. The adapter is refreshed and the flag is cleared.
                if ((state == ViewPager.SCROLL_STATE_IDLE) && (mPageFrom == 2) && mDeleteCurrentVideo) {
                    HomePageDataMgr.getInstance().removeVideoCard("" + mVideoDataType, mDeleteVideoId);
                    HomePageDataMgr.getInstance().removeFeedCard("" + HomePageDataMgr.removeShortVideoPrefix(mVideoDataType), mDeleteVideoId);
                    mAdapter.notifyDataSetChanged();
                    mCurrentSelectedPage = currentIndex;
                    mDeleteCurrentVideo = false;
                    new StringBuilder("onPageScrollStateChanged::del::").append(mDeleteVideoId);
                }
                break;

        }
    }

    private void reportTaskAction(int action) {
        new BaseTracerImpl("shorts_video_task")
                .put("action", action)
                .report();
    }

    /**
     * Removes the list config for this key and notifies listeners, including the adapter when it
     * is registered.
     */
    private void clearVideoData() {
        mHomeDataMgr.removeConfig(mVideoDataType);
        if (mDownLoadWraper != null) {
            mDownLoadWraper.notifyDataChanged(mVideoDataType);
        }
    }

    /**
     * Returns the source type, not a page count.
     */
    @Override
    public final int getPageCount() {
        return mFromType;
    }

    private String mSourceCountry;

    /**
     * Proceeds only for a default-status entry or for a short video whose type is not 3. More is
     * fetched only on the last item, e.g. with 10 videos only page 9 fetches. Types 5, 12, 13, 15,
     * 18 and 24 never fetch.
     */
    private void loadVideoList() {
        if (!videoInfo.isStatusDefault() && (!videoInfo.isShortVideo || mFromType == 3)) {
            return;
        }
        if (mCurrentSelectedPage == mHomeDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1) {
            if (mFromType == 1) {
                mDownLoadWraper.queryMainPageInBackground(handler, false, mHomeDataMgr.getPageIndex(mVideoDataType), 10, 1, mStemSex);
            } else if (mFromType == 10) {
                mDownLoadWraper.queryFollowVideos(handler, false,
                        mHomeDataMgr.getPageIndex(mVideoDataType), 10);
            } else if (mFromType == 9) {
                mDownLoadWraper.queryNewVideos(handler, false,
                        mHomeDataMgr.getPageIndex(mVideoDataType), String.valueOf(mStemSex), 10);
            } else if (mFromType == 11) {
                mDownLoadWraper.queryNearbyVideos(handler, false,
                        mHomeDataMgr.getPageIndex(mVideoDataType), mStemSex, 10, LocationUtil.getInstance().getLastLocation());
            } else if (mFromType == 13) {
                //此入口不加载更多
            } else if (mFromType == 16) {
                mDownLoadWraper.queryGlobalVideos(handler, false,
                        mHomeDataMgr.getPageIndex(mVideoDataType), mSourceCountry, String.valueOf(mStemSex));
            } else if (mFromType == 5 ||
                    mFromType == 15 ||
                    mFromType == 12) {
                //这些入口不加载更多
            } else if (mFromType == 7) {
                // Type 7 refreshes only for a handed-over list that is still on page 1.
                boolean refresh = !shouldClearData && mHomeDataMgr.getPageIndex(mVideoDataType) == 1;
                mDownLoadWraper.searchTopics(handler, refresh, mTopicType, mHomeDataMgr.getPageIndex(mVideoDataType));
            } else if (mFromType == 6) {
                //参照搜索
                mDownLoadWraper.searchVideos(handler, mHomeDataMgr.getPageIndex(mVideoDataType) == 1,
                        mKeyWord, mHomeDataMgr.getPageIndex(mVideoDataType));
            } else if (mFromType == 18) {
                //此入口不加载更多
            } else if (mFromType == 20) {
                // Refresh is decided by this key's page index, while the page number itself comes
                // from key "20".
                mDownLoadWraper.queryRecommendLives(handler,
                        mHomeDataMgr.getPageIndex(mVideoDataType) == 1, mHomeDataMgr.getPageIndex("20"), GlobalSelectionActivity.pageSize);
            } else if (mFromType == 23) {
                mDownLoadWraper.queryActivityVideos(handler, mHomeDataMgr.getPageIndex(mVideoDataType) == 1, mHomeDataMgr.getPageIndex(mVideoDataType));
            } else if (mFromType == 22) {
                mDownLoadWraper.queryHomeShortVideos(handler, false, mHomeDataMgr.getPageIndex("22"), 2);
            } else if (mFromType == 34) {
                // The short-video prefix is stripped, so the page index and query key match the
                // feed's own key.
                String key = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                mDownLoadWraper.queryTagShortVideosDefault(handler, mHomeDataMgr.getPageIndex(key), mKeyWord, key);
            } else if (mFromType == 24) {
                //此入口不加载更多
            } else if (mFromType == 27) {
                mDownLoadWraper.queryTalentVideos(handler, mHomeDataMgr.getPageIndex(String.valueOf(mFromType)) == 1, mHomeDataMgr.getPageIndex(String.valueOf(mFromType)));
            } else if (mFromType == 25) {
                mDownLoadWraper.queryBoyVideos(handler, mHomeDataMgr.getPageIndex(String.valueOf(mFromType)) == 1, mHomeDataMgr.getPageIndex(String.valueOf(mFromType)));
            } else if (mFromType == 26) {
                mDownLoadWraper.queryGirlVideos(handler, mHomeDataMgr.getPageIndex(String.valueOf(mFromType)) == 1, mHomeDataMgr.getPageIndex(String.valueOf(mFromType)));
            } else if (mFromType == 28) {
                // The page index for type 28 is kept under the user's home key, not under
                // mVideoDataType.
                int pageIndex = mHomeDataMgr.getPageIndex(HomePageDataMgr.getHomeKey(videoInfo.userId));
                mDownLoadWraper.queryUserShortVideos(handler, videoInfo.userId, pageIndex);
            } else if (mFromType == 29) {
                String key = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                int pageIndex = mHomeDataMgr.getPageIndex(key);
                // Types 29 and 30 differ only in the 5 or 3 passed to queryFeedDetail.
                mDownLoadWraper.queryFeedDetail(handler, pageIndex, videoInfo.userId, 5, key);
            } else if (mFromType == 30) {
                String key = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                int pageIndex = mHomeDataMgr.getPageIndex(key);
                mDownLoadWraper.queryFeedDetail(handler, pageIndex, videoInfo.userId, 3, key);
            } else if (mFromType == 37) {
                int page = mHomeDataMgr.getPageIndex("37");
                //key仅用mVideoDataType, 属性用mKeyword
                mDownLoadWraper.queryShortVideoActivity(handler, false, page, mKeyWord);
            } else if (mFromType == 52) {
                // The page index is read from "52_" plus the keyword, while onCreate built the
                // list key from "52_" plus the activity id.
                int page = mHomeDataMgr.getPageIndex("52_" + mKeyWord);
                mDownLoadWraper.queryShortVideoActivity(handler, false, page, mKeyWord, true);
            } else if (mFromType == 49) {
                // Types 49 and 50 fetch by the stored page title, always passing 0.
                String dataKey = mHomeDataMgr.getPageTitle("49");
                mDownLoadWraper.fetchFeedList(handler, mFromType, dataKey, 0);
            } else if (mFromType == 50) {
                String dataKey = mHomeDataMgr.getPageTitle("50");
                mDownLoadWraper.fetchFeedList(handler, mFromType, dataKey, 0);
            } else if (mFromType == 54) {
                int page = mHomeDataMgr.getPageIndex("54_" + mKeyWord);
                mDownLoadWraper.queryFeedWithTag(handler, page, mKeyWord, "54_" + mKeyWord);
            } else if (mFromType == 60) {
                String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                int page = mHomeDataMgr.getPageIndex(tag);
                mDownLoadWraper.queryFeedWithTag(handler, page, mKeyWord, tag);
            } else if (mFromType == 56) {
                int page = mHomeDataMgr.getPageIndex("56_" + mKeyWord);
                mDownLoadWraper.queryFeedWithTag(handler, page, mKeyWord, "56_" + mKeyWord);
            } else if (mFromType == 62) {
                String key = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                int page = mHomeDataMgr.getPageIndex(key);
                mDownLoadWraper.queryFeedWithTag(handler, page, mKeyWord, key);
            } else if (mFromType == 57) {
                String tag = HomePageDataMgr.stripShortVideoKeyPrefix(mVideoDataType);
                int page = mHomeDataMgr.getPageIndex(tag);
                mDownLoadWraper.queryFeedWithTag(handler, page, mKeyWord, tag);
            } else {
                // Any other type uses the default loader with the life callback, so a result can
                // be dropped once this activity is gone.
                mDownLoadWraper.queryMainPageWithLife(handler, mFromType, mHomeDataMgr.getPageIndex(mVideoDataType), mLifeCallBack);
            }
        } else if (mFromType == 28 && !mHomeDataMgr.containsCacheState(videoInfo.userId)) {
            mDownLoadWraper.queryUserShortVideos(handler, videoInfo.userId, 1);
        }
    }


    /**
     * When the pager is idle, moves one page: back from the last item, otherwise forward, and
     * returns true. A single video at page 0 returns false, as does any call while scrolling. With
     * 5 videos on page 4, the pager goes to page 3.
     */
    @Override
    public final boolean isFullScreen() {
        if (!mPager.isScrolling) {
            new StringBuilder("mCurrentPage:").append(mCurrentSelectedPage).append("   length:")
                    .append(mHomeDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1);

            if (mCurrentSelectedPage == mHomeDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1) {
                if (mCurrentSelectedPage == 0) {
                    return false;
                }
                mPager.setCurrentItem(mCurrentSelectedPage - 1);
            } else {
                mPager.setCurrentItem(mCurrentSelectedPage + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * When mPageFrom is 2 and the pager is idle, flags the current video for deletion. Before the
     * last item, it moves forward and returns false. On the last item, it returns true without
     * moving. A lone video is left unflagged.
     */
    @Override
    public final boolean isPlaying() {
        if (mPageFrom == 2 && !mPager.isScrolling) {
            new StringBuilder("mCurrentPage:").append(mCurrentSelectedPage).append("   length:")
                    .append(mHomeDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1);

            if (mCurrentSelectedPage == mHomeDataMgr.getVideoCount(HomePageDataMgr.DataType.LIVE_ROOM, mVideoDataType) - 1) {
                if (mCurrentSelectedPage != 0) {
                    mDeleteCurrentVideo = true;
                    return true;
                }
            } else {
                mPager.setCurrentItem(mCurrentSelectedPage + 1);
                mDeleteCurrentVideo = true;
            }
        }
        return false;
    }

    /**
     * In landscape this returns false and nothing is dismissed. In portrait, after dismissing the
     * fragment's input, it is true when the adapter holds at least 2 fragments at page 0 or the
     * last page, or at least 3 elsewhere.
     */
    @Override
    public final boolean isLive() {
        if (mOrientation != orientationLandscape) {
            if (mCurrentFragment != null) {
                mCurrentFragment.dismissVcallInput();
            }

            if (mCurrentSelectedPage == 0 && mAdapter.fragmentMap.size() >= 2) {
                return true;
            }
            if (mCurrentSelectedPage > 0 && mAdapter.fragmentMap.size() >= 3) {
                return true;
            }
            if (mCurrentSelectedPage == mAdapter.getCount() - 1
                    && mAdapter.fragmentMap.size() >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only player fragments keep the fragment-encoded request code. Other fragments start as the
     * activity itself, so their result reaches onActivityResult with index 0 and goes to the
     * current player.
     */
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (fragment instanceof CMVideoPlayerFragment) {
            super.startActivityFromFragment(fragment, intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Codes using the upper 16 bits are rejected, except -1. For example, 0x10001 throws while
        // 0x0005 passes.
        if (requestCode != -1 && (requestCode & 0xFFFF0000) != 0) {
            throw new IllegalArgumentException(
                    "Can only use lower 16 bits for requestCode");
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A nonzero upper half marks a fragment-encoded request and goes to super. For example,
        // 0x00020005 gives 2. The shift keeps the sign, so -1 also goes to super. Zero goes to the
        // current player.
        int requestIndex = requestCode >> 16;
        if (requestIndex != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final int onEvent(int channelID, Object obj) {
        // A notification on extraChannel closes this player unless it is already finishing. The
        // return value is always 0.
        if (channelID == MonitorManager.extraChannel) {
            new StringBuilder("monitorNotify  trigger finish ").append(hashCode());
            if (!isFinishing()) {
                finish();
            }
        }
        return 0;
    }

    @Override
    public final byte getPlayState() {
        return mPageFrom;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 7 is forwarded to the current player. Other codes are dropped without
        // calling super.
        if (requestCode == 7
                && mCurrentFragment != null) {
            mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void dealHomeKey() {
        super.dealHomeKey();
        mPaused = true;
    }

    @Override
    public void dealScreenOff() {
        super.dealScreenOff();
        mPaused = true;
    }

    @Override
    public final void setPlayUrl(String mPlayUrl) {
        // The value is kept as the id that a pending delete removes.
        this.mDeleteVideoId = mPlayUrl;
    }

    @Override
    public final String getSource() {
        return this.mSource;
    }

    /**
     * Returns the selected pager page.
     */
    @Override
    public final int getVideoType() {
        return mCurrentSelectedPage;
    }

    @Override
    public final boolean isMuted() {
        return mPaused;
    }

    @Override
    public final void setSource(String mPageFrom) {
        this.mSource = mPageFrom;
    }

    private float downX;
    private float downY;
    private long lastSwipeTime;

    /**
     * A move more than 200 px horizontally, and larger than the vertical move, triggers an action
     * at most once per gesture with a 200 ms cooldown. Rightward goes back; leftward opens the
     * uploader's page with 29. For example, down at x=100 and a move to x=350 with 50 px vertical
     * gives +250, which goes back.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        float curX = ev.getX();
        float curY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = curX;
                downY = curY;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float y = curY - downY;
                float x = curX - downX;
                if (Math.abs(x) > Math.abs(y)) {
                    if (x > 200f) {
                        //left to right
                        if (!swipeHandled && System.currentTimeMillis() - lastSwipeTime > 200) {
                            swipeHandled = true;
                            lastSwipeTime = System.currentTimeMillis();
                            onBackPressed();
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                            return true;
                        }
                        // Once a horizontal threshold is passed, later moves are consumed even
                        // after handling, so the pager never sees the rest of the swipe.
                        return true;

                    } else if (x < -200f) {
                        //right to left
                        if (!swipeHandled && System.currentTimeMillis() - lastSwipeTime > 200) {
                            swipeHandled = true;
                            lastSwipeTime = System.currentTimeMillis();
                            AnchorAct.launch((Context) this, videoInfo.userId, 29);
                            return true;
                        }
                        return true;

                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The ACTION_UP of a handled swipe is consumed too, so child views do not treat it
                // as a tap.
                if (swipeHandled) {
                    swipeHandled = false;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        ret = super.dispatchTouchEvent(ev);
        return ret;
    }
}
