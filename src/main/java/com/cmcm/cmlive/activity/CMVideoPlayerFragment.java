/*
 * Runs one page of a paged video player for live streams, replays and short videos. The static
 * launch helpers put the video info into an Intent, along with the key of a player holder prepared
 * in advance and the key of an optional cover bitmap; setupViews and initPlayerHolder read those
 * keys back when the page is built. The host activity calls triggerStartPlayer when the page
 * becomes current and triggerStopPlayer when it leaves, and the dismissed flag set by these two
 * gates many later callbacks. Starting runs in stages: the chat fragment first, then after 450 ms
 * the IM state machine, the vcall views and the player, then after 850 ms the chat start and any
 * queued UI actions. From then on, player callbacks drive the loading overlay, error retries, the
 * end page, chat replay by position and live QoS uploads. The shutdown paths stop playback
 * statistics once and send tracer reports, and the vcall callbacks place up to two co-host
 * overlays.
 */
package com.cmcm.cmlive.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.common.BaseUtils;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.DnsCache;
import com.cm.common.util.StringUtil;
import com.cm.common.util.bitmap.BitmapUtil;
import com.cm.imageloader.AsyncImageView;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.LeaveEventHelper;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.event.FinishActivityEvent;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.DirectionalViewPager;
import com.cmcm.cmlive.activity.fragment.GroupShareSelectFragment;
import com.cmcm.cmlive.activity.fragment.GroupShareSelectFragment$7;
import com.cmcm.cmlive.activity.fragment.IPlayerFragment;
import com.cmcm.cmlive.activity.fragment.PlayerViewRoot;
import com.cmcm.cmlive.activity.fragment.TopContributionFragmentNew;
import com.cmcm.cmlive.activity.fragment.WatchVideoEndFragment;
import com.cmcm.game.voice.util.LiveThroughDialogHelper;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.kewlplayer.IKewlPlayerCallback;
import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.kewlplayer.IKewlPlayerLoadingCallback;
import com.cmcm.kewlplayer.KewlPlayerVideoHolder;
import com.cmcm.kewlplayer.KewlPlayerVideoPlayStats;
import com.cmcm.kewlplayer.VideoCacheMgr;
import com.cmcm.kewlplayer.quality.VideoQualityUrl;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.pullnew.presenter.ReportWatchPresenter;
import com.cmcm.shorts.utils.BitmapUtils;
import com.cmcm.shorts.utils.Blur;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.LivePlayQosMsg;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.SearchActivity;
import com.cmcm.user.VideoFunctionActivity;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.ad.presenter.UnityAdPresenter;
import com.cmcm.user.ad.presenter.util.AdDispatcherUtil;
import com.cmcm.user.ad.presenter.util.AdUtil;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.config.GradeManager;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.discovery.DiscoveryDetailsActivity;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.shop.ProductImageFragment;
import com.cmcm.user.view.MyRippleView;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.user.view.ShortLoadingView;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.GlobalParamsUtil;
import com.cmcm.util.LocationUtil;
import com.cmcm.util.MonitorManager;
import com.cmcm.util.NearbyJoinManager;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.UIInitPendingAction;
import com.cmcm.util.VideoUtil;
import com.cmcm.vcall.VCall;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.ksyrecordsdk.SpecialGiftSurfaceView;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.ChestManager;
import com.torrovex.cmvideo.chat.activity.BonusUserListFragment;
import com.torrovex.cmvideo.chat.activity.ChatFraCM;
import com.torrovex.cmvideo.chat.activity.ChatFraCommon;
import com.torrovex.cmvideo.chat.activity.ChatFraShortVideo;
import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;
import com.torrovex.cmvideo.chat.activity.IMStateMachine;
import com.torrovex.cmvideo.chat.activity.IMStateMachine$5;
import com.torrovex.cmvideo.chat.activity.IMStateMachine$6;
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate;
import com.torrovex.cmvideo.chat.request.ChatRequestManager;
import com.torrovex.cmvideo.chat.request.IconListCallback;
import com.torrovex.cmvideo.chat.request.param.LiveStatusMessage;
import com.torrovex.cmvideo.chat.request.param.RequestIconList;
import com.torrovex.cmvideo.chat.request.result.ChatHistoryListResult;
import com.torrovex.cmvideo.chat.request.result.ChatHistorySegmentResult;
import com.torrovex.cmvideo.chat.stats.IMStats;
import com.torrovex.cmvideo.chat.translate.TranslateManager;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentManager;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentRecordData;
import com.torrovex.cmvideo.chat.util.ChatRecordManager;
import com.torrovex.cmvideo.chat.util.ChatRoomClient;
import com.torrovex.cmvideo.chat.util.DelayManager;
import com.torrovex.cmvideo.chat.util.WatchSource;
import com.torrovex.cmvideo.chat.vcall.IVCallDelegate;
import com.torrovex.cmvideo.chat.vcall.VCallAudienceView;
import com.torrovex.cmvideo.chat.vcall.VcallDimensUtils;
import com.torrovex.money.util.FestivalInfoManager;
import com.torrovex.money.util.KCoinInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.unity3d.ads.UnityAds;

import de.greenrobot.event.EventBus;

import io.rong.imlib.RongIMClient;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.services.MediaPlayerService;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video player page: live, replay and short video playback with chat and vcall views.
 */
public class CMVideoPlayerFragment
        extends BaseFra
        implements IKewlPlayerCallback, IKewlPlayerLoadingCallback,
        ReportWatchPresenter.IReportWatchView,
        VideoUtil.CommandDelegate, ChatFraCM.ChatFraCMCallBack, IMStateMachine.IConnectInterface, IVCallDelegate {
    public static String logTag = "CMVideoPlayerFragment";
    /**
     * One configuration shared by every launch helper and by initPlayerHolder, so a holder
     * prepared before the activity opens and a holder built later by this page are created with
     * the same settings.
     */
    private static IKewlPlayerConfiguration playerConfig = new KewlPlayerConfiguration();
    /**
     * showVideoEnd copies endedLive and endErrorCode from its VideoEndInfo before any lifecycle
     * check. They therefore hold the last end reason even when the end page itself is deferred or
     * not shown.
     */
    public boolean endedLive;
    /**
     * Elapsed-realtime stamp taken in initImStateMachine just before the chat room connect;
     * onJoinChatroom passes it to IMStats so join time can be measured from it.
     */
    private long joinStartRealtime;
    public int endErrorCode;
    private ImageView playerFrame;
    private String myUid;
    private String myHeadImgUrl;
    private String myNickName;
    private AccountInfo myAccount;
    private View loadingView;
    private WatchVideoEndFragment watchEndFragment;
    private ProductImageFragment productImageFragment;
    private GroupShareSelectFragment groupShareFragment;
    /**
     * Set the first time the loading overlay is hidden during a visit, in
     * applyLoadingStateWithFlags. The watch length in the 70001 and 90002 reports is now minus
     * this value.
     */
    private long playStartTime;
    /**
     * False until loading is first hidden; triggerStartPlayer resets it so that each visit stamps
     * its own playStartTime and opens its own pause span.
     */
    private boolean firstLoad;
    private long startTime; // Time when load start
    /**
     * Stamped when startPlayerIfNeeded starts playback. reportGrade adds now minus this stamp to
     * the live watch time, and it skips the report while the stamp is still zero.
     */
    private long playerStartTime;
    private TextView playerInfoView;
    /**
     * Created anew for each live start in startPlayback. onPlayerPlayingTick fills its two samples
     * and uploads it; for non-live videos it stays null, so the QoS block is skipped.
     */
    private LivePlayQosMsg qosMsg;
    ImageView cameraOpenIcon;
    ImageView cameraDownButton;
    ImageView cameraSwitchButton;
    ViewGroup cameraLayout;
    RotateAnimation loadingRotateAnim;
    View animLayout;
    MyRippleView rippleView;
    RoundImageView headIcon;
    ViewGroup audienceView;
    ImageView audienceLevelIcon;
    TextView audienceNick;
    ViewGroup audienceView2;
    ImageView audienceLevelIcon2;
    TextView audienceNick2;
    private boolean hasBeam;
    private ShortLoadingView shortLoadingView;
    /**
     * Download estimate for the current short video, delivered over EventBus and kept only when
     * its url equals videosrc. releaseResources appends it to the second stop-count report.
     */
    private VideoCacheMgr.EstimateResult estimateResult;
    /**
     * Set by pauseOnStop when the page should pick up again on return. onResume restarts the
     * player and clears it, and onPlayerEnd does not loop a short video while it is set.
     */
    private boolean pausedForResume;
    private UnityAdPresenter.UnityAdInterface unityAdInterface;
    /**
     * A new one is made for each delayedStartPlayer call. executePendingActions marks it done at
     * the 850 ms stage and runs the actions queued on it up to then.
     */
    private UIInitPendingAction pendingAction;
    MyAlertDialog exitDialog;
    private long loadDuration;
    private long createTime;
    private boolean phoneListening;
    /**
     * Buffering count and total buffering time captured at the first onPlayerEnd of a visit. For
     * short videos, releaseResources reports these values instead of the live statistics, so
     * buffering after a loop restart is not counted.
     */
    private long cachedBlockCount;
    private long cachedStopTime;
    /**
     * Makes stopPlaybackStats do its work once per playback. startPlayback and triggerStartPlayer
     * clear it.
     */
    private boolean statsStopped;
    private ViewGroup playerView;
    private ViewGroup landPlayerView;
    ViewGroup vcallContainer;
    ViewGroup vcallSmallMask;
    AsyncImageView vcallSmallMaskImg;
    View vcallSmallMaskCover;
    ImageView vcallSmallMaskProgress;
    ImageView vcallSmallMaskClose;
    MyAlertDialog hangupDialog;
    private Bitmap blurBitmap;
    /**
     * Set in onPlayerPrepared and not cleared anywhere in this class. releaseResources reports a
     * short video that was never prepared as a load failure with reason quit.
     */
    private boolean playerPrepared;
    /**
     * Milliseconds from delayedStartPlayer to onPlayerPrepared. While it is zero, releaseResources
     * measures from startTime to now instead.
     */
    private long prepareDelayMs;
    /**
     * Page index given by the activity. setBlurredCover compares it with the activity's entry
     * index to choose which page shows its cover during a shared element transition.
     */
    private int displayIndex;
    private boolean isShortActivity;
    /**
     * Limits the action 2 AB report to the first onStarted of a visit; triggerStopPlayer clears
     * it.
     */
    private boolean playReported;
    /**
     * First co-host overlay. A second, different uid goes into secondBeamInfo; showBeam fills
     * both, and onEndUser moves the second into this slot when the first leaves.
     */
    BeamInfo beamInfo;
    private BeamInfo secondBeamInfo;
    private ReportWatchPresenter reportWatchPresenter;
    /** Last video frame */
    Bitmap lastFrameBitmap;
    public ChatFraCM chatFragment;
    public IMStateMachine imStateMachine;
    /**
     * Set to null by triggerStartPlayer and triggerStopPlayer and rebuilt by setupViews through
     * initPlayerHolder, which is why so many callbacks check it for null.
     */
    public KewlPlayerVideoHolder playerHolder;
    public VideoDataInfo videoInfo;
    AccountInfo anchorAccount;
    public FrameLayout topContainer;
    public TopContributionFragmentNew topContributionFragment;
    BonusUserListFragment bonusUserFragment;
    public AnchorDialogCacheManager anchorDialogCache;
    long firstPlayTime;
    public int currentPage;
    public SpecialGiftSurfaceView giftSurfaceView;
    boolean landscapeVideo;
    boolean playerStarted;
    /** The scroll view pager */
    public DirectionalViewPager viewPager = null;
    ViewGroup playerViewRoot = null;
    ImageView coverImageView = null;
    /**
     * Entry source read from extra_stem_from in setupViews. Ads need exactly 2, and resolveSource
     * and resolveSourceAlt map it for the live reports.
     */
    private int stemFrom = 0;
    private boolean loadingShownFlag = false;
    /**
     * While true, pauseOnStop keeps a resumable frame even for a playing holder, and on a live
     * page back press asks for confirmation first. showVideoEnd clears it.
     */
    boolean inVcall = false;
    /**
     * Set when setConnectStatus ends a live stream; releaseResources then dispatches null on
     * MonitorManager's default channel.
     */
    private boolean needsMonitorRelease = false;
    /**
     * Counts the -110 restarts in onPlayerError, up to 3. onPlayerPrepared sets it back to zero
     * once a restart works.
     */
    private int retryCount = 0;
    /**
     * qosPending forces a QoS sample on every tick until the message has a start time. lastQosSend
     * holds the elapsed realtime of the last upload, and a new sample is also taken once more than
     * 60000 ms have passed since it.
     */
    private boolean qosPending = true;
    private long lastQosSend = 0L;
    /**
     * Keeps setupViews from calling delayedStartPlayer more than once per visit;
     * triggerStartPlayer clears it.
     */
    private boolean pendingStart = false;
    private boolean chatReady = false;
    /**
     * Hosts pollRunnable only; releaseResources removes that runnable from it.
     */
    private Handler delayHandler = new Handler();
    /**
     * Mirrors whether loading is shown. setScrollEnabled refuses to enable paging while it is
     * true.
     */
    public boolean loadingShown = false;
    private long loadingStartTime = 0L;
    /**
     * True while this page is not the current one. It is true by default, set by triggerStopPlayer
     * and cleared by markShown and triggerStartPlayer; many callbacks return early while it is
     * set.
     */
    boolean dismissed = true;
    private boolean ignoreSavedState = false;
    private boolean endedReported = false;
    /**
     * Started one millisecond after a live start in startPlayback. It only reposts itself every
     * second while the activity is running, the page is shown and no end page is up;
     * releaseResources removes it.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!act.isFinishing() && !dismissed && !isWatchEndShown()) {
                delayHandler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Last replay position passed to chat replay. A tick equal to this one is skipped, so a
     * stalled position does not dispatch the same messages again.
     */
    private long lastTick = 0L;
    /**
     * Posted by onPlayerError for error -110. It restarts from the current quality url unless the
     * activity is finishing or the page was dismissed; pauseOnStop, releaseResources and
     * stopPlaybackStats remove it.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!act.isFinish2() && !act.isFinishing() && !dismissed) {
                startPlayback(videoInfo.getQualityUrl(), true);
            }
        }
    };
    /**
     * anchorReady is set by uiHandler message 1. savedState is true between onSaveInstanceState
     * and the next onStart or onResume; while it is set, showVideoEnd stores its arguments in
     * pendingEndInfo instead of committing a fragment.
     */
    private boolean anchorReady = false;
    private boolean savedState = false;
    /**
     * Frames collected by captureFrames; capture stops once it holds 14.
     */
    private ArrayList<Bitmap> captureBitmaps = new ArrayList<>();
    private volatile boolean resumeFlag = false;
    private int topRank = 0;
    /**
     * needsAd records that an ad was requested at start, and onPlayerPrepared pauses the video
     * until the ad callback sets adFinished. Once playerReady is set, later startPlayback calls
     * skip the ad.
     */
    private boolean needsAd = false;
    private boolean adFinished = false;
    private boolean playerReady = false;
    public boolean adShowing = false;
    /**
     * Set at the first rendered frame of a short video. reportShortLeave sends the dwell event
     * only while it is set and then clears it.
     */
    private boolean shortsStartReported = false;
    /**
     * Measures short video dwell time: it starts at the first frame, pauses and resumes from the
     * play listener, skips hidden spans around buffering, and stops in reportShortLeave.
     */
    private LeaveEventHelper leaveEventHelper = new LeaveEventHelper();
    /**
     * "0" until the anchor lookup answers, then "1" when the anchor friend state is 1 and "2"
     * otherwise. The live reports use it when no chat fragment exists to give the follow state.
     */
    private String fansState = "0";
    /**
     * pauseTime is the start of the open span (0 when there is none) and bufferTime the sum of
     * closed spans. pauseOnStop, releaseResources and showVideoEnd add now minus pauseTime; for
     * example, pauseTime 10000 and a stop at 13000 add 3000 ms. The sum is reported as length2.
     */
    private long pauseTime = 0L;
    private long bufferTime = 0L;
    private ViewGroup rootView = null;
    private PlayerViewRoot playerRootView = null;
    /**
     * Number of 50 ms retries setScrollEnabled has used; at 200 it is reset and that attempt gives
     * up.
     */
    private int scrollRetries = 0;
    private boolean leaveReported = false;
    /**
     * Set only by onUpgrade(true). It is sent as the replay flag of the leave-watch report.
     */
    private boolean upgraded = false;
    /**
     * Latest coin info. It is copied into the end page whether the page exists already or is
     * created later.
     */
    private KCoinInfo kCoinInfo = null;
    /**
     * End reason kept in a Bundle while state was saved; onStart replays it through showVideoEnd
     * and then drops it.
     */
    private Bundle pendingEndInfo = null;
    /**
     * True once the user leaves. pauseOnStop then stops statistics instead of keeping a resumable
     * frame, and stopPlaybackStats records a user stop rather than a normal stop.
     */
    boolean userStopped = false;
    private PopupWindow popupWindow = null;
    /**
     * Messages 1 (anchor loaded) and 102 (chat ready) each set their own flag. Only when both are
     * set and the page is shown does control fall through to onAnchorAndChatReady. 103 closes the
     * popup, 201 carries position and duration in seconds, and any other code, such as 301 from
     * the tick, is ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            if (message.what == 1) {
                anchorReady = true;
                if (dismissed) {
                    return;
                }
                if (!chatReady) {
                    return;
                }
            } else if (message.what == 102) {
                chatReady = true;
                if (dismissed) {
                    return;
                }
                if (!anchorReady) {
                    return;
                }
            } else {
                if (message.what == 103) {
                    dismissPopup();
                    return;
                }
                if (message.what == 201) {
                    // On a replay with a common chat fragment, the seconds go to that fragment's
                    // progress display. Otherwise, for non-live video, each tick pauses a playing
                    // holder while the activity asks for pausing.
                    if (chatFragment != null && !videoInfo.isStatusLive() && chatFragment instanceof ChatFraCommon) {
                        ((ChatFraCommon) chatFragment).onPlaybackProgress(message.arg1, message.arg2);
                        return;
                    }
                    if (isActivityAlive() && shouldPausePlayer() && !videoInfo.isStatusLive()) {
                        if (playerHolder != null && playerHolder.isPlaying()) {
                            playerHolder.pause();
                        }
                    }
                }
                return;
            }
            onAnchorAndChatReady();
        }
    };
    /**
     * Opens the bonus user list in its container. The chat is hidden and paging disabled until
     * handleBackPressed removes the list again.
     */
    ChestManager.OnMoreActionListener moreActionListener = new ChestManager.OnMoreActionListener() {
        @Override
        public final void onMoreAction(String uid) {
            bonusUserFragment = BonusUserListFragment.newInstance(uid);
            getChildFragmentManager().beginTransaction().replace(com.cmcm.shorts.R.id.layout_bonus_user, bonusUserFragment).commit();
            setChatPaused(false);
            setScrollEnabled(false);
        }
    };
    boolean hangupPending = false;
    private boolean chatEnabled = true;
    /**
     * Polls the status of the current live stream. It first removes any queued copy of itself so
     * that only one poll chain runs, then stops on a non-live video, a finishing activity or a
     * dismissed page.
     */
    private Runnable liveStatusPollRunnable = new Runnable() {
        @Override
        public final void run() {
            MainThreadHandler.removeCallbacks(liveStatusPollRunnable);
            if (videoInfo == null || !videoInfo.isStatusLive()) {
                return;
            }
            if (act.isFinishing() || act.isFinish2()) {
                return;
            }
            if (dismissed) {
                return;
            }
            LiveStatusMessage msg = new LiveStatusMessage(videoInfo.videoId,
                    new AsyncActionCallback() {
                        @Override
                        public final void onResult(int result, Object data) {
                            // Status 2 shows a replay-style end (live false, error 2, stopStatus
                            // 1). Status 1 goes through setConnectStatus(0), which shows a live
                            // end with stopStatus 1; any other answer only waits for the next
                            // poll.
                            if (result == 1 && data != null && (data instanceof Integer)) {
                                int status = (Integer) data;
                                Runnable callback;
                                if (status == 2) {
                                    callback = new Runnable() {
                                        @Override
                                        public final void run() {
                                            showVideoEnd(new VideoEndInfo(false, 2, 1));
                                        }
                                    };
                                    MainThreadHandler.post(callback);
                                } else if (status == 1) {
                                    callback = new Runnable() {
                                        @Override
                                        public final void run() {
                                            setConnectStatus(0);
                                        }
                                    };
                                    MainThreadHandler.post(callback);
                                }
                            }
                            // Rescheduled after every answer, a failed one included, so polling
                            // continues every 30 s until buffering end, showVideoEnd or
                            // releaseResources removes it, or the checks above stop it.
                            MainThreadHandler.postDelayed(liveStatusPollRunnable, 30000L);
                        }
                    });
            HttpManager.getInstance().add(msg);
        }
    };
    View.OnClickListener hangupClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            showHangupDialog();
        }
    };
    private boolean cameraMenuShown = false;
    /**
     * Camera controls of the small vcall mask, each click first passing through dismissVcallInput.
     * The mask toggles the camera menu. Camera down hides the menu, shows the open icon, copies
     * the waiting-layout background and makes the mask unclickable. Camera open reverses this, and
     * switch only hides the menu and the icon.
     */
    View.OnClickListener vcallClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (!dismissVcallInput()) {
                return;
            }
            switch (view.getId()) {
                case com.cmcm.shorts.R.id.vcall_small_mask:
                    cameraMenuShown = !cameraMenuShown;
                    if (cameraLayout != null) {
                        cameraLayout.setVisibility(cameraMenuShown ? View.VISIBLE : View.GONE);
                    }
                    return;
                case com.cmcm.shorts.R.id.vcall_small_mask_camera_down:
                    cameraMenuShown = false;
                    cameraLayout.setVisibility(View.GONE);
                    cameraOpenIcon.setVisibility(View.VISIBLE);
                    applyVcallMaskBackground();
                    vcallSmallMask.setClickable(false);
                    return;
                case com.cmcm.shorts.R.id.vcall_small_mask_camera_open:
                    cameraOpenIcon.setVisibility(View.GONE);
                    clearVcallMaskBackground();
                    vcallSmallMask.setClickable(true);
                    return;
                case com.cmcm.shorts.R.id.vcall_small_mask_camera_switch:
                    cameraMenuShown = false;
                    cameraLayout.setVisibility(View.GONE);
                    cameraOpenIcon.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Receives the cover preloaded for a page that is not shown. A usable bitmap is cut to a
     * quarter of each side, so 1080x1920 becomes 270x480, before setCoverBitmap blurs it.
     */
    Commons.preloadImageCallback preloadCallback = new Commons.preloadImageCallback() {
        @Override
        public final void onLoaded(String url, View view, Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                Bitmap scaled = BitmapUtils.scale(bitmap, 0.25F, 0.25F);
                setCoverBitmap(scaled);
            }
        }

        @Override
        public final void onFailed(String url, View view, FailReason reason) {
        }
    };
    /**
     * Posted by reportLiveEnter 600000 ms after a live stream is entered and removed in
     * releaseResources.
     */
    private Runnable facebookRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing: no Facebook SDK is linked to take the watch event.
        }
    };
    /**
     * Set by showVideoEnd and cleared only by triggerStopPlayer. While it is true, both loading
     * views stay hidden and the 850 ms start stage is skipped.
     */
    public boolean isEnded = false;
    // the star total the chat fragment reports after gifts; the end page shows it
    public int coinCount = 0;
    /**
     * Released and set to null by releaseTelephony, which also stops the system listening.
     */
    PhoneStateListener phoneListener = null;

    @Override
    public final void showToast2(@NotNull String msg) {
        // Shows the toast only when the host is a BaseActivity that is neither destroyed nor
        // finishing; in any other case the message is dropped.
        if (getActivity() != null && !getActivity().isDestroyed()
                && !getActivity().isFinishing()
                && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showToast(msg);
        }
    }

    @Override
    public final void updateTaskStatus(@NotNull int service, @NotNull String s1, @NotNull String s2) {
        // Turns the two strings into a whole percentage for the player activity: "3" of "8" gives
        // 300 / 8 = 37. Empty strings, a negative target, a zero total, text that is not a number,
        // or another host activity change nothing.
        if (!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2)) {
            try {
                int target = Integer.parseInt(s1);
                int total = Integer.parseInt(s2);
                if (target >= 0 && total > 0 && getActivity() instanceof CMVideoPlayerActivity) {
                    int progress = target * 100 / total;
                    ((CMVideoPlayerActivity) getActivity()).updateProgress(service, progress);
                    return;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void setDisplayIndex(int position) {
        this.displayIndex = position;
    }

    /**
     * Fills the given intent and returns that same object, or null when videoInfo is null. When a
     * source url exists, a holder is prepared with the quality url and registered, and its key
     * goes into an extra named after the videoId; initPlayerHolder reads that key to take the same
     * holder back. A bitmap is parked in GlobalParamsUtil, and only its key travels in the intent.
     */
    public static Intent buildPlayerIntent(Context context, Intent intent, VideoDataInfo videoInfo, Bitmap bitmap, int sex) {
        KewlPlayerVideoHolder holder = null;
        if (videoInfo == null) {
            return null;
        }

        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videosrc)) {
            holder = new KewlPlayerVideoHolder(context, CMVideoPlayerFragment.playerConfig, videoInfo.isShortVideo);
            holder.setVideoUrl(videoInfo.getQualityUrl(), false);
        }

        // Dispatches the video id on MonitorManager's extra channel before the player opens;
        // releaseResources may later dispatch null on the default channel.
        MonitorManager.getInstance().dispatch(MonitorManager.extraChannel, videoInfo.videoId);

        intent.putExtra("extra_maybe_online", false);
        intent.putExtra("extra_video_info", videoInfo);
        intent.putExtra("extra_stem_from", sex);
        if (holder != null) {
            String key = holder.registerInstance();
            intent.putExtra("extra_player_video_holder_" + videoInfo.videoId, key);
        }
        if (bitmap != null) {
            String key = GlobalParamsUtil.getInstance().addParam(bitmap);
            intent.putExtra("extra_video_capture", key);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public static void startPlayer(Context context, VideoDataInfo videoInfo, Bitmap bitmap, int sex) {
        launchDefault(context, videoInfo, null, bitmap, sex);
    }

    /**
     * Puts in the same extras as buildPlayerIntent, plus an optional download request id and
     * extra_stem_sex. The holder gets setVideoPath instead of setVideoUrl with false, and the
     * activity starts at once.
     */
    public static void launchPlayer(Context context, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, int sex, int status) {
        if (videoInfo == null) {
            return;
        }

        KewlPlayerVideoHolder holder = null;
        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videosrc)) {
            holder = new KewlPlayerVideoHolder(context, CMVideoPlayerFragment.playerConfig, videoInfo.isShortVideo);
            holder.setVideoPath(videoInfo.getQualityUrl());
        }

        MonitorManager.getInstance().dispatch(MonitorManager.extraChannel, videoInfo.videoId);

        Intent intent = new Intent(context, CMVideoPlayerActivity.class);
        intent.putExtra("extra_maybe_online", false);
        intent.putExtra("extra_video_info", videoInfo);
        intent.putExtra("extra_stem_from", sex);
        if (holder != null) {
            String key = holder.registerInstance();
            intent.putExtra("extra_player_video_holder_" + videoInfo.videoId, key);
        }
        if (wrapper != null) {
            intent.putExtra("extra_player_video_download", wrapper.newRequestId());
        }
        if (bitmap != null) {
            String key = GlobalParamsUtil.getInstance().addParam(bitmap);
            intent.putExtra("extra_video_capture", key);
        }
        intent.putExtra("extra_stem_sex", status);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Uses 7 as the entry source and adds the topic id. Nothing starts when videoInfo is null,
     * because buildPlayerIntent then returns null.
     */
    public static void launchTopicPlayer(Context context, VideoDataInfo videoInfo, Bitmap bitmap, int topicId) {
        Intent intent = CMVideoPlayerFragment.buildPlayerIntent(context, new Intent(), videoInfo, bitmap, 7);
        if (intent != null) {
            intent.setClass(context, CMVideoPlayerActivity.class);
            intent.putExtra("extra_topic_id", topicId);
            context.startActivity(intent);
        }
    }

    /**
     * The bitmap is not passed to buildPlayerIntent; it is parked here after the keyword and the
     * download id have been added.
     */
    public static void launchWithKeyword(Context context, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, int sex, String key) {
        Intent intent = buildPlayerIntent(context, new Intent(), videoInfo, null, sex);
        if (intent != null) {
            intent.setClass(context, CMVideoPlayerActivity.class);
            intent.putExtra("extra_key_word", key);
            if (wrapper != null) {
                intent.putExtra("extra_player_video_download", wrapper.newRequestId());
            }
            if (bitmap != null) {
                String key1 = GlobalParamsUtil.getInstance().addParam(bitmap);
                intent.putExtra("extra_video_capture", key1);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Delegates with -1 as extra_stem_sex.
     */
    public static void launchDefault(Context context, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, int sex) {
        launchPlayer(context, videoInfo, wrapper, bitmap, sex, -1);
    }

    /**
     * Carries only the replay video id, with no VideoDataInfo and no prepared holder, and marks
     * extra_video_from as empty. A null intent comes back unchanged.
     */
    public static Intent attachReplayExtras(Intent intent, String videoId, int sex, boolean f) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_maybe_online", f);
            intent.putExtra("extra_replay_video_id", videoId);
            intent.putExtra("extra_stem_from", sex);
            intent.putExtra("extra_video_from", "");
            MonitorManager.getInstance().dispatch(MonitorManager.extraChannel, videoId);
        }
        return intent;
    }

    public static void startShortVideo(Context context, Intent intent, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, int sex, String key) {
        startShortVideoFrom(context, intent, videoInfo, wrapper, bitmap, sex, key, "");
    }

    public static void startShortVideoFrom(Context context, Intent intent, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, int sex, String key, String key2) {
        startShortVideoWithView(context, intent, videoInfo, wrapper, bitmap, sex, key, key2, null);
    }

    /**
     * Marks the info as a short video with status 1 before building. Because buildPlayerIntent
     * returns the intent it was given, intent and intent1 are the same object and extras put on
     * either end up in one intent. A short video host with a shared view on Lollipop or later
     * starts with a scene transition on the element named "image"; the other hosts listed start
     * for a result with their own request codes.
     */
    public static void startShortVideoWithView(Context context, Intent intent, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, int sex, String key, String key2, View view) {
        if (context == null || videoInfo == null) {
            return;
        }
        if (intent == null) {
            return;
        }

        videoInfo.isShortVideo = true;
        videoInfo.status = 1;
        Intent intent1 = buildPlayerIntent(context, intent, videoInfo, null, sex);
        if (intent1 != null) {

            intent1.setClass(context, CMVideoPlayerActivity.class);
            if (wrapper != null) {
                intent.putExtra("extra_player_video_download", wrapper.newRequestId());
            }
            intent.putExtra("extra_video_from", key);
            intent1.putExtra("extra_key_word", key2);
            if (wrapper != null) {
                intent1.putExtra("extra_player_video_download", wrapper.newRequestId());
            }
            if (bitmap != null) {
                String key1 = GlobalParamsUtil.getInstance().addParam(bitmap);
                intent1.putExtra("extra_video_capture", key1);
            }

            if (context instanceof VideoShortActivity) {
                if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent1.putExtra("EnableTransAnim", true);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, view, "image");
                    ((VideoShortActivity) context).startActivityForResult(intent1, 700, options.toBundle());
                } else {
                    ((VideoShortActivity) context).startActivityForResult(intent1, 700);
                }
            } else if (context instanceof MyMomentActivity) {
                ((MyMomentActivity) context).startActivityForResult(intent1, 101);
            } else if (context instanceof AnchorAct) {
                ((AnchorAct) context).startActivityForResult(intent1, 102);
            } else if (context instanceof SearchActivity || context instanceof DiscoveryDetailsActivity || context instanceof VideoFunctionActivity) {
                context.startActivity(intent1);
            } else {
                context.startActivity(intent1);
            }
        }
    }

    /**
     * Mutates videoInfo the same way as startShortVideoWithView and fills the given intent in
     * place, with extra_dynamic_comment_like reset to 0; a null context returns null.
     */
    public static Intent buildShortIntent(Context context, Intent intent, VideoDataInfo videoInfo, int status, String key) {
        if (context == null) {
            return null;
        }

        videoInfo.isShortVideo = true;
        videoInfo.status = 1;
        buildPlayerIntent(context, intent, videoInfo, null, status);

        intent.putExtra("extra_video_from", key);
        intent.putExtra("extra_dynamic_comment_like", 0);

        return intent;
    }

    public final void setVideoInfo(VideoDataInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public final void markShown() {
        // Only clears dismissed; unlike triggerStartPlayer, it resets none of the per-visit state.
        this.dismissed = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // First creation stamp. triggerStartPlayer stamps it again for each visit, and
        // loadDuration and the fallback leave length measure from it.
        createTime = System.currentTimeMillis();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and EventBus registered only on the first call; later calls
        // return the same root, so the fragment keeps its views across view recreation.
        super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null && getActivity() instanceof VideoShortActivity) {
            isShortActivity = true;
        }

        if (rootView == null) {
            EventBus.getDefault().register(this);

            rootView = (ViewGroup) inflater.inflate(com.cmcm.shorts.R.layout.activity_player, container, false);

            coverImageView = (ImageView) rootView.findViewById(com.cmcm.shorts.R.id.img_watch_loading_preview);
            playerRootView = (PlayerViewRoot) rootView.findViewById(com.cmcm.shorts.R.id.play_view_root_container);
            loadingView = rootView.findViewById(com.cmcm.shorts.R.id.id_layout_watch_loading);

            setupViews();
        }

        return rootView;
    }

    /** Shows or hides the short video loading animation */
    private void setShortLoading(boolean show) {
        // Does nothing on a dismissed page. Showing looks the view up lazily and starts its
        // animator only once, guarded by the view's loading flag; hiding stops it and drops the
        // reference, so the next show finds the view again.
        if (dismissed) {
            return;
        }

        if (show) {
            if (shortLoadingView == null) {
                shortLoadingView = (ShortLoadingView) rootView.findViewById(com.cmcm.shorts.R.id.loading_short);
            }

            shortLoadingView.setVisibility(View.VISIBLE);
            ShortLoadingView loadingView = shortLoadingView;
            if (!loadingView.loading) {
                loadingView.animatorSet.start();
                loadingView.loading = true;
            }
        } else {
            if (shortLoadingView != null) {
                shortLoadingView.setVisibility(View.GONE);
                shortLoadingView.stopLoading();
                shortLoadingView = null;
            }
        }
    }

    public final void triggerStartPlayer(VideoDataInfo videoInfo) {
        // Called when this page becomes current. Player activities log an impression and AB action
        // 1 with the position counted from 1. The method then clears the per-visit flags and
        // references and rebuilds through setupViews, which now takes its shown branch because
        // dismissed is false.
        KewlLiveLogger.log(logTag, new StringBuilder("triggerStartPlayer").append(videoInfo != null ? videoInfo.videoId : "").toString());
        this.videoInfo = videoInfo;

        if (getActivity() instanceof IPlayerFragment && this.videoInfo != null) {
            SpecificTracerReport.getInstance().addImpressionEvent(this.videoInfo.rid, this.videoInfo.vid,
                    this.videoInfo.subtitle, this.videoInfo.detailText);
            reportAbTest(1, this.videoInfo.vid, this.videoInfo.videoId, this.videoInfo.pos + 1);
        }

        this.dismissed = false;
        this.anchorReady = false;
        this.loadingShown = false;
        this.loadingStartTime = 0L;
        this.lastTick = 0L;
        this.statsStopped = false;
        this.pendingStart = false;
        this.userStopped = false;
        this.chatFragment = null;
        this.watchEndFragment = null;
        this.playerHolder = null;
        this.pauseTime = 0L;
        this.bufferTime = 0L;
        this.leaveReported = false;
        this.endedReported = false;

        if (playerFrame != null) {
            playerFrame.setVisibility(View.GONE);
        }

        // With firstLoad false, the next loading hide stamps a fresh playStartTime. Paging stays
        // locked until loading ends.
        this.firstLoad = false;
        setScrollEnabled(false);
        chatEnabled = true;
        this.setupViews();

        this.createTime = System.currentTimeMillis();
    }

    public final void triggerStopPlayer() {
        // Called when the page leaves. dismissed and userStopped are set first, so pauseOnStop
        // stops statistics instead of keeping a resume frame. releaseResources then sends the
        // leave reports, and setupViews takes its dismissed branch, preloading the cover and short
        // video for a later return.
        KewlLiveLogger.log(logTag, "triggerStopPlayer");
        dismissed = true;

        userStopped = true;
        pauseOnStop();
        releaseResources();
        showPlayInfo(false);
        setupViews();

        notifyChatClosed();
        chatFragment = null;
        watchEndFragment = null;
        playerHolder = null;
        isEnded = false;
        playerStarted = false;
        playReported = false;
    }

    public final void notifyChatClosed() {
        // Only a common chat fragment reports its trace with the subtitle. This has to run before
        // triggerStopPlayer sets chatFragment to null.
        if (chatFragment != null && chatFragment instanceof ChatFraCommon
                && videoInfo != null) {
            ((ChatFraCommon) chatFragment).reportSpecificTrace(videoInfo.subtitle);
        }
    }

    private void showPlayInfo(boolean show) {
        KewlLiveLogger.log(logTag, "showPlayInfo show: ".concat(String.valueOf(show)));
        // Both branches first reset loading to shown with the spinner. Hiding posts the removal of
        // the player root and of the chat and end fragments to the main thread, using the
        // fragments captured here, because triggerStopPlayer sets the fields to null right after
        // this call.
        if (show) {
            playerViewRoot.setVisibility(View.VISIBLE);
            applyLoadingState(true, true);
            return;
        }

        applyLoadingState(true, true);
        final ChatFraCM chat = chatFragment;
        final WatchVideoEndFragment endFragment = watchEndFragment;
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (!isActivityAlive()) {
                    return;
                }

                playerRootView.removeView(playerViewRoot);
                loadingView.animate().cancel();
                if (chat != null) {
                    chat.markFinished();
                    getChildFragmentManager().beginTransaction().remove(chat).commit();
                }

                if (endFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(endFragment).commit();
                }

                getChildFragmentManager().findFragmentById(com.cmcm.shorts.R.id.input_view_container_layout);
            }
        });
    }

    private void setupViews() {
        // The shown branch builds a new player view tree, takes or builds the holder, reads the
        // account and entry source, sets a cover and schedules playback. The dismissed branch only
        // preloads the cover image and the short video data.
        if (!dismissed) {
            if (videoInfo != null && videoInfo.isShortVideo && !StringUtil.isEmpty(videoInfo.videosrc)) {
                // A preload for this url may still be running from the page's earlier dismissed
                // pass; the shown page cancels it before playing.
                VideoCacheMgr.getInstance(getContext().getApplicationContext()).cancelPreload(videoInfo.videosrc);
            }

            // A new play_view_root is inflated on every shown visit; showPlayInfo(false) removed
            // the previous one.
            playerViewRoot = (ViewGroup) act.getLayoutInflater()
                    .inflate(com.cmcm.shorts.R.layout.play_view_root, playerRootView, false);
            if (playerViewRoot.getParent() == null) {
                playerRootView.addView(playerViewRoot);
            }

            playerView = (ViewGroup) playerViewRoot.findViewById(com.cmcm.shorts.R.id.player_view);
            landPlayerView = (ViewGroup) playerViewRoot.findViewById(com.cmcm.shorts.R.id.land_player_view);

            showPlayInfo(true);
            initPlayerHolder();

            playerFrame = (ImageView) playerViewRoot.findViewById(com.cmcm.shorts.R.id.player_frame);
            topContainer = (FrameLayout) playerViewRoot.findViewById(com.cmcm.shorts.R.id.layout_top_contribution);

            playerInfoView = (TextView) playerViewRoot.findViewById(com.cmcm.shorts.R.id.player_info);
            playerInfoView.setVisibility(View.GONE);

            giftSurfaceView = (SpecialGiftSurfaceView) playerViewRoot.findViewById(com.cmcm.shorts.R.id.gift_surfaceview);

            setScrollEnabled(false);

            if (videoInfo != null && videoInfo.isShortVideo) {
                setScrollHeight(DimenUtils.getScreenHeight());
            }

            // Without a logged-in account the activity closes and nothing more is set up.
            myAccount = AccountManager.getInstance().getCurrentAccount();
            if (myAccount == null) {
                if (act != null) {
                    act.finishActWithAnim();
                }

                return;
            }
            myHeadImgUrl = myAccount.headImgUrl;
            myNickName = myAccount.nickName;
            myUid = myAccount.uid;

            anchorDialogCache = new AnchorDialogCacheManager();
            anchorDialogCache.sourceTag = videoInfo.videoId;

            // WatchSource keeps stemFrom. As its source it takes the activity's source type when
            // that is 4, and stemFrom otherwise.
            stemFrom = act.getIntent().getIntExtra("extra_stem_from", 0);
            WatchSource.getInstance().stemFrom = stemFrom;
            if (isActivityAlive()) {
                int from = ((IPlayerFragment) act).getSourceType();
                WatchSource.getInstance().source = from != 4 ? stemFrom : from;
            }

            // No source url: a page known only by id gets the default cover and is started, and a
            // short video starts only once per visit through pendingStart. With no id either, the
            // activity finishes.
            if (TextUtils.isEmpty(videoInfo.videosrc)) {
                if (!TextUtils.isEmpty(videoInfo.videoId)) {
                    if (coverImageView.getDrawable() == null) {
                        Bitmap capturedBitmap = ((BitmapDrawable) getResources().getDrawable(com.cmcm.shorts.R.drawable.video_shot_default))
                                .getBitmap();
                        // The default shot is cut to a quarter of each side before blurring, the
                        // same as parked and preloaded covers.
                        setCoverBitmap(capturedBitmap != null && capturedBitmap.getWidth() > 0
                                && capturedBitmap.getHeight() > 0
                                ? BitmapUtils.scale(capturedBitmap, 0.25f, 0.25f) : capturedBitmap);
                    }

                    if (!videoInfo.isShortVideo) {
                        delayedStartPlayer();
                        return;
                    }
                    if (!pendingStart) {
                        pendingStart = true;
                        delayedStartPlayer();
                        return;
                    }
                    return;
                }
                act.finish();
                return;
            }

            // Cover priority is a drawable already on the view, then the bitmap parked by a launch
            // helper, then the default shot. removeParam takes the parked bitmap out of
            // GlobalParamsUtil, so it can be read only once.
            String cachedCapturePath = act.getIntent()
                    .getStringExtra("extra_video_capture");

            if (videoInfo == null) {
                act.finish();
                return;
            }

            Drawable bitmapDrawable = coverImageView.getDrawable();
            Bitmap capturedBitmap = null;
            if (bitmapDrawable == null && !TextUtils.isEmpty(cachedCapturePath)) {
                long t = System.currentTimeMillis();

                Bitmap retBp = (Bitmap) GlobalParamsUtil.getInstance()
                        .removeParam(cachedCapturePath);
                if (retBp != null && !retBp.isRecycled() && retBp.getWidth() > 0
                        && retBp.getHeight() > 0) {
                    capturedBitmap = BitmapUtils.scale(retBp, 0.25f, 0.25f);
                }

                new StringBuilder("  wastetime = ").append(System.currentTimeMillis() - t);
            }
            if (coverImageView.getDrawable() == null && capturedBitmap == null) {
                capturedBitmap = ((BitmapDrawable) getResources().getDrawable(com.cmcm.shorts.R.drawable.video_shot_default))
                        .getBitmap();
                if (capturedBitmap != null && capturedBitmap.getWidth() > 0
                        && capturedBitmap.getHeight() > 0) {
                    capturedBitmap = BitmapUtils.scale(capturedBitmap, 0.25f, 0.25f);
                }
            }

            // reportFirstLoad requests the anchor info; its answer posts uiHandler message 1 and
            // the live enter report. Replays that are not short also get the 90001 report.
            reportFirstLoad();
            if (capturedBitmap != null) {
                setCoverBitmap(capturedBitmap);
            }

            // pendingStart keeps delayedStartPlayer to one call per visit even when setupViews
            // runs again.
            if (!TextUtils.isEmpty(videoInfo.videosrc) && !pendingStart) {
                pendingStart = true;
                delayedStartPlayer();
            }

            if (videoInfo != null) {
                WatchSource.getInstance().idScore = videoInfo.idscore;
            } else {
                WatchSource.getInstance().idScore = "";
            }
        } else {
            // The cover url falls back from the capture url to the anchor's big head image, and
            // the loaded image arrives through preloadCallback.
            String thumbCoverUrl = videoInfo.captureUrl;
            if (TextUtils.isEmpty(thumbCoverUrl) && anchorAccount != null) {
                thumbCoverUrl = anchorAccount.bigHeadImgUrl;
            }
            if (!TextUtils.isEmpty(thumbCoverUrl)) {
                Commons.preloadImage(thumbCoverUrl, true, preloadCallback);
            }

            // Hides both loading views without the spinner, so a page that is not shown has no
            // overlay left from an earlier visit.
            applyLoadingState(false, false);

            if (videoInfo != null && videoInfo.isShortVideo && !StringUtil.isEmpty(videoInfo.videosrc) && getContext() != null) {
                VideoCacheMgr.getInstance(getContext().getApplicationContext()).preload(videoInfo.videosrc);
            }
        }

        // The activity's index counted from 1, sent as k_top in the live reports.
        topRank = ((IPlayerFragment) act).getCurrentIndex() + 1;
    }

    public final void refreshCover() {
        // Lets the activity show the blurred cover after a transition, for pages that
        // setBlurredCover left without an image.
        if (coverImageView != null && blurBitmap != null) {
            coverImageView.setImageBitmap(blurBitmap);
        }
    }

    private void setBlurredCover(Bitmap bp) {
        // This method owns blurBitmap. A previous blur is recycled unless it is the same object, a
        // blur with radius 8 replaces it, and the source is recycled once a separate blurred copy
        // exists. When blurring returns null, the source itself is kept.
        if (blurBitmap != null && blurBitmap != bp) {
            blurBitmap.recycle();
        }

        blurBitmap = Blur.blur(bp, 8, true);
        if (blurBitmap == null) {
            blurBitmap = bp;
        }
        if (blurBitmap != bp) {
            bp.recycle();
        }

        // During a shared element entry, the cover is laid out from the bitmap size the same way
        // as the video. It shows only when the transition has finished or this is the entry page;
        // other pages get no image until refreshCover.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getActivity() != null && getActivity() instanceof CMVideoPlayerActivity
                && (((CMVideoPlayerActivity) getActivity()).mEnableTransAnim)) {

            FrameLayout.LayoutParams params = buildVideoLayoutParams(bp.getWidth(), bp.getHeight(), null);

            coverImageView.setLayoutParams(params);

            if (((CMVideoPlayerActivity) getActivity()).mTransitionAnimFinished) {
                coverImageView.setImageBitmap(blurBitmap);
            } else if (displayIndex == ((CMVideoPlayerActivity) getActivity()).mEnterIndex) {
                coverImageView.setImageBitmap(blurBitmap);
            } else {
                coverImageView.setImageBitmap(null);
            }
        } else {
            coverImageView.setImageBitmap(blurBitmap);
        }
    }

    /** Captures frames of the vcall waiting layout until 14 frames are collected */
    private void captureFrames() {
        // Each run waits 66 ms, measures and lays out animLayout without constraints, copies its
        // drawing cache and stores a scaled-down frame, then schedules itself again. Fourteen
        // frames take about 14 × 66 = 924 ms, and the run after that stops the ripple.
        animLayout.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (captureBitmaps.size() == 14) {
                    rippleView.stop();
                    return;
                }
                animLayout.setDrawingCacheEnabled(true);
                animLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                animLayout.layout(0, 0, animLayout.getMeasuredWidth(), animLayout.getMeasuredHeight());
                animLayout.buildDrawingCache(true);
                Bitmap bitmap = Bitmap.createBitmap(animLayout.getDrawingCache());
                animLayout.setDrawingCacheEnabled(false);
                Bitmap frame = BitmapUtils.scaleDown(bitmap);
                captureBitmaps.add(frame);
                captureFrames();
            }
        }, 66L);
    }

    private void initPlayerHolder() {
        // Takes the holder registered by a launch helper under extra_player_video_holder_ plus the
        // videoId. When none is found, a new holder is built with the shared configuration and the
        // quality url.
        String key = null;
        if (videoInfo != null) {
            key = act.getIntent()
                    .getStringExtra("extra_player_video_holder_" + videoInfo.videoId);
        }

        if (key != null) {
            playerHolder = KewlPlayerVideoHolder.takeRegisteredInstance(key);
        }

        if (playerHolder == null) {
            playerHolder = new KewlPlayerVideoHolder(act, playerConfig, videoInfo != null && videoInfo.isShortVideo);
            if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videosrc)) {
                playerHolder.setVideoPath(videoInfo.getQualityUrl());
            }
        }

        reportWatchPresenter = new ReportWatchPresenter(this);

        // Pause and start feed the dwell-time helper. The first start of a visit sends AB action 2
        // with the position counted from 1, and the end of playback reports the watch through the
        // presenter.
        playerHolder.setOnPlayListener(new KewlPlayerVideoHolder.OnPlayListener() {
            @Override
            public final void onPaused() {
                leaveEventHelper.beginPause(System.currentTimeMillis());
            }

            @Override
            public final void onStarted() {
                leaveEventHelper.endPause(System.currentTimeMillis());
                if (!playReported) {
                    playReported = true;
                    if (videoInfo != null) {
                        reportAbTest(2, videoInfo.vid, videoInfo.videoId, videoInfo.pos + 1);
                    }
                }
            }

            @Override
            public final void onEnded() {
                if (reportWatchPresenter != null && videoInfo != null) {
                    reportWatchPresenter.reportWatch(videoInfo.vid);
                }
            }
        });
    }

    private void bindParentView() {
        // Ordinary live and replay videos render into playerView. Live games and short videos
        // render into landPlayerView, sized from the video: at once when the holder already knows
        // the size, otherwise from the size-change listener.
        if (!isLiveGame() && (videoInfo == null || !videoInfo.isShortVideo)) {
            playerHolder.setParentView(playerView);
            return;
        }

        playerHolder.setmScreenChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public final void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                adjustVideoLayout(width, height);

                playerHolder.setParentView(landPlayerView);
                if (isLiveGame()) {
                    playerViewRoot.setBackgroundColor(-14481073);
                } else if (videoInfo.isShortVideo && landscapeVideo) {
                    playerViewRoot.setBackgroundColor(Color.BLACK);
                }
            }
        });
        // A zero width or height means the size is not known yet; the listener set above applies
        // the layout when the size arrives.
        if (playerHolder.getmVideoWidth() == 0 || playerHolder.getmVideoHeight() == 0) {
            return;
        }

        adjustVideoLayout(playerHolder.getmVideoWidth(), playerHolder.getmVideoHeight());

        playerHolder.setParentView(landPlayerView);
        if (isLiveGame()) {
            playerViewRoot.setBackgroundColor(-14481073);
        } else if (videoInfo.isShortVideo && landscapeVideo) {
            playerViewRoot.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Only live games react. Landscape fills the screen with both views; portrait restores the
        // ratio layout for the land view and places the frame 204 dp tall and 71 dp from the top.
        if (!isLiveGame() || landPlayerView == null || playerHolder == null) {
            return;
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) landPlayerView.getLayoutParams();
            params1.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params1.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params1.topMargin = 0;

            landPlayerView.setLayoutParams(params1);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerFrame.getLayoutParams();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            playerFrame.setLayoutParams(params);

        } else {
            setLandscapeLayout(playerHolder.getmVideoWidth(), playerHolder.getmVideoHeight());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerFrame.getLayoutParams();
            params.height = DimenUtils.dp2px(204f);
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = DimenUtils.dp2px(71f);
            playerFrame.setLayoutParams(params);
        }
    }

    private void adjustVideoLayout(int w, int h) {
        // For example, 1280x720 on a 1080x1920 screen gives scale 0.5625, a frame height of
        // (int)(1080 × 0.5625) = 607 and a top margin of (int)((1920 − 607.5) / 3) = 437. The
        // video sits a third of the spare height down, and portrait video fills the land view.
        if (!isLiveGame() && !(videoInfo != null && videoInfo.isShortVideo)) {
            return;
        }

        // A square video counts as landscape. bindParentView reads this to choose a black
        // background for short videos.
        landscapeVideo = (w >= h);
        if (landscapeVideo) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerFrame.getLayoutParams();
            float scale = h * 1.0f / w;
            params.height = (int) (DimenUtils.getScreenWidth() * scale);
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = (int) ((DimenUtils.getScreenHeight() - scale * DimenUtils.getScreenWidth()) / 3.0f);
            playerFrame.setLayoutParams(params);

            setLandscapeLayout(w, h);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) landPlayerView.getLayoutParams();
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            landPlayerView.setLayoutParams(params);
        }
    }

    private void setLandscapeLayout(int w, int h) {
        landPlayerView.setLayoutParams(buildVideoLayoutParams(w, h, (FrameLayout.LayoutParams) landPlayerView.getLayoutParams()));
    }

    /**
     * Same rule as adjustVideoLayout: landscape (w ≥ h) gets the screen width, a height scaled by
     * h / w, and a top margin of a third of the remaining height; portrait fills the parent. Null
     * params get a new match-parent object; otherwise the given object is changed and returned.
     */
    @NonNull
    private static FrameLayout.LayoutParams buildVideoLayoutParams(int w, int h,
                                                                   FrameLayout.LayoutParams params) {
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }

        int topMargin;
        if (w >= h) {
            float scale = h * 1.0f / w;
            int height = DimenUtils.getScreenHeight();

            params.height = (int) (DimenUtils.getScreenWidth() * scale);
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            topMargin = (int) ((height - scale * DimenUtils.getScreenWidth()) / 3.0f);
        } else {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            topMargin = 0;
        }

        params.topMargin = topMargin;
        return params;
    }

    private boolean isLiveGame() {
        // vtype 2 marks a live game, which gets the land view, its own background and rotation
        // handling.
        return this.videoInfo != null && this.videoInfo.vtype == 2;
    }

    final boolean isNotAttached() {
        // True when the fragment is not added or the activity reports isFinish2; showVideoEnd
        // stops in that case.
        return !this.isAdded() || this.act.isFinish2() || this.act.isFinish2();
    }

    public final void removeTopContribution() {
        if (act.isFinish2() || act.isFinishing()) {
            return;
        }

        if (act.isDestroyed()) {
            return;
        }

        // setChatPaused hands its flag to setVisibleToUser unchanged, so true here makes the chat
        // visible again as the overlay closes.
        setChatPaused(true);

        if (topContributionFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            transaction.remove(topContributionFragment);

            transaction.commit();
            topContributionFragment = null;
            topContainer.setVisibility(View.GONE);
        }
    }

    public final void setChatPaused(boolean paused) {
        // Passes the flag unchanged to the chat's setVisibleToUser: true shows the chat and false
        // hides it. Callers pass false when an overlay opens and true when it closes.
        if (chatFragment != null) {
            chatFragment.setVisibleToUser(paused);
        }
    }

    public final void showGroupShare(VideoDataInfo videoInfo, int type) {
        // Opens the share picker in its container, hiding the chat and locking paging until
        // handleBackPressed closes it.
        groupShareFragment = GroupShareSelectFragment.newInstance(videoInfo, type, 0);
        getChildFragmentManager().beginTransaction().replace(com.cmcm.shorts.R.id.layout_share_select, groupShareFragment).commit();
        setChatPaused(false);
        setScrollEnabled(false);
    }

    public final void setScrollEnabled(final boolean status) {
        // Enabling waits while the activity cannot allow scrolling yet: it retries every 50 ms up
        // to 200 times, about 10 s, then gives up and resets the counter. Enabling is also refused
        // while loading shows; disabling goes straight to the pager when one exists.
        IPlayerFragment activity = (IPlayerFragment) getActivity();
        if (activity == null) {
            return;
        }
        new StringBuilder(" can = ").append(status).append(" cm.canEnableScroll() = ").append(activity.canEnableScroll());

        new StringBuilder(" setIsCanScroll   ").append(Log.getStackTraceString(new Throwable()));
        if (!activity.canEnableScroll() && status) {
            if (scrollRetries >= 200) {
                scrollRetries = 0;
                return;
            }

            uiHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ++scrollRetries;
                    setScrollEnabled(status);
                }
            }, 50L);
            return;
        }

        if (loadingShown && status) {
            return;
        }

        if (viewPager != null) {
            viewPager.setIsCanScroll(status);
        }
    }

    public final VideoDataInfo getVideoInfo() {
        return videoInfo;
    }

    public final String getHeadImageUrl() {
        // Prefers the anchor account's head image, then its cover, then the video's uface and
        // smallCover; null when none of them is set.
        if (anchorAccount != null) {
            if (!TextUtils.isEmpty(anchorAccount.headImgUrl)) {
                return anchorAccount.headImgUrl;
            }

            if (!TextUtils.isEmpty(anchorAccount.cover)) {
                return anchorAccount.cover;
            }
        }

        if (videoInfo != null) {
            if (!TextUtils.isEmpty(videoInfo.uface)) {
                return videoInfo.uface;
            }

            if (!TextUtils.isEmpty(videoInfo.smallCover)) {
                return videoInfo.smallCover;
            }
        }

        return null;
    }

    private void reportFirstLoad() {
        loadAnchorInfo();

        if (!videoInfo.isStatusLive() && !videoInfo.isShortVideo) {
            new BaseTracerImpl("shorts_90001")
                    .put("liveid2", videoInfo.videoId).report();
        }
    }

    private void delayedStartPlayer() {
        // The holder's loading callback is set to this fragment, so onPlayerLoadingShouldShow
        // drives the overlay. Each delayed stage checks again for attachment, a finishing activity
        // and dismissed, so a page swiped away in between stops there.
        KewlLiveLogger.log(logTag,
                " delayStartPlayerAndChatRoom act.isFinish2() " + act.isFinish2()
                        + "  act.isFinishing() =" + act.isFinishing());
        playerHolder.setLoadingCallback(this);

        startTime = System.currentTimeMillis();
        pendingAction = new UIInitPendingAction();
        // The chat fragment (deferred setup) comes first: the IM state machine is made for it.
        uiHandler.post(new CMVideoPlayerFragment$12(this));
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (!isAdded() || act.isFinish2() || act.isFinishing() || dismissed) {
                    return;
                }

                // A live page also gets its vcall views before playback starts, and the start asks
                // for the url to be switched when the holder holds another quality.
                initImStateMachine();
                if (videoInfo.isStatusLive()) {
                    initVcallViews();
                }
                startPlayerIfNeeded(true);
            }
        }, 450L);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (isAdded() && !act.isFinish2()) {
                    if (act.isFinishing()) {
                        return;
                    }

                    // An end page shown before the 850 ms mark skips the festival query, the chat
                    // start and the pending actions.
                    if (!isEnded) {
                        if (dismissed) {
                            return;
                        }

                        refreshFestival();
                        startChat();
                        executePendingActions();
                    }
                }
            }
        }, 850L);
    }

    public final void startPlayerIfNeeded(final boolean inited) {
        // playerStarted makes this run once per visit; triggerStopPlayer clears it. The start time
        // stamped here feeds reportGrade.
        if (!playerStarted) {
            if (dismissed) {
                return;
            }

            playerStarted = true;

            startPlayback(videoInfo.getQualityUrl(), inited);

            playerStartTime = System.currentTimeMillis();
        }
    }

    private void setCoverBitmap(Bitmap bitmap) {
        // Bitmaps with no size are ignored, so setBlurredCover never sees an empty source.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            this.setBlurredCover(bitmap);
        }
    }

    private void loadAnchorInfo() {
        // Success stores the anchor account and the fan state, posts message 1 to uiHandler, shows
        // the anchor's short id in the chat when one exists, and sends the live enter report. On
        // failure the defaults stay.
        if (anchorDialogCache == null) {
            anchorDialogCache = new AnchorDialogCacheManager();
            anchorDialogCache.sourceTag = videoInfo.videoId;
        }

        anchorDialogCache.requestFriend(videoInfo.userId,
                new AnchorDialogCacheManager.UserInfoCallBack() {
                    @Override
                    public final void onSuccess(Object data) {
                        AccountActionUtil.AnchorFriend anchor = (AccountActionUtil.AnchorFriend) data;
                        fansState = anchor.state == 1 ? "1" : "2";

                        AccountInfo ainfo = anchor.ainfo;
                        anchorAccount = ainfo;

                        Message message = uiHandler.obtainMessage(1);
                        uiHandler.sendMessage(message);
                        if (anchorAccount != null && !TextUtils.isEmpty(anchorAccount.short_id)
                                && chatFragment != null) {
                            chatFragment.showShortId(anchorAccount.short_id);
                        }

                        reportLiveEnter();
                    }

                    @Override
                    public final void onFailure() {
                    }
                });
    }

    public final void setShortVideoCommentVisible(boolean visible) {
        if (chatFragment != null && chatFragment instanceof ChatFraShortVideo) {
            ((ChatFraShortVideo) chatFragment).setCommentVisible(visible);
        }
    }

    private void showUnityAd() {
        // Runs only when the availability code is 1 and both the local and the unity ad quotas
        // allow. On a replay opened with extra_dynamic_comment_like 2, the chat bottom layout
        // drops to state 0 while the ad runs, and restoreAfterAd brings it back to 2. The ad is
        // shown only if it is already ready.
        if (1 == AdDispatcherUtil.checkUnityAdAvailable()) {
            if (!AdUtil.checkAdQuota("type_loacal_", true)) {
                return;
            }

            if (AdUtil.checkAdQuota("type_unity_", true)) {
                adShowing = true;

                if (!videoInfo.isStatusLive() && isActivityAlive()) {
                    ChatFraCommon commonFragment = ((ChatFraCommon) chatFragment);
                    if (commonFragment != null && commonFragment.getBottomLayout() != null && act.getIntent()
                            .getIntExtra("extra_dynamic_comment_like", 0) == 2) {
                        commonFragment.getBottomLayout().setState(0);
                    }
                }

                unityAdInterface = new UnityAdPresenter.UnityAdInterface() {
                    @Override
                    public final void onAdFinished(boolean state) {
                        // The end of the ad marks adFinished, restores the comment layout and
                        // restarts the video paused in onPlayerPrepared.
                        adFinished = true;
                        restoreAfterAd();
                        playerHolder.start();
                    }

                    @Override
                    public final void onAdReady() {
                    }

                    @Override
                    public final void onAdError(UnityAds.UnityAdsError error) {
                    }

                    @Override
                    public final void onAdStarted() {
                    }
                };
                UnityAdPresenter.getInstance().setListener(unityAdInterface);
                UnityAdPresenter.getInstance();
                Context context = getContext();
                if (UnityAdPresenter.isAdReady()) {
                    UnityAds.show((Activity) context, "video");
                }
            }
        }
    }

    private void restoreAfterAd() {
        // Clears adShowing. On a replay opened with comment mode 2 and comments visible, the
        // bottom layout returns to state 2.
        adShowing = false;
        if (!videoInfo.isStatusLive() && isActivityAlive()) {
            ChatFraCommon commonFragment = ((ChatFraCommon) chatFragment);
            if (commonFragment != null && act.getIntent()
                    .getIntExtra("extra_dynamic_comment_like", 0) == 2
                    && commonFragment.getBottomLayout() != null && commonFragment.commentsContainer != null
                    && commonFragment.commentsContainer.getVisibility() == View.VISIBLE) {
                commonFragment.getBottomLayout().setState(2);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KewlLiveLogger.log(logTag, " onPause ");
        if (dismissed) {
            return;
        }
    }

    public final void showLastFrame(boolean show) {
        new StringBuilder("LastFrame").append(playerFrame == null);
        // Freezes the display on the player's last frame. Showing takes a fresh frame from the
        // holder and displays it, or hides the frame view when there is none; hiding only hides
        // the view.
        if (playerFrame == null) {
            return;
        }

        if (show) {
            lastFrameBitmap = getLastFrame();
            if (lastFrameBitmap != null) {
                playerFrame.setImageBitmap(lastFrameBitmap);
                playerFrame.setVisibility(View.VISIBLE);
            } else {
                playerFrame.setImageBitmap(null);
                playerFrame.setVisibility(View.GONE);
                if (lastFrameBitmap != null && !lastFrameBitmap.isRecycled()) {
                    lastFrameBitmap = null;
                }
            }
        } else {
            playerFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        new StringBuilder(" onSaveInstanceState = ").append(outState);
        // Only records that state was saved, so showVideoEnd defers its fragment commit until
        // onStart.
        savedState = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        SpecificTracerReport.getInstance().reportEvents();
        KewlLiveLogger.log(logTag, "onStop, mUserStop = " + userStopped);
        // Tracer events are flushed even for a dismissed page; only the pause handling is skipped.
        if (dismissed) {
            return;
        }

        pauseOnStop();
    }

    private void pauseOnStop() {
        // Closes the open span into bufferTime and opens a new one at now. A user stop ends
        // statistics. Otherwise the page keeps a resumable frame when it is not in a vcall and the
        // holder is in playback but not playing, when it is in a vcall and the holder is in
        // playback, or when the video is short.
        MainThreadHandler.removeCallbacks(retryRunnable);

        if (0 != pauseTime) {
            bufferTime = bufferTime + (System.currentTimeMillis() - pauseTime);
            pauseTime = System.currentTimeMillis();
        }

        if (userStopped) {
            this.stopPlaybackStats();
            return;
        }

        if (playerHolder != null && !inVcall && playerHolder.isInPlaybackState() && !playerHolder.isPlaying()
                || (playerHolder != null && inVcall && playerHolder.isInPlaybackState())
                || videoInfo != null && videoInfo.isShortVideo) {
            pausedForResume = true;
            showLastFrame(true);
        }

        // A holder that uses the media player service hands its player to MediaPlayerService when
        // the page stops.
        if (playerHolder != null && playerHolder.useMediaPlayerService) {
            MediaPlayerService.setMediaPlayer(playerHolder.mediaPlayer);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder(" onStart mVideoInfo = this == ").append(this)
                .append(" mVideoInfo == ").append(videoInfo)
                .append(" mDimissState = ").append(dismissed);
        new StringBuilder("  mVideoInfo.videosrc = ").append(videoInfo.videosrc);
        new StringBuilder(" ").append(Log.getStackTraceString(new Throwable()));
        if (dismissed) {
            return;
        }

        // Shows an end page deferred while state was saved and registers the IM state machine on
        // EventBus again when needed.
        savedState = false;
        if (null != pendingEndInfo) {
            showVideoEnd(new VideoEndInfo(
                    pendingEndInfo.getBoolean("bLive"),
                    pendingEndInfo.getInt("error"),
                    pendingEndInfo.getInt("stopStatus")
            ));
            pendingEndInfo = null;
        }
        if (imStateMachine != null && !EventBus.getDefault().isRegistered(imStateMachine)) {
            EventBus.getDefault().register(imStateMachine);
        }

        // The time from onStop to onStart is left out: pauseOnStop already counted up to the stop,
        // and this moves the span start to now.
        if (0 != pauseTime) {
            pauseTime = System.currentTimeMillis();
        }
    }

    private void releaseIm() {
        // Clears IM statistics, then unregisters and destroys the state machine. Under VideoUtil's
        // write lock, the command registration is cleared only when it still belongs to this
        // video, so a registration made by another page is left in place.
        IMStats.getInstance().clear();

        if (imStateMachine != null && EventBus.getDefault().isRegistered(imStateMachine)) {
            EventBus.getDefault().unregister(imStateMachine);
        }
        if (imStateMachine != null) {
            imStateMachine.destroy();
        }
        imStateMachine = null;

        if (videoInfo != null) {
            VideoUtil util = VideoUtil.getInstance();
            String path = videoInfo.videoId;

            if (path != null) {
                util.lock.writeLock().lock();

                if (util.filePath != null && util.filePath.equals(path)) {
                    util.filePath = null;
                    util.outputPath = null;
                    util.recording = false;
                    if (util.commandDelegate != null) {
                        util.commandDelegate.clear();
                        util.commandDelegate = null;
                    }
                }

                util.lock.writeLock().unlock();
            }
        }
    }

    private void reportLeaveWatch(boolean falied) {
        // Sent once per visit and never for short videos. Length prefers user stop minus start,
        // then play end minus start, else the time since createTime. Seconds are rounded to the
        // nearest: 2499 ms gives 2 and 2500 gives 3.
        if (leaveReported || videoInfo == null) {
            return;
        }

        if (videoInfo.isShortVideo) {
            return;
        }

        leaveReported = true;

        long length = -1;
        boolean firstFrameDelayed = false;
        String summary = "";

        if (playerHolder != null) {
            KewlPlayerVideoPlayStats stats = playerHolder.getStats();

            if (stats != null) {
                long startTime = stats.startTime;
                long quitTime = stats.userStopTime;
                long playEndTime = stats.stopTime;
                if (startTime > 0) {
                    if (quitTime > startTime) {
                        length = quitTime - startTime;
                    } else if (playEndTime > startTime) {
                        length = playEndTime - startTime;
                    }
                    // True when the statistics hold a first frame time later than the start time.
                    firstFrameDelayed = stats.firstFrameTime > startTime;
                }

                summary = stats.serverIp;
            }
        }

        long seconds = (500L + (length < 0 ? System.currentTimeMillis() - createTime : length)) / 1000L;

        boolean autoResumed = this.upgraded;
        boolean isLive = videoInfo.isStatusLive();

        if (!falied) {
            NetVideoStatUtils.reportLeaveVideoWatch(videoInfo.userId,
                    videoInfo.videoId, seconds, autoResumed, firstFrameDelayed,
                    isLive, summary);
            return;
        }

        // A failed watch is sent on the background thread after a random delay from 0 to 179999 ms
        // instead of at once.
        long delay = new Random().nextInt(180000);
        String userId = videoInfo.userId;
        String videoId = videoInfo.videoId;

        new StringBuilder("reportLeaveVideoWatch: scheduled at ").append(delay).append(" ms later.");
        BackgroundThread.getHandler().postDelayed(new ReportLeaveTask(userId,
                videoId, seconds, autoResumed, firstFrameDelayed,
                isLive, summary), delay);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void reportShortLeave() {
        // Closes any open pause, stops the helper and sends the dwell time in whole seconds, then
        // clears the flag so the event goes out once per first frame.
        if (shortsStartReported && videoInfo != null && videoInfo.isShortVideo) {
            leaveEventHelper.endPause(System.currentTimeMillis());
            leaveEventHelper.stop(System.currentTimeMillis());

            SpecificTracerReport.getInstance().addDwellEvent(videoInfo.subtitle,
                    leaveEventHelper.getDuration() / 1000L);

            shortsStartReported = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (blurBitmap != null) {
            blurBitmap.recycle();
            blurBitmap = null;
        }

        preloadCallback = null;
        KewlLiveLogger.log(logTag, "onDestroy, mDimissState = " + dismissed);

        coverImageView.setImageDrawable(null);
        // A dismissed page only cancels its short video preload and unregisters; releaseResources
        // already ran in triggerStopPlayer when it left.
        if (dismissed) {
            if (videoInfo != null && videoInfo.isShortVideo
                    && !StringUtil.isEmpty(videoInfo.videosrc)) {
                VideoCacheMgr.getInstance(getContext().getApplicationContext()).cancelPreload(videoInfo.videosrc);
            }

            EventBus.getDefault().unregister(this);
            return;
        }

        // The chat callback is detached before the release, so chat events stop reaching this
        // fragment.
        if (chatFragment != null) {
            chatFragment.setCallBack((ChatFraCM.ChatFraCMCallBack) null);
        }
        releaseResources();
        EventBus.getDefault().unregister(this);

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    private void releaseResources() {
        // Stops telephony listening, ripple, retries, chat recording, the exit dialog and IM, then
        // sends the leave-watch report when both user and video ids are known.
        releaseTelephony();
        dismissVcallInput();
        chatEnabled = true;
        if (rippleView != null) {
            rippleView.stop();
        }

        MainThreadHandler.removeCallbacks(retryRunnable);

        ChatRecordManager.getInstance().close();

        dismissExitDialog();
        releaseIm();

        if (videoInfo != null
                && !TextUtils.isEmpty(videoInfo.userId)
                && !TextUtils.isEmpty(videoInfo.videoId)) {
            reportLeaveWatch(false);
        }

        // When an end page is up, showVideoEnd has already sent the watch-length report, so only
        // the other case reports it here.
        if (!isWatchEndShown() && videoInfo != null) {
            long length = (System.currentTimeMillis() - playStartTime);
            if (0 != pauseTime) {
                bufferTime = bufferTime + (System.currentTimeMillis() - pauseTime);
            }
            pauseTime = 0;

            BaseTracer tracer;
            if (videoInfo.isStatusLive()) {
                if (getActivity() == null) {
                    return;
                }

                tracer = new BaseTracerImpl("shorts_70001")
                        .put("kid", 2).put("liveid2", videoInfo.videoId)
                        .add("length", length)
                        .put("source", resolveSource())
                        .put("source2", resolveSourceAlt())
                        .put("userid2", AccountManager.getInstance().getUid())
                        .add("length2", bufferTime)
                        .put("k_top", topRank)
                        .put("fans", chatFragment != null ? (chatFragment.isFollowing ? "1" : "2") : fansState)
                        .put("is_verified", videoInfo.user_verify_type)
                        .put("isgame", videoInfo.vtype != 2 ? 1 : 2);
                tracer.report();
            } else if (videoInfo.isStatusDefault() && !videoInfo.isShortVideo) {
                tracer = new BaseTracerImpl("shorts_90002").put("liveid2", videoInfo.videoId)
                        .add("length", length);
                tracer.report();
            }
        }

        if (needsMonitorRelease) {
            MonitorManager.getInstance().dispatch(MonitorManager.defaultChannel, (Object) null);
        }

        if (anchorDialogCache != null) {
            anchorDialogCache.release();
            anchorDialogCache = null;
        }

        MainThreadHandler.removeCallbacks(liveStatusPollRunnable);

        LiveThroughDialogHelper.dismiss();
        MainThreadHandler.removeCallbacks(facebookRunnable);

        if (delayHandler != null) {
            delayHandler.removeCallbacks(pollRunnable);
        }
        TranslateManager.getInstance().release();
        clearChatIntentExtra();

        // interval is the prepare delay, or the time since startTime when nothing was prepared.
        // The stop-count reports take the cached counts when an end was already reported, and the
        // second report goes out only when a download estimate arrived.
        if (videoInfo != null && videoInfo.isShortVideo) {
            long interval;
            if (prepareDelayMs == 0) {
                interval = System.currentTimeMillis() - startTime;
            } else {
                interval = prepareDelayMs;
            }

            if (!playerPrepared) {
                new BaseTracerImpl("shorts_video_loading")
                        .put("videoid", videoInfo.videoId)
                        .put("isok", 3)
                        .add("delay", interval)
                        .put("failreason", "quit")
                        .report();
            }

            if (playerHolder != null) {
                KewlPlayerVideoPlayStats stats1 = playerHolder.getStats();

                long blockcnt;
                long stopTime;

                if (endedReported) {
                    blockcnt = this.cachedBlockCount;
                    stopTime = cachedStopTime;
                } else {
                    blockcnt = stats1.bufferingCount;
                    stopTime = stats1.getTotalBufferingTime();
                }

                new BaseTracerImpl("shorts_video_stopcount")
                        .put("videoid", videoInfo.videoId)
                        .add("times", blockcnt)
                        .add("loadingtime", interval)
                        .add("isloading", !playerPrepared)
                        .put("service", extractHost(videoInfo.videosrc))
                        .put("serviceip", DnsCache.getInstance().getHostAddress(
                                extractHost(videoInfo.videosrc)))
                        .add("stoptime", stopTime)
                        .put("vurl", videoInfo.videosrc)
                        .put("highlow", stats1.qualityLevel.desc)
                        .report();

                if (estimateResult != null) {
                    new BaseTracerImpl("shorts_video_stopcount2")
                            .put("videoid", videoInfo.videoId)
                            .add("times", blockcnt)
                            .add("loadingtime", interval)
                            .add("isloading", !playerPrepared)
                            .put("service", extractHost(videoInfo.videosrc))
                            .put("serviceip", DnsCache.getInstance().getHostAddress(
                                    extractHost(videoInfo.videosrc)))
                            .add("stoptime", stopTime)
                            .put("vurl", videoInfo.videosrc)
                            .add("openms", estimateResult.openMs)
                            .add("totalsize", estimateResult.totalSize)
                            .add("speed", estimateResult.speed)
                            .add("downloadtime", estimateResult.downloadTime)
                            .put("highlow", stats1.qualityLevel.desc)
                            .report();
                }
            }
        }
    }

    private void clearChatIntentExtra() {
        // Resets extra_dynamic_comment_like to 0 on the activity intent, so showUnityAd and
        // restoreAfterAd no longer see mode 2 on later pages.
        if (chatFragment instanceof ChatFraCommon && isActivityAlive()) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                intent.putExtra("extra_dynamic_comment_like", 0);
            }
        }
    }

    private void startPlayback(VideoQualityUrl url, boolean inited) {
        // Binds the render view and turns statistics back on. The url is switched only when inited
        // is set and it differs. Live streams use the shared service, and a replay hands its
        // common chat fragment to the holder as media controller.
        bindParentView();
        statsStopped = false;
        if (inited && !playerHolder.isCurrentUrl(url)) {
            playerHolder.setVideoPath(url);
        }

        playerHolder.useSharedService = videoInfo != null && videoInfo.isStatusLive();

        if (videoInfo != null && !videoInfo.isStatusLive()) {
            playerHolder.setMediaController((ChatFraCommon) chatFragment);
        }

        // Eligible replays request an ad before the first prepare; onPlayerPrepared then pauses
        // the video until the ad ends.
        if (isAdEligible() && !playerReady) {
            needsAd = true;
            showUnityAd();
        }

        playerHolder.start();

        if (videoInfo != null && videoInfo.isStatusLive()) {
            delayHandler.postDelayed(pollRunnable, 1L);
        }

        // Each live start gets a new QoS message built from the app version, uid, video id, url,
        // resolved server address and the holder's statistics, with sampling forced again.
        if (videoInfo.isStatusLive()) {
            qosMsg = new LivePlayQosMsg(BaseUtils.getVersionName(act),
                    TextUtils.isEmpty(myUid) ? "" : myUid, videoInfo.videoId,
                    videoInfo.videosrc, DnsCache.getInstance()
                    .getHostAddress(extractHost(videoInfo.videosrc)),
                    playerHolder.getStats());
            qosPending = true;
            lastQosSend = 0L;
        }
    }

    private void reportGrade() {
        // Only live streams that actually started playback count: one watch, plus the time since
        // playerStartTime.
        if (videoInfo != null && videoInfo.isStatusLive() && playerStartTime != 0L) {
            GradeManager.getInstance();
            GradeManager.recordWatch();

            GradeManager.getInstance();
            GradeManager.addLiveTime(System.currentTimeMillis() - playerStartTime);
        }
    }

    public final void stopByUser() {
        // Does nothing on a dismissed page. Otherwise it records grade time, marks a user stop and
        // stops statistics once.
        if (dismissed) {
            return;
        }

        reportGrade();

        userStopped = true;
        stopPlaybackStats();

        dismissVcallInput();
    }

    public final void applyLoadingStateWithFlags(final boolean bShow, final boolean overwrite, final boolean withoutAnim) {
        KewlLiveLogger.log(logTag, "showLoading bShow + " + bShow + " isShowFragWatchEnd == " + isWatchEndShown());
        // Without overwrite, a request equal to the current state is dropped. The flag is stored
        // even on a dismissed page or under an end page, and the method returns before touching
        // any views.
        if (!overwrite && loadingShown == bShow) {
            return;
        }

        loadingShown = bShow;

        if (dismissed) {
            return;
        }

        if (isWatchEndShown()) {
            return;
        }

        // The first hide of a visit starts the watch clock and the first pause span.
        if (!firstLoad && !bShow) {
            firstLoad = true;
            this.playStartTime = System.currentTimeMillis();
            this.pauseTime = System.currentTimeMillis();
        }

        if (bShow) {
            setScrollEnabled(false);
        } else {
            setScrollEnabled(true);
        }

        // Showing redraws the overlay only when the holder is not in playback yet; a stall during
        // playback leaves the view as it is.
        if (loadingShown) {
            loadingStartTime = System.currentTimeMillis();
            if (playerHolder != null && !playerHolder.isInPlaybackState()) {
                applyLoadingState(true, true);
            }
        } else {
            if (!withoutAnim) {
                // A visible overlay fades out. On a shown page, its end hides loading and clears
                // the cover; on a page dismissed meanwhile, it only resets alpha.
                if (loadingView.isShown()) {
                    loadingView.setAlpha(1F);
                    loadingView.animate().setListener(null);
                    loadingView.animate().cancel();
                    loadingView.animate()
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public final void onAnimationEnd(Animator animation) {
                                    if (!dismissed) {
                                        applyLoadingState(false, false);
                                        coverImageView.setImageDrawable(null);
                                        return;
                                    }
                                    loadingView.setAlpha(1f);
                                }

                                @Override
                                public final void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public final void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public final void onAnimationStart(Animator animation) {
                                }
                            });
                    loadingView.animate().alpha(0f).start();
                } else {
                    applyLoadingState(false, false);
                }
            } else {
                applyLoadingState(false, false);
            }

            // Reports how long loading lasted, from loadingStartTime: replays as 90013 and live
            // streams as 70028; short videos skip it.
            long length = (System.currentTimeMillis() - loadingStartTime);
            if (videoInfo != null && !videoInfo.isShortVideo) {
                if (!videoInfo.isStatusLive()) {
                    new BaseTracerImpl("shorts_90013").add("length", length).report();
                } else {
                    new BaseTracerImpl("shorts_70028")
                            .put("liveid2", videoInfo.videoId).add("length", length)
                            .report();
                }
            }
        }

        // The chat is hidden while loading shows and shown after, through setChatPaused's
        // pass-through flag.
        setChatPaused(!bShow);
    }

    private void applyLoadingState(boolean bShow, boolean withAnim) {
        // Long, non-local videos use the full loading layout; short or local videos use the short
        // loading animation. Nothing shows once isEnded is set. withAnim only toggles the progress
        // spinner, and an overlay caught mid-fade goes back to full alpha with its animation
        // cancelled.
        loadingShown = bShow;

        if (videoInfo != null) {
            if (!videoInfo.isShortVideo && !videoInfo.isLocal()) {
                loadingView.setVisibility(bShow && !isEnded ? View.VISIBLE : View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                if (bShow && !isEnded) {
                    setShortLoading(true);
                } else {
                    setShortLoading(false);
                }
            }
        }

        if (bShow && !isEnded) {
            loadingStartTime = System.currentTimeMillis();
            loadingView.findViewById(com.cmcm.shorts.R.id.progress_loading)
                    .setVisibility(withAnim ? View.VISIBLE : View.GONE);

            if (loadingView.getAlpha() != 1F) {
                loadingView.setAlpha(1F);
                loadingView.animate().setListener(null);
                loadingView.animate().cancel();
            }
        }
    }

    @Override
    public final void onChatroomConnected() {
        // Joins the room for live streams once the IM connection that initImStateMachine started
        // is up.
        if (videoInfo.isStatusLive()) {
            imStateMachine.connectChatRoom();
        }
    }

    public final void onUpgrade(boolean bIsUpgrade) {
        if (bIsUpgrade) {
            upgraded = true;
        }
    }

    @Override
    public final void setConnectStatus(int status) {
        // Status 0 maps to stopStatus 1 and any other status to 3. For example, a poll answer of 1
        // calls this with 0, giving VideoEndInfo(true, 0, 1).
        if (videoInfo != null && videoInfo.isStatusLive() && !isWatchEndShown()) {
            if (playerHolder != null) {
                playerHolder.getLastFrame();
            }

            needsMonitorRelease = true;

            int stopStatus = status == 0 ? 1 : 3;
            showVideoEnd(new VideoEndInfo(true, status, stopStatus));
        }
    }

    @Override
    public final void onJoinChatroom(boolean joined) {
        // Records the join result under CMIM when the video uses chat system two and under Rongyun
        // otherwise.
        if (videoInfo != null) {
            IMStats.getInstance().recordJoin(videoInfo.isChatSystemTwo() ? IMStats.IMType.CMIM : IMStats.IMType.Rongyun,
                    videoInfo.videoId, joined, joinStartRealtime);
        }
    }

    /**
     * The host answered our co-host request: the waiting state ends.
     */
    @Override
    public final void onHostCancelled(boolean isHostCancelled) {
        if (isHostCancelled) {
            showVcallWaiting(false);
            resetVcallMask();
        }
    }

    /**
     * The chat fragment passes on a back press it did not use.
     */
    @Override
    public final void onBannerShown(boolean shown) {
        handleBackPressed();
    }

    /**
     * The replay's play button restarted playback.
     */
    @Override
    public final void onLiveEnd() {
        hideLastFrameWhenPlaying();
    }

    @Override
    public final void onStateChanged(int starRate) {
        coinCount = starRate;
    }

    @Override
    public final void onAnchorInfo(String content, int level) {
        showToast2(content);
    }

    @Override
    public final void onLiveStart() {
    }

    @Override
    public final void updateCoinInfo(KCoinInfo coinInfo) {
        // Updates an end page that is already open and keeps the value for one created later.
        if (watchEndFragment != null) {
            watchEndFragment.coinInfo = coinInfo;
        }

        this.kCoinInfo = coinInfo;
    }

    public final Bitmap getLastFrame() {
        if (playerHolder == null) {
            return null;
        }
        return playerHolder.getLastFrame();
    }

    public final void showVideoEnd(VideoEndInfo endInfo) {
        // Local videos close the activity instead. Otherwise the end reason is recorded first, and
        // a dismissed or detached page stops there.
        if (videoInfo.isLocal()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).finishActWithAnim();
            }
            return;
        }

        isEnded = true;
        endedLive = endInfo.isLive;
        endErrorCode = endInfo.errorCode;

        if (dismissed) {
            return;
        }

        if (isNotAttached()) {
            return;
        }

        // The end page replaces frag_watch_end. Chat is hidden and its dialogs, animations and
        // chest flow released, statistics stop, the watch-length report goes out and IM is
        // released.
        dismissVcallInput();
        chatEnabled = false;
        TranslateManager.getInstance().release();

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        // Forces portrait, since ActivityInfo.SCREEN_ORIENTATION_PORTRAIT is 1, for the end page.
        activity.setRequestedOrientation(1);

        // The end page cannot be committed after the state was saved; keep it for onStart
        if (savedState && !ignoreSavedState) {
            pendingEndInfo = new Bundle();
            pendingEndInfo.putBoolean("bLive", endedLive);
            pendingEndInfo.putInt("error", endErrorCode);
            pendingEndInfo.putInt("stopStatus", endInfo.stopStatus);
            return;
        }

        MainThreadHandler.removeCallbacks(liveStatusPollRunnable);

        inVcall = false;
        dismissExitDialog();
        stopPlaybackStats();

        if (chatFragment != null) {
            chatFragment.setVisibleToUser(false);
            chatFragment.releaseDialogs();
            chatFragment.releaseAnimations();
            chatFragment.releaseChestFlow();
        }

        watchEndFragment = new WatchVideoEndFragment();
        watchEndFragment.coinInfo = kCoinInfo;
        // End parameters, such as the viewer total, are filled only when a chat fragment exists.
        if (chatFragment != null) {
            watchEndFragment.setEndParams(endErrorCode,
                    chatFragment != null ? chatFragment.getTotalViewers() : 0,
                    videoInfo, anchorAccount);
        }

        // The screen may turn off once the end page shows.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getChildFragmentManager().beginTransaction().replace(com.cmcm.shorts.R.id.frag_watch_end, watchEndFragment).commit();

        applyLoadingState(false, false);

        BaseTracer tracer;
        if (videoInfo != null) {
            long length = (System.currentTimeMillis() - playStartTime);
            if (0 != pauseTime) {
                bufferTime = bufferTime + (System.currentTimeMillis() - pauseTime);
            }
            pauseTime = 0;

            if (videoInfo.isStatusLive()) {
                tracer = new BaseTracerImpl("shorts_70001")
                        .put("kid", 2).put("liveid2", videoInfo.videoId)
                        .add("length", length)
                        .put("source", resolveSource())
                        .put("source2", resolveSourceAlt())
                        .put("userid2", AccountManager.getInstance().getUid())
                        .add("length2", bufferTime)
                        .put("k_top", topRank)
                        .put("fans", chatFragment != null ? (chatFragment.isFollowing ? "1" : "2") : fansState)
                        .put("is_verified", videoInfo.user_verify_type)
                        .put("isgame", videoInfo.vtype != 2 ? 1 : 2);
                tracer.report();
            } else if (videoInfo.isStatusDefault()) {
                tracer = new BaseTracerImpl("shorts_90002")
                        .put("liveid2", videoInfo.videoId).add("length", length);
                tracer.report();
            }
        }

        releaseIm();
        DelayManager.getInstance().cancelUnblockMessage();

        // Error code 3 is reported at once; any other code takes the delayed random path in
        // reportLeaveWatch.
        reportLeaveWatch(endErrorCode != 3);
        // Paging is locked now and enabled again 500 ms later, through setScrollEnabled's retry
        // rules.
        setScrollEnabled(false);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                setScrollEnabled(true);
            }
        }, 500L);
    }

    public final boolean handleBackPressed() {
        // Closes the topmost layer first: top contribution, product image, bonus user list, then
        // share picker. Returns true when the exit dialog is shown or already open, or when
        // comments or input are closed; in every other case it returns false, including after
        // closing an overlay or leaving the page.
        boolean handled = true;
        if (topContributionFragment != null && topContributionFragment.visible) {
            removeTopContribution();
        } else if (productImageFragment != null && productImageFragment.active) {
            if (productImageFragment != null) {
                getChildFragmentManager().beginTransaction().remove(productImageFragment).commit();
                productImageFragment = null;
            }
        } else if (bonusUserFragment != null && bonusUserFragment.viewsReady) {
            if (bonusUserFragment != null) {
                bonusUserFragment.viewsReady = false;
                getChildFragmentManager().beginTransaction().remove(bonusUserFragment).commit();
                bonusUserFragment = null;
                setChatPaused(true);
            }
            setScrollEnabled(true);
        } else if (groupShareFragment != null && groupShareFragment.loading) {
            if (groupShareFragment != null) {
                GroupShareSelectFragment shareFragment = groupShareFragment;
                MainThreadHandler.post(new GroupShareSelectFragment$7(shareFragment));
                shareFragment.loading = false;
                getChildFragmentManager().beginTransaction().remove(groupShareFragment).commit();
                groupShareFragment = null;
                setChatPaused(true);
            }
            setScrollEnabled(true);
        } else {
            dismissVcallInput();
            // In a live vcall, back asks for confirmation first. Yes marks a user stop and passes
            // back to the activity, and the dialog clears its own field when dismissed; a press
            // while it is open returns true without a new dialog.
            if (videoInfo != null && videoInfo.isStatusLive() && inVcall) {
                if (exitDialog == null) {
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(act);
                    builder.setMessage(com.cmcm.shorts.R.string.watch_stop_confirm_msg);
                    builder.setPositiveButton(com.cmcm.shorts.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    userStopped = true;
                                    dialog.dismiss();
                                    if (act != null) {
                                        act.setResult(-1);
                                        act.onBackPressed();
                                    }
                                }
                            });
                    builder.setNegativeButton(com.cmcm.shorts.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    exitDialog = builder.create();
                    exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            exitDialog = null;
                        }
                    });
                    exitDialog.setCanceledOnTouchOutside(true);
                    exitDialog.show();
                    return true;
                }
                return handled;
            }

            // Bottom layout states 1 and 2 fall back to 0 first. After that, open comments close,
            // then visible input hides, and only then does back leave the page with result -1.
            if (chatFragment instanceof ChatFraCommon
                    && ((ChatFraCommon) chatFragment).getBottomLayout() != null
                    && (((ChatFraCommon) chatFragment).getBottomLayout().state == 1
                    || ((ChatFraCommon) chatFragment).getBottomLayout().state == 2)) {
                ((ChatFraCommon) chatFragment).getBottomLayout().setState(0);
            } else {
                if (chatFragment instanceof ChatFraCommon
                        && ((ChatFraCommon) chatFragment).commentsContainer != null
                        && ((ChatFraCommon) chatFragment).commentsContainer.getVisibility() == View.VISIBLE) {
                    ((ChatFraCommon) chatFragment).closeComments();
                    return true;
                }

                if (chatFragment != null && chatFragment instanceof ChatFraCommon
                        && ((ChatFraCommon) chatFragment).isInputShowing()) {
                    ChatFraCommon fra1 = (ChatFraCommon) chatFragment;
                    if (fra1.isInputShowing()) {
                        fra1.hideInput();
                        return true;
                    }
                    return handled;
                }

                userStopped = true;

                if (act != null) {
                    act.setResult(-1);
                    act.onBackPressed();
                }
            }
        }

        return false;
    }

    private void dismissExitDialog() {
        // Cancels the exit dialog and drops the reference; its dismiss listener would clear the
        // field as well.
        if (exitDialog != null) {
            exitDialog.cancel();
            exitDialog = null;
        }
    }

    public final void onCloseClick(boolean fromReplayPageBack) {
        // Sends IM statistics and the close report, with end 2 when the end page shows and 1
        // otherwise, sets the activity result, then closes through the activity.
        dismissVcallInput();
        reportImStats();
        userStopped = true;

        if (videoInfo != null && !videoInfo.isShortVideo) {
            (isWatchEndShown() ? new BaseTracerImpl("shorts_90012").put("liveid2", videoInfo.videoId).put("end", 2)
                    : new BaseTracerImpl("shorts_90012").put("liveid2", videoInfo.videoId).put("end", 1)).report();
        }

        String.format("closeClick: ");
        if (act instanceof CMVideoPlayerActivity) {
            int newpos = ((CMVideoPlayerActivity) act).mCurrentSelectedPage;
            String.format("closeClick: newpos =%d", Integer.valueOf(newpos));
            Intent intent0 = new Intent();
            intent0.putExtra("param_currentpage", newpos);
            act.setResult(-1, intent0);
        }

        // Unless the close comes from a replay page's back, this result with delect_last_data
        // replaces the page result set just above, since setResult keeps only the last call.
        if (!fromReplayPageBack) {
            Intent intent = new Intent();
            intent.putExtra("delect_last_data", true);
            act.setResult(-1, intent);
        }

        if (getActivity() instanceof IPlayerFragment) {
            ((IPlayerFragment) getActivity()).closePlayer();
        }
    }

    public final void setCurrentPage(int cPage) {
        currentPage = cPage;
    }

    @Override
    public void onPlayerPrepared() {
        // Clears the retry count and stamps the prepare delay from startTime, then tells the chat
        // the host is ready.
        playerPrepared = true;

        retryCount = 0;

        firstPlayTime = System.currentTimeMillis();

        prepareDelayMs = System.currentTimeMillis() - startTime;
        if (chatFragment != null) {
            chatFragment.onHostReady();
        }
        loadDuration = System.currentTimeMillis() - createTime;

        if (videoInfo != null) {
            // kid is "1" for live, "2" for a replay that is not short, and "3" for a short video.
            new BaseTracerImpl("shorts_140002")
                    .put("kid", videoInfo.isStatusLive() ? "1" : (!videoInfo.isShortVideo ? "2" : "3"))
                    .put("status", "1").add("wtime", prepareDelayMs)
                    .put("errno", 0).put("errmsg", "")
                    .put("liveid2", videoInfo.videoId)
                    .put("streamname", extractHost(videoInfo.videosrc))
                    .put("serverip", DnsCache.getInstance().getHostAddress(
                            extractHost(videoInfo.videosrc)))
                    .report();
        }

        if (videoInfo != null && videoInfo.isShortVideo) {
            new BaseTracerImpl("shorts_video_loading")
                    .put("videoid", videoInfo.videoId)
                    .put("isok", 1)
                    .add("delay", prepareDelayMs)
                    .put("failreason", "")
                    .report();
        }

        // Live streams send a vcall user query, whose answer is ignored, and stop here; the ad
        // pause below applies only to non-live videos.
        if (videoInfo.isStatusLive()) {
            VCallUserQueryMessage msg = new VCallUserQueryMessage(
                    videoInfo.videoId,
                    new AsyncActionCallback() {
                        @Override
                        public final void onResult(int result, Object data) {
                        }
                    });
            HttpManager.getInstance().add(msg);
            return;
        }

        playerReady = true;
        // Once the player can pause and an ad was requested, playback is held until the ad
        // callback sets adFinished.
        if (playerHolder != null && playerHolder.canPause() && needsAd) {
            new StringBuilder("Pause Video function....the mHaveAdFinished is: ")
                    .append(adFinished);
            if (!adFinished) {
                playerHolder.pause();
            }
        }
    }

    private boolean isAdEligible() {
        // Eligible only for someone else's non-live, non-short video opened from entry source 2,
        // and when the ad availability code is not 400.
        return !TextUtils.equals(videoInfo.userId, myUid)
                && stemFrom == 2
                && !videoInfo.isStatusLive()
                && !videoInfo.isShortVideo
                && AdDispatcherUtil.checkUnityAdAvailable() != 400;
    }

    @Override
    public void onPlayerEnd() {
        // The first end of a visit stores the buffering statistics for the short video stop-count
        // report.
        if (!endedReported) {
            endedReported = true;

            if (playerHolder != null
                    && playerHolder.getStats() != null) {
                cachedBlockCount = playerHolder.getStats().bufferingCount;
                cachedStopTime = playerHolder.getStats().getTotalBufferingTime();
            }
        }

        reportGrade();

        // A replay that is not short shows the end page with (false, 0, 1), and a live stream
        // schedules a status poll 10 to 30 s later.
        if (videoInfo != null && !videoInfo.isStatusLive() &&
                !videoInfo.isShortVideo && !isWatchEndShown()) {
            showVideoEnd(new VideoEndInfo(false, 0, 1));
        }

        if (videoInfo != null && videoInfo.isStatusLive()) {
            MainThreadHandler.postDelayed(liveStatusPollRunnable, randomDelay());
        }

        // Short videos loop when they reach the end
        if (videoInfo != null && !videoInfo.isStatusLive()
                && videoInfo.isShortVideo) {
            // Short videos loop when they end; without a network only a failure toast shows.
            if (!NetworkUtil.isNetworkAvailable(act)) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(CMVideoPlayerFragment.this.act, com.cmcm.shorts.R.string.operate_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            // No loop while pausedForResume is set; onResume restarts the player then.
            if (!pausedForResume && playerHolder != null && !playerHolder.isPlaying()) {
                playerHolder.start();
            }
        }
    }

    private boolean isWatchEndShown() {
        // True only when an end page exists and its view is visible.
        return watchEndFragment != null
                && watchEndFragment.isViewVisible();
    }

    @Override
    public void onPlayerError(int what, int extra) {
        // Errors on a dismissed page are ignored. Short videos only report the failure and its
        // what,extra pair, with no end page or retry.
        if (dismissed) {
            return;
        }

        if (videoInfo != null && videoInfo.isShortVideo) {
            new BaseTracerImpl("shorts_video_loading")
                    .put("videoid", videoInfo.videoId).put("isok", 2)
                    .add("delay", System.currentTimeMillis() - startTime)
                    .put("failreason", what + "," + extra)
                    .report();
            return;
        }

        // Error -110 is retried up to 3 times while IM is connected and no end page is showing.
        // The loading view comes back and `retryRunnable` is posted to restart playback.
        // Any other case ends playback.
        if (what == -110 && !isWatchEndShown() &&
                retryCount < 3 && imStateMachine != null && imStateMachine.chatroomIM().isConnected()) {
            // Shows loading again without overwrite; the retry runs on the next main thread turn.
            applyLoadingStateWithFlags(true, false, false);

            if (playerHolder != null) {
                MainThreadHandler.post(retryRunnable);
            }

            retryCount += 1;

        } else {
            // Any other error records grade time and shows the end page with (false, 1, 3).
            reportGrade();
            if (!isWatchEndShown()) {
                showVideoEnd(new VideoEndInfo(false, 1, 3));
            }
        }

        // The error report measures from startTime and gives errno as what and errmsg as
        // what,extra.
        long length = System.currentTimeMillis() - startTime;
        if (videoInfo != null) {
            new BaseTracerImpl("shorts_140002")
                    .put("kid", videoInfo.isStatusLive() ? "1" : (!videoInfo.isShortVideo ? "2" : "3"))
                    .put("status", "2")
                    .add("wtime", length)
                    .put("errno", what)
                    .put("errmsg", what + "," + extra)
                    .put("liveid2", videoInfo.videoId)
                    .put("streamname", extractHost(videoInfo.videosrc))
                    .put("serverip", DnsCache.getInstance().getHostAddress(
                            extractHost(videoInfo.videosrc)))
                    .report();
        }
    }

    @Override
    public void onPlayerInfo(int what, int extra) {
        // Ignored until a chat fragment exists.
        KewlLiveLogger.log(logTag, " onPlayerInfo = what " + what + " extra == " + extra);

        if (chatFragment == null) {
            return;
        }

        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // The first rendered frame of a short video logs an event and starts the dwell-time
            // clock.
            if (!shortsStartReported && videoInfo != null && videoInfo.isShortVideo) {
                shortsStartReported = true;

                SpecificTracerReport.getInstance().addSimpleEvent(videoInfo.subtitle);
                leaveEventHelper.start(System.currentTimeMillis());
            }
        }

        // Buffering start opens a hidden span, tells the chat and schedules a live status poll 10
        // to 30 s later; buffering end closes the span and cancels that poll.
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            leaveEventHelper.beginHide(System.currentTimeMillis());
            if (chatFragment != null && videoInfo != null) {
                chatFragment.onLiveStat("buffering_begin", videoInfo.userId);
            }

            MainThreadHandler.postDelayed(liveStatusPollRunnable, randomDelay());
            return;
        }

        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            leaveEventHelper.endHide(System.currentTimeMillis());
            MainThreadHandler.removeCallbacks(liveStatusPollRunnable);
            if (chatFragment != null && videoInfo != null) {
                chatFragment.onLiveStat("buffering_end", videoInfo.userId);
            }
        }
    }

    /** Random delay between 10 and 30 seconds */
    private static long randomDelay() {
        Random random = new Random();
        double val = random.nextDouble();
        // A linear blend of 30000 and 10000 by val in [0, 1). val 0 gives 30000, and val 0.25
        // gives 22500 + 2500 = 25000. Values near 1 approach 10000, so the delay runs from just
        // above 10000 to 30000 ms.
        long delay = (long) ((1 - val) * 30000 + val * 10000);

        return delay;
    }

    /**
     * On each tick it replays chat for the position, sends the progress to uiHandler, and samples
     * and uploads live QoS. Ticks are ignored on a dismissed page or while the pager is dragged.
     */
    @Override
    public void onPlayerPlayingTick(long posMs, long durationMs) {
        if (dismissed) {
            return;
        }

        if (null != viewPager && viewPager.isDragging) {
            return;
        }
        new StringBuilder(" onPlayerPlayingTick current = ").append(posMs).append(" total = ").append(durationMs);
        // The replay start offset, in seconds, is turned into milliseconds and added: startTick
        // 120 with position 4500 gives tick 124500.
        long tick = videoInfo.startTick * 1000L + posMs;

        if (lastTick != tick && imStateMachine != null) {
            IMStateMachine machine = imStateMachine;
            ArrayList<ChatHistoryListResult.ChatData> history = machine.chatHistory;
            int[] cursor = machine.segmentPositions;
            boolean dispatched;
            // `replayHistory` writes its new read position into `cursor[2]`. It is copied back
            // so the next tick continues from there instead of rescanning the list.
            if (machine.replayHistory(tick, history, cursor, machine.chatHistoryIndex, null)) {
                machine.chatHistoryIndex = cursor[2];
                dispatched = true;
            } else {
                dispatched = false;
            }

            // Chat history not in memory: look it up in the downloaded segments
            if (!dispatched && machine.chatHistory != null) {
                // Finds the downloaded segment for this tick; with none, nothing is replayed.
                ChatHistorySegmentResult.ChatHistorySegment segment = ChatMsgSegmentManager.getInstance().findSegment(tick);
                if (segment != null) {
                    ChatRecordManager.getInstance();
                    // When the segment file is not on disk yet, the segment moves to the front of
                    // unsentSegments, with any earlier copy removed.
                    if (!ChatRecordManager.getSegmentFile(machine.videoId, "" + segment.timestamp).exists()) {
                        ArrayList<ChatHistorySegmentResult.ChatHistorySegment> pending = ChatMsgSegmentManager.getInstance().unsentSegments;
                        pending.remove(segment);
                        pending.add(0, segment);
                    } else {
                        ChatMsgSegmentManager segmentManager = ChatMsgSegmentManager.getInstance();
                        long segmentId = segment.timestamp;
                        ChatMsgSegmentRecordData data;
                        // The map and each segment's record data are created on first use, keyed
                        // by the segment timestamp.
                        if (segmentManager.recordMap == null) {
                            segmentManager.recordMap = new HashMap<>();
                            data = new ChatMsgSegmentRecordData();
                            segmentManager.recordMap.put(segmentId, data);
                        } else {
                            data = segmentManager.recordMap.get(segmentId);
                            if (data == null) {
                                data = new ChatMsgSegmentRecordData();
                                segmentManager.recordMap.put(segmentId, data);
                            }
                        }
                        // Records already parsed are replayed from the segment's own cursor.
                        // Otherwise the file is opened, read and parsed once, and the records are
                        // stored on the record data for later ticks.
                        if (data.records != null && data.records.size() > 0) {
                            int[] dataCursor = data.slots;
                            machine.replayHistory(tick, data.records, dataCursor, data.count, data);
                            data.count = dataCursor[2];
                        } else {
                            data.open(machine.videoId, segment.timestamp);
                            ArrayList<String> lines = data.readLines();
                            if (lines != null) {
                                ChatHistoryListResult result = ChatHistoryListResult.parse2(lines);
                                if (result != null && result.isSuccess()) {
                                    data.records = result.arrayList;
                                    int[] dataCursor = data.slots;
                                    machine.replayHistory(tick, data.records, dataCursor, data.count, data);
                                    data.count = dataCursor[2];
                                }
                            }
                        }
                    }
                }
            }
        }
        lastTick = tick;

        // Progress goes in whole seconds: 65400 of 180000 ms sends 65 and 180.
        if (playerHolder != null && playerHolder.isPlaying()
                && posMs >= 0 && durationMs > 0) {
            uiHandler.sendMessage(uiHandler.obtainMessage(201,
                    (int) (posMs / 1000), (int) (durationMs / 1000)));
        }

        // uiHandler ignores code 301.
        uiHandler.sendMessage(uiHandler.obtainMessage(301));

        // QoS runs only for live streams, since only they create qosMsg, and only while the holder
        // is playing.
        if (playerHolder == null || qosMsg == null || !playerHolder.isPlaying()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (qosPending || qosMsg.startTime <= 0
                || now - lastQosSend > 60000) {
            playerHolder.collectStats();

            LivePlayQosMsg msg = qosMsg;
            msg.measuring = false;

            // The two sample objects swap roles, so the previous sample keeps the last values and
            // the older object is overwritten with new ones.
            LivePlayQosMsg.RawSampleData swap = msg.previousSample;
            msg.previousSample = msg.latestSample;
            msg.latestSample = swap;

            // The fields are filled from the holder statistics under the names LivePlayQosMsg
            // uses. bufferedMillis takes the DNS time and stallCount the connect time. stallMillis
            // takes the first frame delay, frameCount the average delay and droppedFrames its
            // sample count. bitrate and startPosition take the buffering count and total, while
            // endPosition and dataBytes take video packets and bytes, and requestCount and
            // errorCount audio packets and bytes.
            if (msg.playStats != null) {
                long stm = msg.playStats.startTime;
                if (stm > 0) {
                    msg.latestSample.bufferedMillis = msg.playStats.dnsEndTime - msg.playStats.dnsStartTime;
                    msg.latestSample.stallCount = msg.playStats.connectTime - msg.playStats.dnsEndTime;
                    msg.latestSample.stallMillis = msg.playStats.firstFrameTime - stm;
                    msg.latestSample.frameCount = msg.playStats.averageDelay;
                    msg.latestSample.droppedFrames = msg.playStats.delaySampleCount;
                    msg.latestSample.bitrate = msg.playStats.bufferingCount;
                    msg.latestSample.startPosition = msg.playStats.getTotalBufferingTime();
                    msg.latestSample.endPosition = msg.playStats.videoPacketCount;
                    msg.latestSample.dataBytes = msg.playStats.videoPacketSize;
                    msg.latestSample.requestCount = msg.playStats.audioPacketCount;
                    msg.latestSample.errorCount = msg.playStats.audioPacketSize;
                    KewlPlayerVideoPlayStats liveStats = msg.playStats;
                    // Set when playback is not stopped but in a buffering spell that has been
                    // counted; the next payload adds one block for it.
                    msg.latestSample.isLive = !liveStats.isStopped() && liveStats.isBuffering()
                            && liveStats.bufferingCount > 0 && liveStats.bufferingCount > 0;
                    msg.latestSample.latency = stm;
                    long videoCacheTime = liveStats.videoCachedDuration;
                    // When no cached video duration is given, it is estimated from cached packets
                    // and output fps: 50 packets at 25 fps give 2000 ms.
                    msg.latestSample.jitter = videoCacheTime <= 0 && liveStats.videoCachedPackets > 0
                            && liveStats.videoCachedPackets > 0 && liveStats.videoOutputFps > 0.0F
                            ? Math.round(liveStats.videoCachedPackets * 1000.0 / liveStats.videoOutputFps)
                            : videoCacheTime;
                    msg.latestSample.packetLoss = msg.playStats.audioCachedDuration;
                    // The sample gets a timestamp only once the first frame delay is positive, so
                    // samples taken before the first frame keep the old one.
                    if (msg.latestSample.stallMillis > 0) {
                        msg.latestSample.timestamp = SystemClock.elapsedRealtime();
                    }
                }
            }

            // A payload is built only when the latest sample is newer than an earlier stamped one,
            // so two stamped samples are needed.
            if (msg.latestSample.timestamp > msg.previousSample.timestamp
                    && msg.previousSample.timestamp > 0) {
                msg.startTime = msg.latestSample.timestamp;

                String json = null;
                try {
                    JSONObject object = new JSONObject();
                    JSONArray items = new JSONArray();

                    JSONObject item = new JSONObject();
                    item.put("dnstime", msg.latestSample.bufferedMillis);
                    item.put("connectime", msg.latestSample.stallCount);
                    item.put("fstime", msg.latestSample.stallMillis);

                    // delaytime is the average over the new delay samples only. A previous average
                    // of 100 over 10 samples and a latest of 120 over 20 give (2400 − 1000) / (20
                    // − 10) = 140; with no new samples the latest average is sent.
                    long frameDelta = msg.latestSample.droppedFrames - msg.previousSample.droppedFrames;
                    long deltaSum = msg.latestSample.frameCount * msg.latestSample.droppedFrames
                            - msg.previousSample.frameCount * msg.previousSample.droppedFrames;
                    item.put("delaytime", frameDelta > 0 && deltaSum > 0 ? (deltaSum / frameDelta) : msg.latestSample.frameCount);

                    // Packet, byte and buffering fields are the differences between the two
                    // samples; sblocktime and sblockcnt carry the running totals.
                    item.put("vrp", msg.latestSample.endPosition - msg.previousSample.endPosition);
                    item.put("arp", msg.latestSample.requestCount - msg.previousSample.requestCount);
                    item.put("vrs", msg.latestSample.dataBytes - msg.previousSample.dataBytes);
                    item.put("ars", msg.latestSample.errorCount - msg.previousSample.errorCount);
                    item.put("blocktime", msg.latestSample.startPosition - msg.previousSample.startPosition);
                    item.put("blockcnt", msg.latestSample.bitrate - msg.previousSample.bitrate
                            + (msg.previousSample.isLive ? 1 : 0));
                    item.put("sblocktime", msg.latestSample.startPosition);
                    item.put("sblockcnt", msg.latestSample.bitrate);
                    // Time since the stamp stored in latency, never below zero.
                    item.put("t", Math.max(msg.latestSample.timestamp - msg.latestSample.latency, 0L));
                    item.put("vcache", msg.latestSample.jitter);
                    item.put("acache", msg.latestSample.packetLoss);
                    items.put(item);

                    object.put("ver", msg.streamId);
                    object.put("os", "android");
                    object.put("uid", msg.sessionId);
                    object.put("vid", msg.deviceId);
                    object.put("stat", items);
                    if (!TextUtils.isEmpty(msg.sourceTag)) {
                        object.put("playurl", msg.sourceTag);
                    }
                    if (!TextUtils.isEmpty(msg.pullTag)) {
                        object.put("serverip", msg.pullTag);
                    }

                    json = object.toString();
                } catch (JSONException ex) {
                }
                // The JSON is compressed, Base64-encoded, URL-encoded and sent as the form field
                // data; any failure leaves the message unarmed for this tick.
                boolean hasData = !TextUtils.isEmpty(json);
                String textData;
                try {
                    textData = hasData ? ("data=" + URLEncoder.encode(
                            Base64.encodeToString(LivePlayQosMsg.compress(json), Base64.DEFAULT), "utf-8")) : null;
                } catch (Exception err) {
                    textData = null;
                }
                if (!TextUtils.isEmpty(textData)) {
                    msg.setReqTextData(textData);
                    msg.measuring = true;
                }
            }
            // Forced sampling stops once the message has a start time.
            if (qosPending && qosMsg.startTime > 0) {
                qosPending = false;
            }
        }

        // Uploads at most once a minute by the sample clock, and only when the two samples lie
        // more than 30000 ms apart.
        if (qosMsg.measuring && qosMsg.startTime - lastQosSend > 60000) {
            lastQosSend = now;

            new StringBuilder("qosmsg.getStatsDuration:").append(qosMsg.getSampleDelta());
            if (qosMsg.getSampleDelta() > 30000) {
                HttpManager.getInstance().add(qosMsg);
            }
        }
    }

    @Override
    public void onPlayerLoadingShouldShow(boolean show) {
        KewlLiveLogger.log(logTag, "onPlayerLoadingShouldShow bShow = ".concat(String.valueOf(show)));
        // Player loading hints always go through without overwrite and with the fade.
        applyLoadingStateWithFlags(show, false, false);
    }

    private void reportPlayStats() {
        // Only live streams that are not short get the 140004 playback report.
        if (videoInfo == null || !videoInfo.isStatusLive()
                || playerHolder == null || videoInfo.isShortVideo) {
            return;
        }

        KewlPlayerVideoPlayStats stats = playerHolder.getStats();

        long startTime0 = stats.startTime;
        long videoCacheTime = Math.max(stats.firstVideoPacketTime - startTime0, 0);
        long audioCacheTime = Math.max(stats.firstAudioPacketTime - startTime0, 0);
        long cacheTime;
        // The first packet time uses the earlier of video and audio when both arrived, otherwise
        // whichever did: video 120 and audio 80 give 80, and video 120 with audio 0 gives 120.
        if (videoCacheTime > 0 && audioCacheTime > 0) {
            cacheTime = Math.min(videoCacheTime, audioCacheTime);
        } else {
            cacheTime = Math.max(videoCacheTime, audioCacheTime);
        }

        videoCacheTime = Math.max(stats.rtmpFirstVideoPacketTime - startTime0, 0);
        audioCacheTime = Math.max(stats.rtmpFirstAudioPacketTime - startTime0, 0);
        long cacheTime2;
        if (videoCacheTime > 0 && audioCacheTime > 0) {
            cacheTime2 = Math.min(videoCacheTime, audioCacheTime);
        } else {
            cacheTime2 = Math.max(videoCacheTime, audioCacheTime);
        }

        // EAGAIN reads per ten thousand packet reads: 25 of 1000 gives 250.
        long eagain = 0;
        if (stats.packetReadTries > 0) {
            eagain = Math.round(stats.readEagainCount * 10000.0 / stats.packetReadTries);
        }

        // playtime is in whole seconds from start to the later of user stop and play stop; the
        // other times are milliseconds after start, clamped at zero.
        new BaseTracerImpl("shorts_140004")
                .put("liveid2", videoInfo.videoId)
                .add("playtime", Math.max(Math.max(stats.userStopTime, stats.stopTime) - startTime0, 0) / 1000)
                .add("firsttime", Math.max(stats.firstFrameTime - startTime0, 0))
                .add("quittime", Math.max(stats.userStopTime - startTime0, 0))
                .add("playendtime", Math.max(stats.stopTime - startTime0, 0))
                .put("serverip", stats.serverIp)
                .add("vrecvsize", stats.videoPacketSize)
                .add("arecvsize", stats.audioPacketSize)
                .add("vrecvpack", stats.videoPacketCount)
                .add("arecvpack", stats.audioPacketCount)
                .add("blockcnt", stats.bufferingCount)
                .add("blocktime", stats.getTotalBufferingTime())
                .put("streamname", extractHost(videoInfo.videosrc))
                .add("dnstime", Math.max(stats.dnsEndTime - startTime0, 0))
                .add("connecttime", Math.max(stats.connectTime - startTime0, 0))
                .add("firstpkgtime", cacheTime)
                .add("blockquittime", stats.bufferingTimeWhenStop)
                .add("rtmpfirstpkg", cacheTime2)
                .add("eagain", eagain)
                .put("status", 0).report();

        // The second report is only sent when the stream carried SEI encode times and a non-zero
        // average delay exists.
        if (stats.firstEncodeTime == 0 || stats.averageDelay == 0) {
            return;
        }

        new BaseTracerImpl("shorts_140003")
                .put("keid", stats.firstEncodeTime + "," + Math.round(stats.averageDelay))
                .put("liveid2", videoInfo.videoId)
                .put("userid2", myUid != null ? myUid : "")
                .put("streamname", extractHost(videoInfo.videosrc))
                .report();
    }

    private void stopPlaybackStats() {
        // The stop is recorded as a user stop or a normal one according to userStopped, statistics
        // are collected and reported, the size listener is removed and any retry is cancelled.
        if (statsStopped) {
            return;
        }

        statsStopped = true;

        if (userStopped) {
            playerHolder.getStats().onUserStop();
        } else {
            playerHolder.getStats().onStop();
        }

        playerHolder.collectStats();

        reportPlayStats();
        playerHolder.setmScreenChangedListener(null);
        MainThreadHandler.removeCallbacks(retryRunnable);

        reportShortLeave();
    }

    private static String extractHost(String url) {
        // Host part of the url. Uri.parse throws NullPointerException on a null url, which maps to
        // an empty string, and a url without an authority gives null.
        try {
            return Uri.parse(url).getHost();
        } catch (NullPointerException ex) {
            return "";
        }
    }

    public final void hideLastFrameWhenPlaying() {
        // Checks every 100 ms and hides the frozen frame once the holder plays; it keeps
        // rescheduling while the holder is null or not playing.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (playerHolder != null && playerHolder.isPlaying()) {
                    showLastFrame(false);
                    return;
                }
                MainThreadHandler.postDelayed(this, 100L);
            }
        }, 100L);
    }

    public final void updateBeamLevel(String id, int level) {
        // Only raises the shown level, and only for the first overlay's uid.
        if (audienceLevelIcon != null && beamInfo != null && beamInfo.uid.equals(id) && beamInfo.level < level) {
            beamInfo.level = level;
            audienceLevelIcon.setImageBitmap(Commons.createLevelBadge(beamInfo.level));
        }
    }

    public final void reportWatch() {
        if (reportWatchPresenter != null && videoInfo != null) {
            reportWatchPresenter.reportWatch(videoInfo.vid);
        }
    }

    public final void showVcallWaiting(final boolean show) {
        // Only a hide call (show false) on a live page with the watch-live chat does any work. It
        // blurs the head icon into the waiting background, starts the ripple once with all its
        // rings visible, and begins frame capture.
        if (videoInfo != null) {
            if (!videoInfo.isStatusLive()) {
                return;
            }

            if (chatFragment != null && (chatFragment instanceof ChatFraWatchLive) && !show) {
                Bitmap bp = ImageUtils.viewToBitmap(headIcon);

                if (bp != null && bp.getWidth() > 0 && bp.getHeight() > 0) {
                    Bitmap blurred = Blur.blur(BitmapUtils.scale(bp, 0.25f, 0.25f), 8, true);
                    animLayout.setBackground(BitmapUtil.toDrawable(blurred));
                }

                MyRippleView ripple = this.rippleView;
                if (!ripple.running) {
                    for (MyRippleView.RippleView view : ripple.ripples) {
                        view.setVisibility(View.VISIBLE);
                    }
                    ripple.animatorSet.start();
                    ripple.running = true;
                }

                captureFrames();
                audienceView.isClickable();
            }
        }
    }

    /**
     * When the peer is this user, only the overlay at position 1 is updated. Otherwise the peer's
     * rectangle is stored, the overlay shown at position 0, and the chat shifted by the overlay
     * width.
     */
    @Override
    public final void showInterview(int posX, int posY, int sizeWidth, int sizeHeight, int canvasWidth,
                                  int canvasHeight, String peerUid, String peerAccountName, int vcallLevel) {
        if (myUid.equals(peerUid)) {
            updateBeamView(true, 1);
            return;
        }

        dismissVcallInput();

        showBeam(posX, posY, sizeWidth, sizeHeight, canvasWidth,
                canvasHeight, peerUid, peerAccountName, vcallLevel);

        updateBeamView(true, 0);

        if (chatFragment != null) {
            chatFragment.setOrientationMargin(beamInfo.viewWidth, 0);
        }
    }

    @Override
    public final void onInteractEnd() {
        // Ends the co-host view: on live pages the waiting state runs its hide path, chat margins
        // reset and the overlays hide.
        if (videoInfo != null) {
            showVcallWaiting(true);
        }

        if (chatFragment != null) {
            chatFragment.resetMessageMargin();
        }

        updateBeamView(false, 0);
    }

    @Override
    public final void onInteractFinish() {
        // On live pages this drops both overlay records, so the next showBeam starts with the
        // first slot.
        if (videoInfo != null) {
            if (!videoInfo.isStatusLive()) {
                return;
            }

            dismissVcallInput();
            beamInfo = null;
            secondBeamInfo = null;
        }
    }

    @Override
    public final void onEndUser(String requestId) {
        // When the first co-host leaves, the second moves into its slot; when the second leaves,
        // only its slot clears. The small mask then returns to thumbnail size below the preview,
        // and the layout listener only removes itself on the next layout pass.
        if (videoInfo != null) {
            if (!videoInfo.isStatusLive()) {
                return;
            }

            dismissVcallInput();

            if (beamInfo != null && requestId.equals(beamInfo.uid)) {
                updateBeamView(false, 0);
                if (secondBeamInfo != null) {
                    beamInfo = secondBeamInfo;
                    secondBeamInfo = null;
                } else {
                    beamInfo = null;
                }
                updateBeamView(true, 0);
            } else if (secondBeamInfo != null && requestId.equals(secondBeamInfo.uid)) {
                updateBeamView(false, 0);
                secondBeamInfo = null;
                updateBeamView(true, 0);
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vcallSmallMask.getLayoutParams();

            params.width = VcallDimensUtils.getThumbWidth();
            params.height = VcallDimensUtils.getThumbHeight();
            params.setMargins((int) (float) VcallDimensUtils.getLargeWidth(), (int) (float) VcallDimensUtils.getPreviewHeight(false), 0, 0);
            vcallSmallMask.setLayoutParams(params);
            vcallSmallMask.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the chat fragment, which may have started the activity.
        if (chatFragment != null) {
            chatFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final boolean dismissVcallInput() {
        if (chatFragment != null && chatFragment instanceof ChatFraWatchLive) {
            chatFragment.isAdded();
        }
        return false;
    }

    public final void reportImStats() {
        // Live only, with a video id. It records the current connect state of both IM types and
        // reports connect, join and timing.
        if (videoInfo == null || !videoInfo.isStatusLive()) {
            return;
        }
        if (TextUtils.isEmpty(videoInfo.videoId)) {
            return;
        }
        String sid = videoInfo.videoId;

        boolean needsCmim = IMStateMachine.isCmIm();
        boolean connected = RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
        IMStats.getInstance().recordConnect(IMStats.IMType.Rongyun, sid, connected);

        IMStats stats = IMStats.getInstance();
        IMStats.IMType type = IMStats.IMType.CMIM;
        CMIMDelegate.getInstance();
        stats.recordConnect(type, sid, CMIMDelegate.getInstance().isConnected());

        long initTime = IMStats.getInstance().getInitTime();
        long leftover = 0;
        long joinLength;
        if (initTime > 0) {
            long cmimTime = IMStats.getInstance().getConnectTime(IMStats.IMType.CMIM, sid);
            long rongTime = IMStats.getInstance().getConnectTime(IMStats.IMType.Rongyun, sid);

            // Takes the earliest non-zero connect time; with one zero, the other is used. For
            // example, CMIM 0 and Rongyun 500 pick Rongyun, while CMIM 300 and Rongyun 500 pick
            // CMIM. The join time comes from the type picked, and length is that connect time
            // minus init when positive.
            long earliest = Math.min(cmimTime, rongTime);
            long latest = Math.max(cmimTime, rongTime);
            if (earliest > 0) {
                latest = earliest;
            }
            joinLength = IMStats.getInstance().getJoinTime(
                    latest == cmimTime ? IMStats.IMType.CMIM : IMStats.IMType.Rongyun, sid);
            if (joinLength < 0) {
                joinLength = 0;
            }

            if (latest > initTime) {
                leftover = latest - initTime;
            }
        } else {
            joinLength = 0;
        }

        // 2 means yes and 1 means no, except connect_status, which uses 1 for connected and 2
        // otherwise.
        new BaseTracerImpl("shorts_im_status")
                .put("liveid2", sid)
                .put("conn", IMStats.getInstance().isConnected(IMStats.IMType.CMIM, sid) ? 2 : 1)
                .put("join2", IMStats.getInstance().isJoined(IMStats.IMType.CMIM, sid) ? 2 : 1)
                .put("rcconn", IMStats.getInstance().isConnected(IMStats.IMType.Rongyun, sid) ? 2 : 1)
                .put("rcjoin", IMStats.getInstance().isJoined(IMStats.IMType.Rongyun, sid) ? 2 : 1)
                .add("length", leftover)
                .add("length_join", joinLength)
                .put("connect_status", IMStats.getInstance().isConnected(IMStats.IMType.Rongyun, sid) ? 1 : 2)
                .report();

        // The send counts come from CMIM when the machine uses it, otherwise from Rongyun.
        if (needsCmim) {
            new BaseTracerImpl("shorts_im_send").put("liveid2", sid).put("rc", 1)
                    .put("total", IMStats.getInstance().getSendCount(IMStats.IMType.CMIM, sid))
                    .put("succ", IMStats.getInstance().getSendResultCount(IMStats.IMType.CMIM, sid, true))
                    .put("fail", IMStats.getInstance().getSendResultCount(IMStats.IMType.CMIM, sid, false)).report();
            return;
        }
        new BaseTracerImpl("shorts_im_send").put("liveid2", sid).put("rc", 2)
                .put("total", IMStats.getInstance().getSendCount(IMStats.IMType.Rongyun, sid))
                .put("succ", IMStats.getInstance().getSendResultCount(IMStats.IMType.Rongyun, sid, true))
                .put("fail", IMStats.getInstance().getSendResultCount(IMStats.IMType.Rongyun, sid, false)).report();
    }

    public final void updateBeamView(boolean show, int position) {
        // Live pages only. Without beam data both overlays hide. Position 0 uses the beam
        // rectangle; positions 1 and 2 copy the small mask's params with the preview height for
        // false or true. A distinct second co-host also gets its overlay.
        if (videoInfo != null && videoInfo.isStatusLive()) {
            if (!isAdded()) {
                return;
            }

            boolean hasBeamData = show && beamInfo != null;

            if (audienceView == null) {
                return;
            }

            hasBeam = hasBeamData;

            VCallAudienceView.getInstance().enabled = true;

            if (!hasBeamData) {
                audienceView.setVisibility(View.GONE);
                audienceView2.setVisibility(View.GONE);
                return;
            }

            if (position == 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(beamInfo.viewWidth,
                        beamInfo.viewHeight);
                params.leftMargin = beamInfo.left;
                params.topMargin = beamInfo.top;

                audienceView.setLayoutParams(params);
            } else if (position == 1) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) vcallSmallMask.getLayoutParams();
                FrameLayout.LayoutParams params = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    params = new FrameLayout.LayoutParams(layoutParams);
                }
                params.topMargin = VcallDimensUtils.getPreviewHeight(false);
                audienceView.setLayoutParams(params);
            } else if (position == 2) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) vcallSmallMask.getLayoutParams();
                FrameLayout.LayoutParams params = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    params = new FrameLayout.LayoutParams(layoutParams);
                }
                params.topMargin = VcallDimensUtils.getPreviewHeight(true);
                audienceView.setLayoutParams(params);
            }

            audienceNick.setText("" + beamInfo.nickName);
            audienceLevelIcon.setImageBitmap(Commons.createLevelBadge(beamInfo.level));
            audienceView.setVisibility(View.VISIBLE);

            if (secondBeamInfo != null && !TextUtils.isEmpty(secondBeamInfo.uid)) {
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                        secondBeamInfo.viewWidth, secondBeamInfo.viewHeight);
                params2.leftMargin = secondBeamInfo.left;
                params2.topMargin = secondBeamInfo.top;

                audienceView2.setLayoutParams(params2);
                audienceNick2.setText("" + secondBeamInfo.nickName);
                audienceLevelIcon2.setImageBitmap(Commons.createLevelBadge(secondBeamInfo.level));
                audienceView2.setVisibility(View.VISIBLE);
            }

            new BaseTracerImpl("shorts_beam_fanclick").put("fanclick", 1)
                    .put("liveid2", videoInfo.videoId)
                    .put("sdk_type", 2).report();
        }
    }

    public final void onBeamClick(int index) {
        // Opens the user action for the tapped co-host only when the chat is visible and that slot
        // holds a record, and logs fanclick 2.
        BaseTracerImpl impl;
        if (index == 0) {
            if (chatFragment == null || !chatFragment.isVisible() || beamInfo == null) {
                return;
            }
            chatFragment.onUserAction(beamInfo.uid, beamInfo.nickName);
            impl = new BaseTracerImpl("shorts_beam_fanclick");
        } else {
            if (chatFragment == null || !chatFragment.isVisible() || secondBeamInfo == null) {
                return;
            }
            chatFragment.onUserAction(secondBeamInfo.uid, secondBeamInfo.nickName);
            impl = new BaseTracerImpl("shorts_beam_fanclick");
        }
        impl.put("fanclick", 2)
                .put("liveid2", videoInfo.videoId)
                .put("sdk_type", 2).report();
    }

    /**
     * Converts the peer's canvas rectangle to a screen rectangle through VCallAudienceView. Slot 1
     * and remoteRect are used for a second, different uid; slot 0 and localRect otherwise. With no
     * holder or a zero screen size, nothing is stored.
     */
    public final void showBeam(int posX, int posY, int sizeWidth, int sizeHeight, int canvasWidth,
                               int canvasHeight, String peerUid, String peerAccountName, int vcallLevel) {
        if (this.playerHolder == null) {
            return;
        }

        int width = DimenUtils.getScreenWidth();
        int height = DimenUtils.getScreenRealHeight();
        if (width > 0) {
            if (height <= 0) {
                return;
            }

            Rect finalRect;
            if (beamInfo != null && !beamInfo.uid.equals(peerUid)) {
                VCallAudienceView.getInstance().updateRect(1, posX, posY, sizeWidth, sizeHeight, canvasWidth, canvasHeight, width, height);
                finalRect = VCallAudienceView.getInstance().remoteRect;
            } else {
                VCallAudienceView.getInstance().updateRect(0, posX, posY, sizeWidth, sizeHeight, canvasWidth, canvasHeight, width, height);
                finalRect = VCallAudienceView.getInstance().localRect;
            }

            BeamInfo info = new BeamInfo((byte) 0);
            info.canvasWidth = canvasWidth;
            info.canvasHeight = canvasHeight;
            info.posY = posY;
            info.posX = posX;
            info.sizeWidth = sizeWidth;
            info.sizeHeight = sizeHeight;
            info.uid = peerUid;
            info.nickName = peerAccountName;
            info.level = vcallLevel;
            info.left = (finalRect != null) ? finalRect.left : 0;
            info.top = (finalRect != null) ? finalRect.top : 0;
            info.viewWidth = (finalRect != null) ? finalRect.width() : 0;
            info.viewHeight = (finalRect != null) ? finalRect.height() : 0;
            // A new uid beside an existing first co-host goes into the second slot; otherwise the
            // first slot is replaced.
            if (beamInfo != null && !beamInfo.uid.equals(info.uid)) {
                secondBeamInfo = info;
            } else {
                beamInfo = info;
            }
        }
    }

    private void releaseTelephony() {
        // Stops listening only when a listener was registered, and sets it to null so a second
        // call does nothing.
        if (phoneListening && phoneListener != null) {
            phoneListening = false;

            TelephonyManager telephonyManager = (TelephonyManager) BloodEyeApplication.getInstance().getSystemService("phone");
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
    }

    private static void invokeCallback(VideoUtil.CommandDelegate.Callback callback, boolean success, Object result) {
        // Lets callers pass a null callback.
        if (callback != null) {
            callback.onResult(success, result);
        }
    }

    @Override
    public final void execute(VideoUtil.Command command, final VideoUtil.CommandDelegate.Callback callback) {
        // Only screenshots are handled, and only while the holder is in playback; every other case
        // answers false at once.
        if (playerHolder != null && playerHolder.isInPlaybackState()) {
            if (command == VideoUtil.Command.CMD_SCREENSHOT) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Bitmap image = getLastFrame();
                            if (null == image || image.getWidth() <= 0 || image.getHeight() <= 0) {
                                invokeCallback(callback, false, null);
                                return;
                            }

                            // The root's drawing cache supplies the overlay and is switched back
                            // to its earlier setting on each path. Any throwable answers false.
                            boolean cacheEnabled = rootView.isDrawingCacheEnabled();

                            rootView.setDrawingCacheEnabled(true);
                            Bitmap watermark = rootView.getDrawingCache();
                            if (watermark == null || watermark.getWidth() <= 0 || watermark.getHeight() <= 0) {
                                rootView.setDrawingCacheEnabled(cacheEnabled);
                                invokeCallback(callback, false, null);
                                return;
                            }

                            com.cmcm.util.BitmapUtil.getInstance();
                            // The overlay is scaled to 360 px wide: a 1080 px root gives 360 /
                            // 1080 ≈ 0.333.
                            Bitmap result = com.cmcm.util.BitmapUtil.overlayBitmap(image, watermark,
                                    360.0F / watermark.getWidth());

                            rootView.setDrawingCacheEnabled(cacheEnabled);

                            if (null == result) {
                                invokeCallback(callback, false, null);
                            } else {
                                invokeCallback(callback, true, result);
                            }
                        } catch (Throwable err) {
                            invokeCallback(callback, false, null);
                        }
                    }
                });
                return;
            }
            invokeCallback(callback, false, null);
            return;
        }
        invokeCallback(callback, false, null);
    }

    @Override
    public void onResume() {
        savedState = false;

        // After a stop with a frame kept, or a set resumeFlag, the frozen frame hides once
        // playback runs. A short video host that is stopped or paused does not restart the player.
        if (resumeFlag || pausedForResume) {
            hideLastFrameWhenPlaying();
            if (this.playerHolder != null) {
                if (getActivity() == null || !(getActivity() instanceof VideoShortActivity)
                        || !((VideoShortActivity) getActivity()).isStopped() && !((VideoShortActivity) getActivity()).isPaused) {
                    this.playerHolder.start();
                }
            }

            resumeFlag = false;
            pausedForResume = false;

            if (resumeFlag) {
                restoreAfterAd();
            }
        }

        super.onResume();
    }

    public static void refreshFestival() {
        // Queries festival activity for the current uid.
        FestivalInfoManager.getInstance().queryActivity(
                AccountManager.getInstance().getUid(),
                FestivalInfoManager.dialogCount);
    }

    private int resolveSource() {
        // Activity source type 4 wins. Otherwise stemFrom 1 maps to 99 and 13 to 11, and other
        // values pass through; for example, 13 gives 11.
        int source = stemFrom;

        IPlayerFragment fra = (IPlayerFragment) getActivity();
        if (fra != null && fra.getSourceType() == 4) {
            return fra.getSourceType();
        }
        if (stemFrom == 1) {
            HomePageDataMgr.getInstance();
            return 99;
        }
        return stemFrom == 13 ? 11 : source;
    }

    private int resolveSourceAlt() {
        // Same mapping as resolveSource without the activity's type 4 check.
        int source = stemFrom;
        if (stemFrom == 1) {
            HomePageDataMgr.getInstance();
            return 99;
        }
        return stemFrom == 13 ? 11 : source;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the watch-live chat receives permission results.
        if (chatFragment != null && (chatFragment instanceof ChatFraWatchLive)) {
            ((ChatFraWatchLive) chatFragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setScrollHeight(int height) {
        // Limits how far the pager may scroll; short videos use the full screen height.
        if (viewPager != null) {
            viewPager.setAvailableScrollHeight(height);
        }
    }

    public void onEventMainThread(VideoCacheMgr.EstimateResult result) {
        // Keeps only the estimate for this page's url.
        if (result != null && result.url != null && videoInfo != null && result.url.equals(videoInfo.videosrc)) {
            this.estimateResult = result;
        }
    }

    public void onEventMainThread(FinishActivityEvent event) {
        getActivity().finish();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (chatFragment != null && chatFragment instanceof ChatFraShortVideo) {
            // Only the short video chat is told about hidden changes.
            chatFragment.onHiddenChanged(hidden);
        }
    }

    public final void enablePlayCache() {
        if (playerHolder != null) {
            // Asks the holder for a play cache of 1000.
            playerHolder.setPlayCache(1000);
        }
    }

    public final void reportAbTest(int action, String vid, String feedid, int videoindex) {
        // Sent only inside the short video activity: action 1 on page start and 2 on first play.
        if (isShortActivity) {
            new StringBuilder("reportABTest: action ")
                    .append(action).append(" videoid ").append(vid)
                    .append(" feedid ").append(feedid).append(" videoindex ")
                    .append(videoindex);

            new BaseTracerImpl("shorts_fullvideo_show")
                    .put("action", action)
                    .put("videoid", vid)
                    .put("feedid", feedid)
                    .put("videoindex", videoindex)
                    .report();
        }
    }

    public static void launchWithCountry(Context context, VideoDataInfo videoInfo, VideoListDownloadWrapper wrapper, Bitmap bitmap, String country, int sex) {
        // Like launchPlayer, but with 16 as the entry source, the country added, and the sex
        // parameter sent as extra_stem_sex.
        if (videoInfo != null) {
            KewlPlayerVideoHolder holder = null;
            if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videosrc)) {
                holder = new KewlPlayerVideoHolder(context, CMVideoPlayerFragment.playerConfig, videoInfo.isShortVideo);
                holder.setVideoPath(videoInfo.getQualityUrl());
            }

            MonitorManager.getInstance().dispatch(MonitorManager.extraChannel, videoInfo.videoId);

            Intent intent = new Intent(context, CMVideoPlayerActivity.class);
            intent.putExtra("extra_maybe_online", false);
            intent.putExtra("extra_video_info", videoInfo);
            intent.putExtra("extra_stem_from", 16);
            if (holder != null) {
                String key = holder.registerInstance();
                intent.putExtra("extra_player_video_holder_" + videoInfo.videoId, key);
            }
            if (wrapper != null) {
                intent.putExtra("extra_player_video_download", wrapper.newRequestId());
            }
            if (bitmap != null) {
                String key = GlobalParamsUtil.getInstance().addParam(bitmap);
                intent.putExtra("extra_video_capture", key);
            }

            intent.putExtra("extra_start_country", country);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_stem_sex", sex);
            context.startActivity(intent);
        }
    }

    private void onAnchorAndChatReady() {
        if (!anchorReady && anchorAccount != null) {
            anchorReady = true;
            act.isFinish2();
        }
    }

    private void dismissPopup() {
        // Dismisses a showing popup and drops the reference.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private boolean shouldPausePlayer() {
        // Asks the activity when it is alive and a player host; otherwise it answers true.
        return isActivityAlive() && act instanceof IPlayerFragment
                ? ((IPlayerFragment) act).shouldPausePlayer() : true;
    }

    private void showHangupDialog() {
        // Created only while none is open; the dialog clears its field when dismissed. Yes clears
        // hangupPending and resets the small mask.
        if (hangupDialog == null) {
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(act);
            builder.setMessage(com.cmcm.shorts.R.string.vcall_hangup_confirm);
            builder.setPositiveButton(com.cmcm.shorts.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hangupPending = false;
                            resetVcallMask();
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(com.cmcm.shorts.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            hangupDialog = builder.create();
            hangupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hangupDialog = null;
                }
            });
            hangupDialog.setCanceledOnTouchOutside(true);
            hangupDialog.show();
        }
    }

    private void clearVcallMaskBackground() {
        // Clears the small mask background on a watch-live chat page.
        if (chatFragment != null && chatFragment instanceof ChatFraWatchLive && vcallSmallMask != null) {
            vcallSmallMask.setBackgroundResource(0);
        }
    }

    private void applyVcallMaskBackground() {
        // Copies the waiting-layout background onto the small mask on a watch-live chat page.
        if (chatFragment != null && chatFragment instanceof ChatFraWatchLive && vcallSmallMask != null && animLayout != null) {
            vcallSmallMask.setBackground(animLayout.getBackground());
        }
    }

    private void removeChatFragment() {
        // Marks the chat finished before removing it and setting the field to null.
        if (chatFragment != null && isActivityAlive()) {
            chatFragment.markFinished();
            getChildFragmentManager().beginTransaction().remove(chatFragment).commit();
            chatFragment = null;
        }
    }

    private void initImStateMachine() {
        // Starts IM statistics with the init time, then replaces any previous state machine with
        // one bound to the current chat fragment and registers it on EventBus. Room identity comes
        // from the current account and the video.
        KewlLiveLogger.log(logTag, "  imStateMachine = " + imStateMachine + " mVideoInfo = " + videoInfo);
        IMStats.getInstance().clear();
        IMStats.getInstance().setLong(IMStats.IMType.Unknown, "", IMStats.StatsItem.Init, SystemClock.elapsedRealtime());
        if (imStateMachine != null) {
            imStateMachine.destroy();
            imStateMachine = null;
        }
        imStateMachine = new IMStateMachine(act, chatFragment, this, videoInfo.isStatusLive(), videoInfo.msgUrl,
                videoInfo.isChatSystemTwo());
        IMStateMachine machine = imStateMachine;
        if (!EventBus.getDefault().isRegistered(machine)) {
            EventBus.getDefault().register(machine);
        }
        // Only live rooms start the chat room client; replays instead request the history segment
        // list below.
        if (!machine.isReplay) {
            ChatRoomClient.getInstance();
            ChatRoomClient.init();
        }

        IMStateMachine roomMachine = imStateMachine;
        String uid = AccountManager.getInstance().getCurrentAccount().uid;
        String videoId = videoInfo.videoId;
        String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
        String headImgUrl = AccountManager.getInstance().getCurrentAccount().headImgUrl;
        String userId = videoInfo.userId;
        int isVerified = AccountManager.getInstance().getCurrentAccount().is_verified;
        boolean useCmIm = videoInfo.isChatSystemTwo();
        roomMachine.uid = uid;
        roomMachine.videoId = videoId;
        IMStateMachine.tag = roomMachine.videoId;
        IMStateMachine.useCmIm = useCmIm;
        roomMachine.nickName = nickName;
        roomMachine.headImgUrl = headImgUrl;
        roomMachine.anchorUid = userId;
        roomMachine.roomType = isVerified;
        // A live room with a video id requests the icon list of viewers, holding only a weak
        // reference to the machine.
        if (!TextUtils.isEmpty(roomMachine.videoId) && !roomMachine.isReplay) {
            WeakReference<IMStateMachine> reference = new WeakReference<>(roomMachine);
            ChatRequestManager manager = ChatRequestManager.getInstance();
            RequestIconList list = new RequestIconList(ChatRequestManager.videoSortUsersUrl, roomMachine.anchorUid,
                    roomMachine.videoId, new IconListCallback(manager, new IMStateMachine$5(roomMachine, reference)));
            HttpManager.getInstance().add(list);
        }
        if (roomMachine.isReplay) {
            ChatHistorySegmentResult result = new ChatHistorySegmentResult(roomMachine.videoId,
                    new IMStateMachine$6(roomMachine));
            HttpManager.getInstance().add(result);
        }


        // Nearby flag: the viewer is within 30 km of the broadcast location
        IMStateMachine nearbyMachine = imStateMachine;
        NearbyJoinManager nearbyManager = NearbyJoinManager.getInstance();
        VideoDataInfo info = videoInfo;
        boolean nearby;
        // Coordinates of 0.0 or a video already in the join list give flag 0, so the flag is set
        // once per video. For example, a viewer 12 km away gets flag 1 and the id is added.
        if (info != null && info.lat != 0.0 && info.lnt != 0.0 && !nearbyManager.nearbyJoinList.contains(info.videoId)) {
            Location location = LocationUtil.getInstance().getLastLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double distance = NearbyJoinManager.distanceMeters(location.getLongitude(), latitude, info.lnt, info.lat);
                System.out.println("===========distance=================".concat(String.valueOf(distance)));
                if (distance <= 30000.0) {
                    nearbyManager.nearbyJoinList.add(info.videoId);
                    nearby = true;
                } else {
                    nearby = false;
                }
            } else {
                nearby = false;
            }
        } else {
            nearby = false;
        }
        nearbyMachine.chatroomFlag = nearby ? 1 : 0;

        if (videoInfo.isStatusLive()) {
            // A connected IM joins the room now; otherwise it connects, and `onChatroomConnected` joins
            // later.
            if (imStateMachine.chatroomIM().isConnected()) {
                joinStartRealtime = SystemClock.elapsedRealtime();
                IMStateMachine joinMachine = imStateMachine;
                String joinUid = AccountManager.getInstance().getCurrentAccount().uid;
                String joinVideoId = videoInfo.videoId;
                String joinNickName = AccountManager.getInstance().getCurrentAccount().nickName;
                String joinHeadImgUrl = AccountManager.getInstance().getCurrentAccount().headImgUrl;
                int joinVerified = AccountManager.getInstance().getCurrentAccount().is_verified;
                boolean joinUseCmIm = videoInfo.isChatSystemTwo();
                joinMachine.uid = joinUid;
                joinMachine.videoId = joinVideoId;
                IMStateMachine.tag = joinMachine.videoId;
                IMStateMachine.useCmIm = joinUseCmIm;
                joinMachine.nickName = joinNickName;
                joinMachine.headImgUrl = joinHeadImgUrl;
                joinMachine.roomType = joinVerified;
                joinMachine.joinStartTime = System.currentTimeMillis();
                joinMachine.connectChatRoom();
            } else {
                joinStartRealtime = SystemClock.elapsedRealtime();
                imStateMachine.connectChatRoom();
            }
        }

        // Registers this fragment, through a weak reference, as VideoUtil's command handler for
        // this video under the write lock; releaseIm clears it only while the video id still
        // matches.
        VideoUtil util = VideoUtil.getInstance();
        String commandVideoId = videoInfo.videoId;
        String commandUserId = videoInfo.userId;
        boolean isLive = videoInfo.isStatusLive();
        if (!TextUtils.isEmpty(commandVideoId) && !TextUtils.isEmpty(commandUserId)) {
            util.lock.writeLock().lock();
            util.filePath = commandVideoId;
            util.outputPath = commandUserId;
            util.recording = isLive;
            util.commandDelegate = new WeakReference<>(this);
            util.lock.writeLock().unlock();
        }
    }

    private void initVcallViews() {
        // Binds the small mask, camera controls, loading rotation, the two co-host overlays and
        // the waiting layout. The user's head image loads with the default icon as fallback.
        vcallContainer = (ViewGroup) playerViewRoot.findViewById(com.cmcm.shorts.R.id.vcall_container);
        vcallSmallMask = (ViewGroup) playerViewRoot.findViewById(com.cmcm.shorts.R.id.vcall_small_mask);
        vcallSmallMask.setOnClickListener(vcallClickListener);
        vcallSmallMaskImg = (AsyncImageView) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_img);
        vcallSmallMaskCover = vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_cover);
        vcallSmallMaskProgress = (ImageView) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_progress);
        vcallSmallMaskClose = (ImageView) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_close);
        vcallSmallMaskClose.setOnClickListener(hangupClickListener);
        cameraLayout = (ViewGroup) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_camera_layout);
        cameraLayout.setVisibility(View.GONE);
        cameraDownButton = (ImageView) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_camera_down);
        cameraDownButton.setOnClickListener(vcallClickListener);
        cameraSwitchButton = (ImageView) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_camera_switch);
        cameraSwitchButton.setOnClickListener(vcallClickListener);
        cameraOpenIcon = (ImageView) vcallSmallMask.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_camera_open);
        cameraOpenIcon.setOnClickListener(vcallClickListener);
        cameraOpenIcon.setVisibility(View.GONE);
        // Rotates about its own center every 2000 ms, repeating without
        // end and restarting each turn.
        loadingRotateAnim = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        loadingRotateAnim.setDuration(2000L);
        loadingRotateAnim.setRepeatCount(Animation.INFINITE);
        loadingRotateAnim.setRepeatMode(Animation.RESTART);
        loadingRotateAnim.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        audienceView = (ViewGroup) playerViewRoot.findViewById(com.cmcm.shorts.R.id.vcall_audience);
        audienceLevelIcon = (ImageView) audienceView.findViewById(com.cmcm.shorts.R.id.vcall_audience_level);
        audienceNick = (TextView) audienceView.findViewById(com.cmcm.shorts.R.id.vcall_audience_nick);
        audienceView2 = (ViewGroup) playerViewRoot.findViewById(com.cmcm.shorts.R.id.vcall_audience2);
        audienceLevelIcon2 = (ImageView) audienceView2.findViewById(com.cmcm.shorts.R.id.vcall_audience_level2);
        audienceNick2 = (TextView) audienceView2.findViewById(com.cmcm.shorts.R.id.vcall_audience_nick2);
        // Taps open the user action for the first or second co-host.
        audienceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBeamClick(0);
            }
        });
        audienceView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBeamClick(1);
            }
        });
        // Both overlays start unclickable and the waiting layout invisible.
        audienceView.setClickable(false);
        audienceView2.setClickable(false);
        animLayout = playerViewRoot.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_anim_layout);
        rippleView = (MyRippleView) playerViewRoot.findViewById(com.cmcm.shorts.R.id.anim_view);
        headIcon = (RoundImageView) playerViewRoot.findViewById(com.cmcm.shorts.R.id.vcall_small_mask_head_icon);
        headIcon.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, com.cmcm.shorts.R.drawable.default_icon);
        animLayout.setVisibility(View.INVISIBLE);
    }

    private void startChat() {
        // Tells the chat its page is shown.
        if (chatFragment != null) {
            chatFragment.onPageShown();
        }
    }

    private void executePendingActions() {
        // Marks initialisation done, runs every queued action on the UI thread in order, then
        // empties the queue.
        if (pendingAction != null) {
            UIInitPendingAction action = pendingAction;
            action.initDone = true;
            new StringBuilder("======add executeAll mPendingRunnable.size() ").append(action.pendingActions.size());
            for (int index = 0; index < action.pendingActions.size(); index++) {
                MainThreadHandler.runOnUiThread(action.pendingActions.get(index));
            }
            action.pendingActions.clear();
        }
    }

    private void reportLiveEnter() {
        // Live streams only, and only for a running activity. It sends the enter report with
        // source, rank and fan state, tracks the audience in AppsFlyerHelper, and schedules the
        // runnable for 10 minutes later.
        if (videoInfo.isStatusLive()) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (activity.isDestroyed()) {
                    return;
                }

                new BaseTracerImpl("shorts_70002")
                        .put("kid", "2").put("liveid2", videoInfo.videoId)
                        .put("beauty", ConfigManager.getInstance().getInt("cfg_filter_type", 0))
                        .put("userid2", myUid)
                        .put("source", resolveSource())
                        .put("source2", resolveSourceAlt())
                        .put("k_top", topRank)
                        .put("fans", fansState)
                        .put("is_verified", videoInfo.user_verify_type)
                        .put("isgame", videoInfo.vtype == 2 ? 2 : 1).report();

                AppsFlyerHelper.getInstance();
                AppsFlyerHelper.trackAudience();
                // report again after 10 minutes of watching
                MainThreadHandler.postDelayed(facebookRunnable, 600000L);
            }
        }
    }

    private void resetVcallMask() {
        // Resets the small mask background and makes it clickable again.
        VCall.StopReason reason = VCall.StopReason.USER_QUIT;
        if (vcallSmallMask != null) {
            vcallSmallMask.setBackgroundResource(0);
            vcallSmallMask.setClickable(true);
        }
    }

    /**
     * Holds copies of the leave values, so the delayed send does not read fields that
     * triggerStartPlayer may have reset by then.
     */
    static final class ReportLeaveTask implements Runnable {
        private String userId;
        private String videoId;
        private long durationSeconds;
        private boolean replayFlag;
        private boolean firstFrameDelayed;
        private boolean isLive;
        private String statsSummary;

        public ReportLeaveTask(String userId, String videoId,
                               long durationSeconds, boolean replayFlag,
                               boolean firstFrameDelayed, boolean isLive,
                               String statsSummary) {
            this.userId = userId;
            this.videoId = videoId;
            this.durationSeconds = durationSeconds;
            this.replayFlag = replayFlag;
            this.firstFrameDelayed = firstFrameDelayed;
            this.isLive = isLive;
            this.statsSummary = statsSummary;
        }

        @Override
        public final void run() {
            NetVideoStatUtils.reportLeaveVideoWatch(userId, videoId,
                    durationSeconds, replayFlag, firstFrameDelayed, isLive,
                    statsSummary);
        }
    }

    /**
     * Identity and placement of one co-host overlay: the canvas, size and position fields as
     * received, and left, top and view sizes as the converted screen rectangle.
     */
    static final class BeamInfo {
        String uid;
        String nickName;
        int level;
        int canvasWidth;
        int canvasHeight;
        int sizeWidth;
        int sizeHeight;
        int posY;
        int posX;
        int viewWidth;
        int viewHeight;
        int left;
        int top;

        private BeamInfo() {
        }

        /**
         * Constructor for use by the enclosing class; the byte argument only selects this
         * overload.
         */
        BeamInfo(byte unused) {
            this();
        }
    }
}
