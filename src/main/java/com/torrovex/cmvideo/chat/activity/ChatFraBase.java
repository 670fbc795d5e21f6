/*
 * Runs the shared half of a live or replayed video room's chat overlay. Subclasses bind the views
 * and supply the abstract methods. Room messages enter through the public handlers (chat, joins,
 * gifts, praise, rank and fan changes, game events, heartbeats) and go to helper objects: the
 * message list controller, the avatar adapter, gift and flash animators, per-game managers and
 * TopFansMgr queues. Running counters (totalViewers, hotValue, starCount, anchorDiamond) only move
 * upward except through a few direct setters. Calls that arrive before their views exist are
 * wrapped as Runnables in pendingActions. onDestroy clears queues, handlers, animators and dialog
 * locks before calling super.
 */
package com.torrovex.cmvideo.chat.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cm.common.common.AsyncActionCallback;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.crash.ServiceConfigManager;
import com.cm.imageloader.AsyncImageView;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.dialog.InviteDialogManager;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.TopContributionFragmentNew;
import com.cmcm.game.christmas.TempletGame;
import com.cmcm.game.christmas.TempletGameAnimator;
import com.cmcm.game.christmas.TempletGameAnimator$2;
import com.cmcm.game.christmas.TempletGameAnimator$6;
import com.cmcm.game.christmas.TempletGameAnimator$7;
import com.cmcm.game.christmas.message.TempletRewardMsgContent;
import com.cmcm.game.christmas.util.ChristmasDialogManager;
import com.cmcm.game.halloween.HalloweenGame;
import com.cmcm.game.planet.PlanetGame;
import com.cmcm.game.planet.PlanetGameView;
import com.cmcm.game.planet.PlanetInfoDialog;
import com.cmcm.game.rob.RobGameManager;
import com.cmcm.game.rob.RobGameManagerCallback;
import com.cmcm.game.rob.message.RobGameRobMessage;
import com.cmcm.game.rob.view.RobGameView;
import com.cmcm.game.show.LiveShowGameManager;
import com.cmcm.game.show.view.LiveShowGameView;
import com.cmcm.game.voice.VoiceGame;
import com.cmcm.game.voice.message.AcitveAnnounceMessage;
import com.cmcm.game.voice.message.RankGameInfoMessage;
import com.cmcm.game.voice.util.LiveThroughDialogHelper;
import com.cmcm.game.voice.util.VoiceRankAndVoteDialogHelper;
import com.cmcm.game.voice.view.MyVoiceAnimator;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.record.game.GameFloatViewController;
import com.cmcm.record.game.GamePcInstrutionsAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.test.ChatroomTestCase;
import com.cmcm.test.ChatroomTestRunner;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.dialog.ThanksgivingDialog;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.guardin.GuardinInfoMessage;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.guardin.GuardinManager$4;
import com.cmcm.user.hostTag.HostTagListActivity;
import com.cmcm.user.shop.ShopBundle;
import com.cmcm.user.shop.ShopHandleMgr;
import com.cmcm.user.shop.TGBundle;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.AppsFlyerHelper;
import com.cmcm.util.FacebookHelper;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.MarqueeText;
import com.ralviria.ksyrecordsdk.SpecialGiftSurfaceView;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.ChatFilterManager;
import com.torrovex.cmvideo.chat.ChestManager;
import com.torrovex.cmvideo.chat.DanmakuManager;
import com.torrovex.cmvideo.chat.GhostAnimator;
import com.torrovex.cmvideo.chat.GiftAnimator;
import com.torrovex.cmvideo.chat.emoji.MsgInputFragment;
import com.torrovex.cmvideo.chat.frame.FrameAnimationView;
import com.torrovex.cmvideo.chat.gift.GiftShowItemBean;
import com.torrovex.cmvideo.chat.msgcontent.ActressAskFollowerMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMessageListController;
import com.torrovex.cmvideo.chat.msgcontent.ChatMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMultiMediaMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.DanmakuMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.FollowActressMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ForbidSpeakMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GhostGameStartMsg;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.HotValueMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LevelUpMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveShowMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.LiveShowStarMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetGameStartMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetGiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetStarRefreshMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PraiseCountMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PraiseMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PromoteProductMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.RankAnimationMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.RankRefreshMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.RoomStateHelper;
import com.torrovex.cmvideo.chat.msgcontent.ShareVideoMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.StarMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TempletGameStartMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TopFansRankMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.VoiceLiveThroughPopContent;
import com.torrovex.cmvideo.chat.myvoice.StarJoinChatroomBean;
import com.torrovex.cmvideo.chat.recycler.CustomRecyclerView;
import com.torrovex.cmvideo.chat.recycler.HeadIcon;
import com.torrovex.cmvideo.chat.recycler.HeadIconAdapter;
import com.torrovex.cmvideo.chat.request.ChatRequestManager;
import com.torrovex.cmvideo.chat.request.param.NewTaskLiveRefreshMessage;
import com.torrovex.cmvideo.chat.translate.IAudioTranslateListener;
import com.torrovex.cmvideo.chat.translate.TranslateManager;
import com.torrovex.cmvideo.chat.translate.message.TranslateData;
import com.torrovex.cmvideo.chat.translate.view.TranslateChatMsgDialog;
import com.torrovex.cmvideo.chat.translate.view.TranslateOneLineTextView;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.torrovex.cmvideo.chat.util.FlashEnterMgr;
import com.torrovex.cmvideo.chat.util.TopFansMgr;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog;
import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;
import com.torrovex.cmvideo.chat.view.LiveFamShopAnimation;
import com.torrovex.cmvideo.chat.view.PraiseView;
import com.raldetix.mojif.bqliveapp.BQLAnimationView;
import com.raldetix.mojif.bqliveapp.graphics.BQLPngSequencePlayer;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements every game, dispatcher and dialog delegate interface itself, so the managers it
 * creates (TempletGame, PlanetGame, RobGameManager, GuardinManager and others) call straight back
 * into this fragment. A subclass must provide showUserInfo, showHeadIcon, setInputVisible,
 * onChatReady and onChatStopped, and may override the empty hooks at the end.
 */
public abstract class ChatFraBase extends BaseFra implements TempletGame.Delegate, TempletGameAnimator.IChristmasAnimatorDelegate, HalloweenGame.Delegate, PlanetGame.Delegate, RobGameManager.RobGameInterface, RobGameView.RobGameViewInterface, LiveShowGameManager.LiveShowGameInterface, VoiceGame.IVoiceGameInterface, MyVoiceAnimator.VoiceAnimatorListener, LetterDispatcher.LetterReceiver, GuardinManager.GuardinInterface, DanmakuManager.IDanmakuOnClickListener, GhostAnimator.IGhostAnimatorDelegate, IChatInterface, ChatMessageListController.OnListClickListener, IAudioTranslateListener {

    /**
     * Values for viewMode. MODE_HIDDEN is what isInPlayMode tests; in that mode initTempletGame,
     * onBonus, onTopFansRank, onDanmakuClick and the planet marquee all do nothing. These are
     * non-final statics, so anything that reassigns them changes the meaning for every instance.
     */
    protected static int MODE_HIDDEN = 0;
    protected static int MODE_VISIBLE = 1;
    protected FrameLayout overlayLayout;
    public GhostAnimator ghostAnimator;
    protected HeadIconAdapter headIconAdapter;
    protected TextView onlineCountView;
    protected TextView viewCountView;
    protected AnchorDialog anchorDialog;
    /**
     * Speech, link and gift bans for the current viewer. setFlags writes all three; showMessage
     * also updates forbidSpeak when a ForbidSpeakMsgContent names the viewer's own uid.
     */
    protected boolean forbidSpeak;
    protected boolean forbidLink;
    protected boolean forbidGift;
    protected View inputContainer;
    protected MsgInputFragment msgInputFragment;
    /**
     * Built in initChatListController and posted to run once 40 seconds later; onDestroy removes
     * it so a late run cannot fire after the fragment is gone.
     */
    protected Runnable requestRunnable;
    protected TextView kcoinNumView;
    /**
     * Broadcaster diamond total shown in kcoinNumView. onGuardMessageShown and the heartbeat only
     * ever raise it with Math.max; setAnchorDiamond writes it directly.
     */
    protected int anchorDiamond;
    protected TextView starNumView;
    protected int starCount;
    protected int starRate;
    /**
     * Multiplier applied to a gift's gold value before it is added to starCount (updateStarCount)
     * or to an avatar's score (sendGiftToHeadIcon).
     */
    protected int goldRate;
    protected TextView shortIdView;
    protected String shortId;
    protected TextView bottomTipView;
    protected String roomCategory;
    protected String roomSource;
    protected HalloweenGame halloweenGame;
    protected ThanksgivingDialog thanksgivingDialog;
    protected FrameLayout voiceContainer;
    protected MyVoiceAnimator myVoiceAnimator;
    protected RankGameInfoMessage.RankGameStatusInfo rankGameStatus;
    protected FrameLayout voiceLayoutContainer;
    protected VoiceGame voiceGame;
    protected FrameLayout rankLayout;
    protected FrameLayout translateLayout;
    protected boolean gameTipShown;
    protected boolean replyMode;
    protected ViewStub gameTipStub;
    protected FrameLayout gameTipLayout;
    protected LinearLayout gameTipContent;
    protected CheckBox gameTipAlert;
    /**
     * Mirrors the check state of whichever alert checkbox was inflated (game tip or PC live). It
     * gates creation of the floating window in onStop and its removal in onResume, onDestroy and
     * removeGameFloat.
     */
    protected boolean gameAlertChecked;
    protected GameFloatViewController gameFloatController;
    protected ViewStub gamePcStub;
    protected FrameLayout gamePcLayout;
    protected LinearLayout gamePcContent;
    protected ViewGroup danmakuContainer;
    protected DanmakuManager danmakuManager;
    protected View shopView;
    /**
     * Borrowed in onViewCreated from the player activity's current fragment; it is never created
     * here.
     */
    SpecialGiftSurfaceView giftSurfaceView;
    protected FlashEnterMgr flashEnterMgr;
    protected View flashLayout;
    protected View flashBackground;
    protected View flashContent;
    protected TextView joinText;
    protected ImageView rankIcon;
    protected TextView rankNumText;
    protected View flashTopView;
    protected LowMemImageView flashIcon;
    protected FrameLayout levelUpContainer;
    protected FrameLayout levelUpView;
    protected ImageView levelImage;
    protected TextView levelNumText;
    protected ImageView[] levelStars;
    protected CaptureShare captureShare;
    protected CaptureShare.ScreenShotListener screenShotListener;
    protected CaptureShareDialog captureShareDialog;
    protected String pendingUrl;
    protected View kcoinPraiseContainer;
    protected View kcoinContainer;
    protected TextView praiseTopCount;
    protected FrameLayout gameRootLayout;
    protected TempletGame templetGame;
    protected TempletGameAnimator templetGameAnimator;
    protected ChristmasDialogManager christmasDialogManager;
    protected ViewStub planetStub;
    protected PlanetGame planetGame;
    protected PlanetGameView planetGameView;
    protected ChristmasDialogManager planetDialogManager;
    protected TopFansMgr planetTipQueue;
    protected LiveShowGameManager liveShowGameManager;
    protected ViewStub liveShowStub;
    protected Button liveShowStartButton;
    protected RobGameManager robGameManager;
    protected ViewStub robGameStub;
    protected InviteDialogManager inviteDialogManager;
    protected boolean gameLiveTipEnabled;
    protected boolean gamePcLiveEnabled;
    protected String bulletin;
    protected CheckBox testSwitch;
    protected ChatroomTestCase chatroomTestCase;
    protected RoundImageView guardHeadView;
    protected GuardinManager guardinManager;
    protected TextView gamePcInstText;
    protected String gamePcUrl;
    protected CheckBox gamePcAlertBox;
    protected ImageView hotRankIcon;
    protected boolean shortModeFlag;
    protected ViewStub topFansMineStub;
    protected View topFansMineView;
    protected TextView topFansMineDesc;
    protected LowMemImageView topFansMineCrown;
    protected ViewStub topFansAllStub;
    protected View topFansAllView;
    protected View topFansAllBg;
    protected TextView topFansAllDesc;
    protected RoundImageView topFansAllHead;
    protected LowMemImageView topFansCrown;
    protected LowMemImageView ribbon1;
    protected LowMemImageView ribbon2;
    protected LowMemImageView ribbon3;
    protected LowMemImageView ribbon4;
    protected TopFansMgr topFansAllMgr;
    protected TopFansMgr topFansMineMgr;
    private ViewStub voiceRankStub;
    private TranslateOneLineTextView translateTextView;
    private LinearLayout translateStatusLayout;
    /**
     * Stops removeGameFloat from removing the same window view twice. onStop sets it back to false
     * each time it adds a fresh floating window.
     */
    private boolean gameFloatRemoved;
    private PlanetInfoDialog planetInfoDialog;
    private LiveShowGameView liveShowGameView;
    private RobGameView robGameView;
    private AsyncImageView famLogoImage;
    private AsyncImageView promotionImage;
    private TextView promotionText;
    private View promotionTip;
    ValueAnimator adAnimator;
    /**
     * These three flags come from the host's live-stat strings in onLiveStat and together decide
     * hotBannerState.
     */
    private boolean anchorLeaveFlag;
    private boolean streamingPoor;
    private boolean bufferingFlag;
    protected View newTaskTip;
    protected ImageView newTaskIcon;
    protected ImageView newTaskDot;
    protected ViewGroup newTaskLayout;
    protected MarqueeText marqueeText;
    /**
     * Created fresh in onViewCreated. Anything that passes them on (initTempletGame,
     * onActiveChanged, showChatMsgTranslate) must run after that point or it hands on null.
     * onDestroy clears their owner.
     */
    protected ExclusiveDialogBaseManager.ExclusiveDialogLock guideLock;
    protected ExclusiveDialogBaseManager.ExclusiveDialogLock awardLock;
    // one lock for the room's dialogs that must not show together
    protected ExclusiveDialogBaseManager.ExclusiveDialogLock exclusiveLock = new ExclusiveDialogBaseManager.ExclusiveDialogLock();
    // the room's cover image url and title
    protected String roomCover;
    protected String roomTitle;
    protected TextView topicTipView;
    protected TextView msgView;
    protected LowMemImageView crownView;
    protected View flashEnterView;
    protected View contentView;
    protected FrameLayout gameContainer;
    AcitveAnnounceMessage.Result announceResult;
    private HeadIconAdapter.IconCallback iconCallback;
    ViewStub adStub;
    ImageView adImage;
    TextView adContent;
    private ViewFlipper viewFlipper;
    private ObjectAnimator levelUpAnimator;
    private ValueAnimator marqueeStartAnimator;
    private ValueAnimator marqueeEndAnimator;
    protected String anchorName;
    protected String anchorUrl;
    protected String hostUid;
    protected String vid;
    protected boolean isLiveMode = false;
    protected VideoDataInfo videoInfo;
    protected boolean isPlayback;
    protected AnchorDialogCacheManager anchorDialogCacheManager;
    protected ChatMsgFrameLayout chatMsgLayout;
    protected ChatMessageListController chatListController;
    protected LinearLayout topBarLayout;
    protected LinearLayout bottomBarLayout;
    protected GiftAnimator giftAnimator;
    protected BQLAnimationView bqlAnimationView;
    protected FrameAnimationView frameAnimationView;
    protected ChestManager chestManager;
    protected final int NOTIFY_DELAY = 500;
    protected int idleCount = 0;
    protected int retryCount = 0;
    /**
     * Starts true and is cleared once by markFinished.
     */
    protected AtomicBoolean isRunning = new AtomicBoolean(true);
    protected int roomMode = 2;
    public boolean isFollowed = false;
    PopupWindow popupWindow = null;
    PopupWindow popupWindow2 = null;
    protected int enterCount = 0;
    protected int leaveCount = 0;
    protected RecyclerView recyclerView = null;
    protected int totalViewers = 0;
    protected boolean showHotValue = false;
    protected int hotValue = 0;
    protected PraiseView praiseView = null;
    protected boolean isPraiseEnabled = false;
    protected TextView marqueeTipView = null;
    protected boolean ready = false;
    /**
     * Ids of the twelve stars in the level-up layout. showLevelUp indexes levelStars and its
     * ObjectAnimator array by position in this array, so order and length matter to the staged
     * star animation.
     */
    protected int[] levelStarIds = {R.id.level_star_0, R.id.level_star_1, R.id.level_star_2, R.id.level_star_3, R.id.level_star_4, R.id.level_star_5, R.id.level_star_6, R.id.level_star_7, R.id.level_star_8, R.id.level_star_9, R.id.level_star_10, R.id.level_star_11};
    protected boolean savedFlag = false;
    protected boolean started = true;
    protected boolean enableVoiceAnim = true;
    /**
     * releaseVoiceGame uses getAndSet(false) on this, so its teardown body runs at most once for
     * each time the flag is true.
     */
    private AtomicBoolean voiceGameRunning = new AtomicBoolean(false);
    /**
     * Flipped by showAnnounceAd's own guard, so at most one announcement is ever shown per
     * fragment instance.
     */
    AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Holds deferred calls (initTempletGame, dispatchJoin, setPraiseCount, margin changes) that
     * arrived before the views or managers they need were ready.
     */
    List<Runnable> pendingActions = new ArrayList<>();
    protected int viewMode = MODE_VISIBLE;
    protected boolean isVisibleToUser = true;
    private AtomicBoolean sendingFlag = new AtomicBoolean(false);
    private AtomicBoolean joiningFlag = new AtomicBoolean(false);
    GroupDetailBo groupDetail = null;
    private boolean promotionShown = false;
    private boolean groupPending = false;
    protected int gameLiveStyle = 2;
    public boolean liveBanned = false;
    /**
     * Room crowd level, set from videoInfo.roomstate in applyVideoInfo or from an
     * "anchor_hot_level" stat in onLiveStat, and pushed into ChatFilterManager in both places.
     */
    int roomState = 0;
    /**
     * One of 0, 100 or 200, computed in onLiveStat. It only changes when the computed value
     * differs, and bannerRunnable hands it to onRankChanged.
     */
    private int hotBannerState = 0;
    /**
     * Reads hotBannerState when it runs rather than when it is posted, so if two updates land
     * before it runs it reports only the latest.
     */
    private Runnable bannerRunnable = new Runnable() {
        @Override
        public final void run() {
            ChatFraBase.this.onRankChanged(ChatFraBase.this.hotBannerState);
        }
    };

    /**
     * Selects the marquee icon in showMarqueeTip: PLANET gets the planet icon, any other value the
     * hot-rank icon.
     */
    static final class TipType {
        public static final int PLANET = 2;
        public static final int HOT = 1;
        private final static int[] VALUES = new int[]{HOT, PLANET};

    }

    /**
     * FIFO of system texts waiting for marqueeTipView. It is filled by queueMarquee from any
     * thread and drained by marqueeShowRunnable; both touch it only while holding marqueeLock.
     */
    private Queue<String> marqueeQueue = new ArrayDeque<>();
    private final Object marqueeLock = new Object();
    /**
     * True from the moment a text is polled for display until the hide step finds the queue empty.
     * queueMarquee reads it to decide whether a show step must be posted.
     */
    private boolean marqueeShowing = false;

    /**
     * Shows one queued text and schedules its own hide. The flag is set inside the same lock as
     * the poll, so a concurrent queueMarquee cannot see an empty queue and also see marqueeShowing
     * false while a text is about to appear.
     */
    private Runnable marqueeShowRunnable = new Runnable() {
        @Override
        public final void run() {
            // Drops any other pending post of this same runnable, so a burst of queueMarquee calls
            // leads to one show step rather than several overlapping ones.
            MainThreadHandler.removeCallbacks(this);
            if (ChatFraBase.this.marqueeTipView == null) {
                return;
            }
            String text = null;
            synchronized (ChatFraBase.this.marqueeLock) {
                text = ChatFraBase.this.marqueeQueue.poll();
                if (text != null) {
                    ChatFraBase.this.marqueeShowing = true;
                }
            }
            if (text != null) {
                ChatFraBase.this.marqueeTipView.setText(text);
                ChatFraBase.this.marqueeTipView.setVisibility(View.VISIBLE);
                // Display time comes from remote config in seconds. For example, a value of 5
                // schedules the hide step 5000 ms later.
                MainThreadHandler.postDelayed(marqueeHideRunnable, RemoteConfig.getSysMsgShowTime() * 1000L);
            }
        }
    };
    /**
     * Called when a text's time is up. It peeks rather than polls: if another text waits, the show
     * step polls it and replaces the text without hiding the view in between, so the view stays
     * visible across consecutive texts.
     */
    private Runnable marqueeHideRunnable = new Runnable() {
        @Override
        public final void run() {
            MainThreadHandler.removeCallbacks(this);
            if (ChatFraBase.this.marqueeTipView == null) {
                return;
            }
            String text = null;
            synchronized (ChatFraBase.this.marqueeLock) {
                text = ChatFraBase.this.marqueeQueue.peek();
                if (text == null) {
                    // Cleared under the lock only when the queue is empty. A queueMarquee that
                    // runs after this sees false and posts its own show step.
                    ChatFraBase.this.marqueeShowing = false;
                }
            }
            if (text != null) {
                MainThreadHandler.post(marqueeShowRunnable);
                return;
            }
            ChatFraBase.this.marqueeTipView.setVisibility(View.GONE);
        }
    };

    /**
     * Receives each join picked by flashEnterMgr. It fills in the level badge and join text first,
     * then picks the animation from the parsed flag code: codes 2 and 3 play the weekly/daily
     * style flash (2 picks the week background, 3 the day one), and every other code plays the
     * normal join flash.
     */
    protected FlashEnterMgr.OnTriggerAnimListener flashListener = new FlashEnterMgr.OnTriggerAnimListener() {
        @Override
        public final void onTrigger(JoinChatroomMsgContent content) {
            ChatFraBase.this.updateFlashLevel(content);
            ChatFraBase.this.updateFlashJoinText(content);
            int flashType = AccountInfo.parseFlagCode(content.getCommonData().flags, content.getCommonData().flagType);
            if (flashType != 2 && flashType != 3) {
                ChatFraBase.this.playJoinFlash(content);
                return;
            }
            ChatFraBase.this.playWeeklyFlash(flashType);
        }
    };
    /**
     * these run from 0 to 1 and are shared by every flash; flashEnterMgr.onPlayFinished at the end
     * of each flash lets the next entrant play
     */
    protected ValueAnimator joinSlideIn = ValueAnimator.ofFloat(0.0F, 1.0F);
    protected ValueAnimator joinFadeOut = ValueAnimator.ofFloat(0.0F, 1.0F);
    protected ValueAnimator joinHoldAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
    /**
     * Weekly and daily flashes use only these two: slide-in, then fade-out after a 1500 ms start
     * delay. The normal join flash uses the three join animators, with joinHoldAnim as the pause
     * between slide and fade.
     */
    protected ValueAnimator weekSlideIn = ValueAnimator.ofFloat(0.0F, 1.0F);
    protected ValueAnimator weekFadeOut = ValueAnimator.ofFloat(0.0F, 1.0F);
    /**
     * Plays queued hot-rank and planet-star messages from planetTipQueue as a marquee. Any message
     * it decides not to show still calls postNextAnim, so one skipped item does not leave the
     * queue waiting. Shown items hand back later from the end or cancel listener in
     * showMarqueeTip.
     */
    protected TopFansMgr.OnTriggerAnimListener planetListener = new TopFansMgr.OnTriggerAnimListener() {
        @Override
        public final void onTrigger(Object msg) {
            String tip = null;
            int type = 0;
            if (msg instanceof HotValueMsgContent) {
                HotValueMsgContent h = (HotValueMsgContent) msg;
                // A hot-rank message is skipped when it belongs to another room, the marquee view
                // or activity is gone, or the rank is worse than 10. For example, rank 11 is
                // dropped and rank 10 is shown.
                if (h == null || !ChatFraBase.this.vid.equals(h.getVid()) || ChatFraBase.this.marqueeText == null || !ChatFraBase.this.isActivityAlive() || h.getHotRank() > 10) {
                    if (ChatFraBase.this.planetTipQueue != null) {
                        ChatFraBase.this.planetTipQueue.postNextAnim();
                    }
                    return;
                }

                int rank = h.getHotRank();
                int status = h.getStatus();
                // Rank 1 always gets the top-one text whatever its status. Otherwise status 0
                // means the rank rose and any other status means it dropped. For example, rank 4
                // with status 0 formats hot_rank_rised with the anchor name and 4.
                if (rank == 1) {
                    tip = ChatFraBase.this.getString(R.string.hot_top_one, ChatFraBase.this.anchorName);
                } else if (status == 0) {
                    tip = ChatFraBase.this.getString(R.string.hot_rank_rised, ChatFraBase.this.anchorName, rank);
                } else {
                    tip = ChatFraBase.this.getString(R.string.hot_rank_drop, ChatFraBase.this.anchorName, rank);
                }
                type = TipType.HOT;
            } else if (msg instanceof PlanetStarRefreshMsgContent) {
                PlanetStarRefreshMsgContent msgPlanetStarRefreshMsgContent = (PlanetStarRefreshMsgContent) msg;
                if (msgPlanetStarRefreshMsgContent == null || ChatFraBase.this.marqueeText == null || !ChatFraBase.this.isActivityAlive()) {
                    if (ChatFraBase.this.planetTipQueue != null) {
                        ChatFraBase.this.planetTipQueue.postNextAnim();
                    }
                    return;
                }
                // Formats the planet broadcast with the star's name and the current anchor name;
                // the type makes showMarqueeTip use the planet icon.
                tip = ChatFraBase.this.getString(R.string.planet_brodcast, msgPlanetStarRefreshMsgContent.getStarName(), ChatFraBase.this.anchorName);
                type = TipType.PLANET;
            } else {
                return;
            }

            ChatFraBase.this.showMarqueeTip(tip, type);
        }
    };

    /**
     * Fills and plays the shared top-3 fans banner. The whole description is drawn black except
     * the fan's name, which gets the rank's color. Rank 1 also shows the avatar with a border and
     * all four ribbons; ranks 2 and 3 hide the avatar and ribbons, so a previous rank-1 banner
     * does not leave them visible.
     */
    protected TopFansMgr.OnTriggerAnimListener topFansAllListener = new TopFansMgr.OnTriggerAnimListener() {
        @Override
        public final void onTrigger(Object msg) {
            if (!(msg instanceof TopFansRankMsgContent)) {
                return;
            }

            TopFansRankMsgContent content = (TopFansRankMsgContent) msg;

            // Bails out before touching views or resources when the activity is gone or the
            // fragment is detached, because getString and getResources need an attached fragment.
            if (ChatFraBase.this.getActivity() == null || ChatFraBase.this.getActivity().isDestroyed() || ChatFraBase.this.getActivity().isFinishing()) {
                return;
            }

            if (!ChatFraBase.this.isAdded())
                return;

            int rank = content.fansRank;
            String desc = ChatFraBase.this.getString(R.string.top_fans_all_top_desc, content.uname, rank);
            SpannableString spannableString = new SpannableString(desc);
            // The name's position inside the formatted string bounds the black spans and the
            // colored span. The localized string must contain content.uname verbatim for these
            // offsets to be valid.
            int prefixIndex = desc.indexOf(content.uname);
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, prefixIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), prefixIndex + content.uname.length(), desc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            switch (rank) {
                case 1:
                    ChatFraBase.this.topFansAllBg.setBackgroundResource(R.drawable.top_fans_all_top1_bg);
                    ChatFraBase.this.topFansCrown.setImageResource(R.drawable.live_room_person_top1);
                    ChatFraBase.this.topFansAllHead.loadImage(content.avatar, R.drawable.default_icon);
                    ChatFraBase.this.topFansAllHead.setVisibility(View.VISIBLE);
                    ChatFraBase.this.topFansAllHead.setBorder(DimenUtils.dpToPx(0.3F), -9684);
                    spannableString.setSpan(new ForegroundColorSpan(ChatFraBase.this.getResources().getColor(R.color.top_1)), prefixIndex, prefixIndex + content.uname.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ChatFraBase.this.topFansAllDesc.setText(spannableString);
                    ChatFraBase.this.ribbon1.setVisibility(View.VISIBLE);
                    ChatFraBase.this.ribbon2.setVisibility(View.VISIBLE);
                    ChatFraBase.this.ribbon3.setVisibility(View.VISIBLE);
                    ChatFraBase.this.ribbon4.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    ChatFraBase.this.topFansAllBg.setBackgroundResource(R.drawable.top_fans_all_top2_bg);
                    ChatFraBase.this.topFansCrown.setImageResource(R.drawable.live_room_person_top2);
                    spannableString.setSpan(new ForegroundColorSpan(ChatFraBase.this.getResources().getColor(R.color.top_2)), prefixIndex, prefixIndex + content.uname.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ChatFraBase.this.topFansAllDesc.setText(spannableString);
                    ChatFraBase.this.topFansAllHead.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon1.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon2.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon3.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon4.setVisibility(View.GONE);
                    break;
                case 3:
                    ChatFraBase.this.topFansAllBg.setBackgroundResource(R.drawable.top_fans_all_top3_bg);
                    ChatFraBase.this.topFansCrown.setImageResource(R.drawable.live_room_person_top3);
                    spannableString.setSpan(new ForegroundColorSpan(ChatFraBase.this.getResources().getColor(R.color.top_3)), prefixIndex, prefixIndex + content.uname.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ChatFraBase.this.topFansAllDesc.setText(spannableString);
                    ChatFraBase.this.topFansAllHead.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon1.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon2.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon3.setVisibility(View.GONE);
                    ChatFraBase.this.ribbon4.setVisibility(View.GONE);
                    break;
                // Ranks above 3 never reach this listener through onTopFansRank, so this case
                // leaves the banner as its previous rank styled it.
                default:
                    break;
            }
            ChatFraBase.this.animateTopFansPanel(ChatFraBase.this.topFansAllView, ChatFraBase.this.topFansAllMgr);
        }
    };

    /**
     * Fills and plays the viewer's own rank banner. Rank 1 gets a fixed text. Ranks 2 and 3 show
     * the rank and the gap to the next place, with a matching crown. Any other rank uses the
     * generic background and makes the crown INVISIBLE, which keeps its layout space so the text
     * does not shift.
     */
    protected TopFansMgr.OnTriggerAnimListener topFansMineListener = new TopFansMgr.OnTriggerAnimListener() {
        @Override
        public final void onTrigger(Object msg) {
            if (!(msg instanceof TopFansRankMsgContent)) {
                return;
            }
            TopFansRankMsgContent content = (TopFansRankMsgContent) msg;

            int rank = content.fansRank;
            switch (rank) {
                case 1:
                    ChatFraBase.this.topFansMineDesc.setText(R.string.top_fans_mine_top1);
                    ChatFraBase.this.topFansMineDesc.setBackgroundResource(R.drawable.top_fans_mine_top1_bg);
                    ChatFraBase.this.topFansMineCrown.setVisibility(View.VISIBLE);
                    ChatFraBase.this.topFansMineCrown.setImageResource(R.drawable.live_room_person_top1);
                    break;
                case 2:
                    ChatFraBase.this.topFansMineDesc.setText(ChatFraBase.this.getString(R.string.top_fans_mine_top_other, String.valueOf(rank), "" + content.gap));
                    ChatFraBase.this.topFansMineDesc.setBackgroundResource(R.drawable.top_fans_mine_top2_bg);
                    ChatFraBase.this.topFansMineCrown.setVisibility(View.VISIBLE);
                    ChatFraBase.this.topFansMineCrown.setImageResource(R.drawable.live_room_person_top2);
                    break;
                case 3:
                    ChatFraBase.this.topFansMineDesc.setText(ChatFraBase.this.getString(R.string.top_fans_mine_top_other, String.valueOf(rank), "" + content.gap));
                    ChatFraBase.this.topFansMineDesc.setBackgroundResource(R.drawable.top_fans_mine_top3_bg);
                    ChatFraBase.this.topFansMineCrown.setVisibility(View.VISIBLE);
                    ChatFraBase.this.topFansMineCrown.setImageResource(R.drawable.live_room_person_top3);
                    break;
                default:
                    ChatFraBase.this.topFansMineDesc.setText(ChatFraBase.this.getString(R.string.top_fans_mine_top_other, String.valueOf(rank), "" + content.gap));
                    ChatFraBase.this.topFansMineDesc.setBackgroundResource(R.drawable.top_fans_mine_top_other_bg);
                    ChatFraBase.this.topFansMineCrown.setVisibility(View.INVISIBLE);
                    break;
            }
            ChatFraBase.this.animateTopFansPanel(ChatFraBase.this.topFansMineView, ChatFraBase.this.topFansMineMgr);
        }
    };
    /**
     * Lets the anchor dialog's report flow attach the reported user's recent chat lines, built by
     * buildRecentMessages.
     */
    protected AnchorDialog.OnReportListener reportListener = new AnchorDialog.OnReportListener() {
        @Override
        public final String getReportSource(String uid) {
            return ChatFraBase.this.buildRecentMessages(uid);
        }
    };

    public ChatFraBase() {
    }

    /**
     * Only clears isRunning; it releases nothing.
     */
    public final void markFinished() {
        this.isRunning.set(false);
    }

    /**
     * Must run before initChatListController, initGameViews, initTempletGame and the click
     * handlers, since they read vid, hostUid, isLiveMode and isPlayback from these fields.
     */
    public final void setRoomInfo(String name, String url, String vid, boolean isLiveMode, String uid, boolean isPlayback, int roomMode, String roomCategory, String roomSource) {
        this.anchorName = name;
        this.anchorUrl = url;
        this.isLiveMode = isLiveMode;
        this.vid = vid;
        this.hostUid = uid;
        this.isPlayback = isPlayback;
        this.roomMode = roomMode;
        this.roomCategory = roomCategory;
        this.roomSource = roomSource;
    }

    /**
     * A null root is a no-op. The kcoin container and praise count are always made visible here.
     * The short id view is hidden, yet showShortId still posts its text update, so the id is ready
     * if a subclass shows the view later.
     */
    protected final void bindTopBar(View view, View.OnClickListener listener) {
        if (view == null) {
            return;
        }

        kcoinPraiseContainer = view.findViewById(R.id.kcoin_and_praise_container);
        kcoinContainer = view.findViewById(R.id.kcoin_container);
        praiseTopCount = (TextView) view.findViewById(R.id.chat_praise_top_count);
        kcoinNumView = (TextView) view.findViewById(R.id.kcoin_num);
        kcoinPraiseContainer.setOnClickListener(listener);

        int visibility = View.VISIBLE;
        kcoinContainer.setVisibility(visibility);
        praiseTopCount.setVisibility(visibility);

        shortIdView = (TextView) view.findViewById(R.id.shortid_iv);
        showShortId(shortId);
        shortIdView.setVisibility(View.GONE);

        starNumView = (TextView) view.findViewById(R.id.star_num);
        // Compound drawables set with setCompoundDrawables need explicit bounds. The star icon is
        // forced to an 11 dp square and the arrow keeps its intrinsic size.
        Drawable drawable = getResources().getDrawable(R.drawable.task_star_icon);
        int size = DimenUtils.dpToPx(11.0F);
        drawable.setBounds(0, 0, size, size);
        Drawable drawable2 = getResources().getDrawable(R.drawable.right_arrow);
        drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
        starNumView.setCompoundDrawables(drawable, null, drawable2, null);
        starNumView.setOnClickListener(listener);
    }

    /**
     * Without a total it adds newContribute times goldRate. With a total it keeps the larger of
     * the total and the current count, so a stale total never lowers it. For example, with
     * starCount 100 and goldRate 2, ("5", "") gives 110 and ("5", "90") leaves 100.
     * Integer.valueOf throws NumberFormatException on a non-numeric newContribute.
     */
    public final void updateStarCount(String newContribute, String newStarContribute) {
        if (starNumView != null) {
            int newStar = Integer.valueOf(newContribute);
            if (TextUtils.isEmpty(newStarContribute)) {
                starCount += newStar * goldRate;
            } else {
                int totalContribute = Integer.valueOf(newStarContribute);
                starCount = Math.max(totalContribute, starCount);
            }
            starNumView.setText(formatCount(starCount));
        }
    }

    /**
     * The game is stopped only if its running flag is still set. quitSafely lets messages already
     * queued on the worker looper finish before the thread ends. The reference is dropped in every
     * case, so a second call does nothing.
     */
    public final void markHalloweenFinished() {
        if (this.halloweenGame != null) {
            HalloweenGame game = this.halloweenGame;
            if (game.running.get()) {
                game.running.set(false);
                game.enabled = false;
                game.waiting = false;
                game.playing = true;
                if (game.workerThread != null) {
                    game.workerThread.quitSafely();
                }
                game.workerThread = null;
            }
            this.halloweenGame = null;
        }
    }


    /**
     * The info type is fixed to GAME_START, so the switch always takes its first case. The worker
     * message uses what 2, arg1 the animation type, arg2 the seconds left, and carries the start
     * message as obj.
     */
    public final void startGhostGame(GhostGameStartMsg gameStartMsg) {
        if (this.halloweenGame != null) {
            HalloweenGame game = this.halloweenGame;
            HalloweenGame.InfoType infoType = HalloweenGame.InfoType.GAME_START;
            int animationType = gameStartMsg.getAnimationType();
            int leftTime = gameStartMsg.getLeftTime();
            switch (infoType) {
                case GAME_START:
                    if (game.handler != null) {
                        game.handler.sendMessage(game.handler.obtainMessage(2, animationType, leftTime, gameStartMsg));
                    }
                    break;
                default:
                    return;
            }
        }
    }


    /**
     * The announcement request is made only outside playback. Its callback may run on another
     * thread, so it posts to MainThreadHandler and re-checks isActivityAlive before showAnnounceAd
     * touches views. The stubs are only looked up here; each is inflated later by the feature that
     * needs it.
     */
    public final void initGameViews(View view, boolean isPlayback) {
        gameRootLayout = (FrameLayout) view.findViewById(R.id.game_root_layout);
        this.isPlayback = isPlayback;
        voiceLayoutContainer = (FrameLayout) view.findViewById(R.id.voice_layout_container);
        if (!this.isPlayback) {
            adStub = (ViewStub) view.findViewById(R.id.voice_ad_layout);

            AcitveAnnounceMessage acitveAnnounceMessage = new AcitveAnnounceMessage(this.vid, new AsyncActionCallback() {
                @Override
                public void onResult(int result, Object obj) {
                    if (obj instanceof AcitveAnnounceMessage.Result) {
                        ChatFraBase.this.announceResult = (AcitveAnnounceMessage.Result) obj;
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (ChatFraBase.this.isActivityAlive()) {
                                    ChatFraBase.this.showAnnounceAd();
                                }
                            }
                        });
                    }
                }
            });
            HttpManager.getInstance().add(acitveAnnounceMessage);
        }
        voiceRankStub = (ViewStub) view.findViewById(R.id.voice_rank_layout);
        robGameStub = (ViewStub) view.findViewById(R.id.rob_game_layout);
        liveShowStub = (ViewStub) view.findViewById(R.id.liveshow_game_layout);
        // In playback the live-show start button is found and hidden at once; releaseLiveShowGame
        // later clears its listener only in playback mode.
        if (this.isPlayback) {
            liveShowStartButton = (Button) view.findViewById(R.id.liveshowgame_start_btn);
            liveShowStartButton.setVisibility(View.GONE);
        }
        topFansAllStub = (ViewStub) view.findViewById(R.id.top_fans_all);
        topFansMineStub = (ViewStub) view.findViewById(R.id.top_fans_mine);
        planetStub = (ViewStub) view.findViewById(R.id.planet_viewstub);
    }

    /**
     * The new-task entry is hidden in playback and shown in live rooms; isPlayback must already be
     * set.
     */
    public final void initNewTaskView(View view) {
        newTaskLayout = (ViewGroup) view.findViewById(R.id.newtask_layout);
        newTaskIcon = (ImageView) view.findViewById(R.id.newtask_icon);
        newTaskDot = (ImageView) view.findViewById(R.id.newtask_dot);
        if (isPlayback) {
            newTaskLayout.setVisibility(View.GONE);
        } else {
            newTaskLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dot shows only when redCount is exactly 1. INVISIBLE rather than GONE keeps the icon's
     * layout stable.
     */
    public final void updateNewTaskDot(NewTaskLiveRefreshMessage.NewTaskRefreshInfo info) {
        if (info != null && newTaskDot != null) {
            newTaskDot.setVisibility(info.redCount == 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Does nothing unless gamePcLiveEnabled is set. The stub is inflated unconditionally, so
     * calling this twice would try to inflate an already-replaced stub.
     */
    public final void initGamePcLive(View view) {
        if (!gamePcLiveEnabled) {
            return;
        }
        gamePcStub = (ViewStub) view.findViewById(R.id.game_live_pc_layout);
        gamePcLayout = (FrameLayout) gamePcStub.inflate();
        gamePcContent = (LinearLayout) gamePcLayout.findViewById(R.id.ll_game_pc_live);
        gamePcInstText = (TextView) gamePcLayout.findViewById(R.id.tv_game_pc_live_inst);
        gamePcInstText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                GamePcInstrutionsAct.launch(ChatFraBase.this.getContext(), ChatFraBase.this.gamePcUrl);
            }
        });
        gamePcAlertBox = (CheckBox) gamePcLayout.findViewById(R.id.cb_game_pc_live_alert);

        // The initial check state can only switch gameAlertChecked on. An unchecked box leaves
        // whatever value the field already had until the listener fires.
        if (gamePcAlertBox.isChecked()) {
            gameAlertChecked = true;
        }

        gamePcAlertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatFraBase.this.gameAlertChecked = isChecked;
            }
        });
    }

    /**
     * The tip panel is skipped when the PC live panel is enabled, so the two never show together.
     */
    public final void initGameLiveTip(View view) {
        if (!gameLiveTipEnabled) {
            return;
        }
        if (gamePcLiveEnabled) {
            return;
        }
        gameTipStub = (ViewStub) view.findViewById(R.id.game_live_tip_layout);
        gameTipLayout = (FrameLayout) gameTipStub.inflate();
        gameTipContent = (LinearLayout) gameTipLayout.findViewById(R.id.ll_game_live_tip);
        // Any style other than 1 passes 0, which setBackgroundResource treats as removing the
        // background.
        int background = 0;
        if (gameLiveStyle == 1) {
            background = R.drawable.fra_uplive_game_bg;
        }
        gameTipContent.setBackgroundResource(background);
        gameTipAlert = (CheckBox) gameTipLayout.findViewById(R.id.cb_game_live_alert);

        if (gameTipAlert.isChecked()) {
            gameAlertChecked = true;
        }

        gameTipAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatFraBase.this.gameAlertChecked = isChecked;
            }
        });
    }

    /**
     * Removes the floating window only once per onStop, and only when the alert box is checked.
     * Clearing the click and touch listeners drops the view's references to the controller.
     */
    protected void removeGameFloat() {
        if (gameFloatController != null) {
            if (gameAlertChecked) {
                if (!gameFloatRemoved) {
                    GameFloatViewController controller = gameFloatController;
                    if (controller.windowManager != null && controller.rootView != null) {
                        controller.windowManager.removeView(controller.rootView);
                    }
                    if (controller.rootView != null) {
                        controller.rootView.setOnClickListener(null);
                        controller.rootView.setOnTouchListener(null);
                    }
                    gameFloatRemoved = true;
                }
            }
        }
    }

    /**
     * The test switch exists only when CommonConflict.hasConflictA is set. Checking it builds a
     * new test case for this room and runs it on a new plain Thread. Unchecking asks the case to
     * stop and forgets it; onDestroy does the same if the switch is still on.
     */
    protected final void initTestSwitch(View view) {
        if (CommonConflict.hasConflictA) {
            testSwitch = (CheckBox) view.findViewById(R.id.item_test_switch);
            testSwitch.setVisibility(View.VISIBLE);
            testSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ChatFraBase.this.chatroomTestCase = new ChatroomTestCase(ChatFraBase.this.vid, (byte) 0);
                        ChatroomTestCase testCase = ChatFraBase.this.chatroomTestCase;
                        if (!testCase.running) {
                            testCase.running = true;
                            testCase.stopped = false;
                            (new Thread(new ChatroomTestRunner(testCase))).start();
                            return;
                        }
                    } else if (ChatFraBase.this.chatroomTestCase != null) {
                        ChatFraBase.this.chatroomTestCase.requestStop();
                        ChatFraBase.this.chatroomTestCase = null;
                    }
                }
            });
        }
    }


    /**
     * Does nothing in hidden mode or for videos of vtype 2. Before gameRootLayout is bound the
     * whole call is deferred to pendingActions. Any previous game is stopped first, so at most one
     * worker thread exists. A game is only created in live mode with a known vid, while the dialog
     * manager is created at most once and needs an attached context.
     */
    public final void initTempletGame() {
        if (this.viewMode == MODE_HIDDEN) {
            return;
        } else if (this.videoInfo != null && this.videoInfo.vtype == 2) {
            return;
        }
        if (gameRootLayout != null) {
            this.releaseTempletGame();
            if (this.vid != null) {
                if (this.isLiveMode) {
                    this.templetGame = new TempletGame(this.vid, this);
                    TempletGame game = this.templetGame;
                    if (!game.running.get()) {
                        game.running.set(true);
                        game.gameReady = false;
                        game.startReceived = false;
                        game.state = TempletGame.State.DISABLED;
                        // Each game gets its own HandlerThread. The handler runs on that thread's
                        // looper, and message 1 starts the worker's loop.
                        game.workerThread = new HandlerThread("TempletGame.Thread");
                        game.workerThread.start();
                        game.handler = game.new WorkerHandler(game.workerThread.getLooper());
                        game.handler.sendEmptyMessage(1);
                    }
                }
            }
            if (this.christmasDialogManager == null) {
                Context c = this.getContext();
                if (c != null) {
                    if (this.isAdded()) {
                        this.christmasDialogManager = new ChristmasDialogManager(c, this.isPlayback, this.guideLock, this.awardLock);
                    }
                }
            }
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    ChatFraBase.this.initTempletGame();
                }
            });
        }
    }

    /**
     * stop() handles the worker; nulling the field makes the start and gift forwarders below
     * no-ops until initTempletGame runs again.
     */
    public final void releaseTempletGame() {
        if (this.templetGame != null) {
            this.templetGame.stop();
            this.templetGame = null;
        }
    }

    public final void startTempletGame(TempletGameStartMsgContent msg) {
        if (this.templetGame != null) {
            this.templetGame.sendInfo(TempletGame.InfoType.GAME_START, msg.getLeftTime(), msg);
        }
    }

    public final void sendGiftToTemplet(GiftMsgContent msg) {
        if (this.templetGame != null) {
            this.templetGame.sendInfo(TempletGame.InfoType.GIFT_SENT, 0, msg);
        }
    }

    /**
     * Each activation builds a new animator over gameRootLayout. Deactivation stops the game but
     * keeps the old animator object.
     */
    @Override
    public void onActiveChanged(final boolean isActive) {
        if (isActive) {
            templetGameAnimator = new TempletGameAnimator(gameRootLayout, isPlayback, this, guideLock);
        } else {
            releaseTempletGame();
        }
    }

    /**
     * The countdown view is inflated into the animator's container only the first time; later
     * calls reuse the label. Nothing is shown once the animator has ended. For example, 3725
     * seconds gives "01:02:05" and 125 gives "02:05"; zero or less shows "00:00".
     */
    @Override
    public void onCountdown(final int leftTime) {
        if (templetGameAnimator != null) {
            TempletGameAnimator animator = templetGameAnimator;
            if (!animator.ended) {
                if (animator.rootLayout != null && animator.container == null) {
                    animator.container = (FrameLayout) animator.rootLayout.findViewById(R.id.game_count_down_container);
                    View root = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.templet_game_count_down, null);
                    animator.label = (TextView) root.findViewById(R.id.count_down_tv);
                    animator.container.addView(root);
                    animator.container.setOnClickListener(new TempletGameAnimator$2(animator));
                }
                animator.container.setVisibility(View.VISIBLE);
                if (animator.label == null) {
                    return;
                } else if (leftTime > 0) {
                    TextView label = animator.label;
                    int hour, min, sec;
                    if (leftTime < 0) {
                        hour = 0;
                        min = 0;
                        sec = 0;
                    } else {
                        hour = leftTime / 3600;
                        min = (leftTime % 3600) / 60;
                        sec = leftTime % 60;
                    }
                    String time = String.format(Locale.US, "%02d:%02d", min, sec);
                    if (hour > 0) {
                        time = String.format(Locale.US, "%02d:", hour) + time;
                    }
                    label.setText(time);
                } else {
                    animator.label.setText("00:00");
                }
            }
        }
    }

    /**
     * Progress hides the countdown and copies the scores into the animator. Level 1 with 0 points
     * is the only case that marks level one as not started. Messages 3 and 4 are scheduled 5 and
     * 10 minutes out; onLifeUpdated cancels both.
     */
    @Override
    public void onProgress(int bonusCount, int points, int level) {
        if (templetGameAnimator != null) {
            TempletGameAnimator animator = templetGameAnimator;
            if (animator.container != null) {
                animator.container.setVisibility(View.GONE);
            }

            animator.bonusCount = bonusCount;

            animator.points = points;
            animator.level = level;
            if (level == 1) {
                if (points == 0) {
                    animator.levelOneStarted = false;
                } else {
                    animator.levelOneStarted = true;
                }
            } else {
                animator.levelOneStarted = true;
            }
            animator.initState();
            boolean pointsChanged = animator.tryExpand(false);

            animator.handler.sendEmptyMessageDelayed(3, 300000L);
            animator.handler.sendEmptyMessageDelayed(4, 600000L);

            boolean blocked = false;
            if (animator.delegate != null) {
                blocked = animator.delegate.isTipBlocked();
            }

            if (animator.rootLayout != null && pointsChanged && !blocked) {
                // The normal tip shows only when this level is within the stored three-step value
                // and the per-uid flag for this collapsed state is not yet 1. It is marked right
                // after showing, so each uid sees it once per state.
                int three = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getKeyedInt(AccountManager.getInstance().getUid(), animator.isCollapsed, "templet_three_step_0002");
                int normal = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getIntPref(AccountManager.getInstance().getUid() + "templet_normal_tip_0002" + animator.isCollapsed, 0);
                if (animator.isCollapsed) {
                    if (three >= level && normal != 1) {
                        // The tip also needs the animator's dialog lock. Message 5 is queued 5
                        // seconds later, and the expanded branch below differs only in setting the
                        // audience text.
                        if (animator.isLockAcquired()) {
                            animator.hideTip();
                            animator.tipView = TempletGameAnimator.inflateView(R.layout.templet_broadcaster_normal_tip, animator.rootLayout, R.id.broadcaster_normal_tip);
                            animator.handler.sendEmptyMessageDelayed(5, 5000L);
                            animator.tipView.setVisibility(View.VISIBLE);
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).markKeyedOne(AccountManager.getInstance().getUid(), animator.isCollapsed, "templet_normal_tip_0002");
                        }
                    }
                } else if (three >= level && normal != 1) {
                    if (animator.isLockAcquired()) {
                        animator.hideTip();
                        animator.tipView = TempletGameAnimator.inflateView(R.layout.templet_broadcaster_normal_tip, animator.rootLayout, R.id.broadcaster_normal_tip);
                        ((TextView) animator.tipView.findViewById(R.id.tip_content)).setText(R.string.guide_audience_not_first);
                        animator.handler.sendEmptyMessageDelayed(5, 5000L);
                        animator.tipView.setVisibility(View.VISIBLE);
                        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).markKeyedOne(AccountManager.getInstance().getUid(), animator.isCollapsed, "templet_normal_tip_0002");
                    }
                }
            }
        }
    }

    /**
     * The third argument is stored as the animator's level. Removing messages 3 and 4 cancels the
     * timers onProgress scheduled.
     */
    @Override
    public void onLifeUpdated(final int bonusCount, final int points, int life) {
        if (templetGameAnimator != null) {
            final TempletGameAnimator animator = templetGameAnimator;
            animator.bonusCount = bonusCount;
            animator.points = points;
            animator.level = life;
            animator.handler.removeMessages(3);
            animator.handler.removeMessages(4);

            // gift drops only while the game state is 1 or 3
            boolean flag = true;
            if (animator.state != 2 && animator.state != 0) {
                if (animator.state == 3) {
                    animator.dismissTree(false);
                } else if (animator.state != 1) {
                    flag = false;
                }
            } else {
                flag = false;
            }

            if (flag) {
                // Takes the first snowflake slot flagged started, clears the flag and drops one
                // new 30 dp gift image with a 500 ms fall. The break means one image per call.
                for (int i = 0; i < 6; ++i) {
                    if (animator.snowflakeAnims[i].started) {
                        animator.snowflakeAnims[i].started = false;
                        ValueAnimator fallAnimator = animator.snowflakeAnims[i].animator;
                        final ImageView starImage = new ImageView(BloodEyeApplication.getInstance());
                        starImage.setImageResource(R.drawable.templet_fall_gift);
                        starImage.setLayoutParams(new ViewGroup.LayoutParams(DimenUtils.dpToPx(30.0F), DimenUtils.dpToPx(30.0F)));
                        animator.rootLayout.addView(starImage);
                        fallAnimator.setTarget(starImage);
                        fallAnimator.setDuration(500L);
                        fallAnimator.addUpdateListener(new TempletGameAnimator$6(animator, starImage));
                        final int index = i;
                        fallAnimator.addListener(new TempletGameAnimator$7(animator, index, starImage, points));
                        animator.snowflakeAnims[i].animator.start();

                        break;
                    }
                }

                // Both branches add the score; the gift drop is only the visual extra.
                animator.onScoreAdded(points);
            } else {
                animator.onScoreAdded(points);
            }
        }
    }

    /**
     * Repeating the current level does nothing. Levels 2 and 3 swap the tree to the matching
     * transition frames and start them. Any other level is only recorded.
     */
    @Override
    public void onLevelChanged(final int r) {
        if (templetGameAnimator != null) {
            TempletGameAnimator animator = templetGameAnimator;
            if (r != animator.level) {
                animator.level = r;

                if (animator.treeImage != null) {

                    if (r == 2) {

                        animator.treeImage.setBackgroundResource(R.drawable.templet_level_1_2);
                        animator.treeAnimation = (AnimationDrawable) animator.treeImage.getBackground();
                        animator.scheduleAnimation(animator.treeAnimation, r);
                        animator.treeAnimation.start();
                    } else if (r == 3) {
                        animator.treeImage.setBackgroundResource(R.drawable.templet_level_2_3);
                        animator.treeAnimation = (AnimationDrawable) animator.treeImage.getBackground();
                        animator.scheduleAnimation(animator.treeAnimation, r);
                        animator.treeAnimation.start();
                    }
                }
            }
        }
    }

    /**
     * Stops and drops both frame animations, shows the box icon and hides the progress bar.
     * Setting ended makes onCountdown ignore later ticks, and message 2 is queued 20 seconds
     * later.
     */
    @Override
    public void onDying() {
        if (templetGameAnimator != null) {
            TempletGameAnimator animator = templetGameAnimator;
            if (animator.treeAnimation != null) {
                animator.treeAnimation.stop();
                animator.treeAnimation = null;
            }

            if (animator.starAnimation != null) {
                animator.starAnimation.stop();
                animator.starAnimation = null;
            }

            if (animator.treeImage != null) {
                animator.treeImage.setBackgroundResource(R.drawable.templet_box_icon);
            }

            if (animator.starImage != null) {
                animator.starImage.setBackground(null);
            }

            if (animator.treeProgress != null) {
                animator.treeProgress.setVisibility(View.INVISIBLE);
                animator.updateProgress();
            }

            animator.ended = true;
            animator.handler.sendEmptyMessageDelayed(2, 20000L);
        }
    }

    /**
     * The countdown listener is cleared before cancel, so no callback can reach the stopped game.
     * The field is dropped whether or not the game was running.
     */
    public final void releasePlanetGame() {
        if (this.planetGame != null) {
            PlanetGame game = this.planetGame;
            if (game.running.get()) {
                game.running.set(false);
                game.gameReady = false;
                game.startReceived = false;
                if (game.handlerThread != null) {
                    game.handlerThread.quitSafely();
                }
                game.handlerThread = null;
                game.handler = null;
                if (game.countDownTimer != null) {
                    game.countDownTimer.listener = null;
                    game.countDownTimer.cancel();
                    game.countDownTimer = null;
                }
            }
            this.planetGame = null;
        }
    }

    public final void startPlanetGame(PlanetGameStartMsgContent msg) {
        if (planetGame != null && msg != null) {
            planetGame.dispatchInfo(PlanetGame.InfoType.GAME_START, msg.getLeftTime(), msg);
        }
    }


    public final void onPlanetGift(PlanetGiftMsgContent msg) {
        if (planetGame != null && msg != null) {
            planetGame.dispatchInfo(PlanetGame.InfoType.GIFT_SENT, 0, msg);
        }
    }

    /**
     * While the game is playing, a refresh naming a star other than the current one is queued as a
     * marquee tip, unless the view is in play mode. The tip queue is created on first use and
     * shares planetListener. The refresh is dispatched to the game in every case, including an
     * empty star id.
     */
    public final void onPlanetStarRefresh(PlanetStarRefreshMsgContent msg) {
        if (planetGame != null && msg != null) {
            if (!TextUtils.isEmpty(msg.getStarId())) {
                if (planetGame.state == PlanetGame.State.PLAYING) {
                    String starId = msg.getStarId();
                    PlanetGame game = this.planetGame;
                    String id = game.starInfo == null ? "" : game.starInfo.starId;
                    if (!starId.equals(id) && !isInPlayMode()) {
                        if (msg != null && isActivityAlive()) {
                            if (this.planetTipQueue == null) {
                                this.planetTipQueue = new TopFansMgr();
                                this.planetTipQueue.animListener = this.planetListener;
                            }
                            this.planetTipQueue.enqueue(msg);
                        }
                    }
                }
            }
            planetGame.dispatchInfo(PlanetGame.InfoType.STAR_REFRESH, 0, msg);
        }
    }

    @Override
    public final void onDataReady(TranslateData data) {
        if (this.translateTextView != null && data != null && !TextUtils.isEmpty(data.text)) {
            translateStatusLayout.setVisibility(View.GONE);
            TranslateOneLineTextView textView = this.translateTextView;
            textView.stopped = false;
            String text;
            // only the part not shown before is appended; a finished sentence drops its offset
            if (data.status == 0) {
                if (textView.textIndexMap.containsKey(data.sentenceId)) {
                    int offset = textView.textIndexMap.get(data.sentenceId).intValue();
                    int length = data.text.length();
                    if (offset >= length) {
                        return;
                    }
                    text = data.text.substring(offset);
                    textView.textIndexMap.put(data.sentenceId, length);
                } else {
                    textView.textIndexMap.put(data.sentenceId, data.text.length());
                    text = data.text;
                }
            } else if (textView.textIndexMap.containsKey(data.sentenceId)) {
                int offset = textView.textIndexMap.get(data.sentenceId).intValue();
                if (offset >= data.text.length()) {
                    textView.textIndexMap.remove(data.sentenceId);
                    return;
                }
                text = data.text.substring(offset);
                textView.textIndexMap.remove(data.sentenceId);
            } else {
                text = data.text;
            }
            textView.pendingTexts.add(text);
            textView.getTextAndDisplay();
        }
    }

    /**
     * Clearing the pending texts and offsets means a later session starts with no partial
     * sentences; the stopped flag is reset by the next onDataReady.
     */
    @Override
    public final void onTranslateStopped() {
        translateLayout.setVisibility(View.GONE);
        TranslateOneLineTextView textView = this.translateTextView;
        if (textView.pendingTexts != null) {
            textView.pendingTexts.clear();
        }
        if (textView.textIndexMap != null) {
            textView.textIndexMap.clear();
        }
        textView.stopped = true;
    }

    /** No translated text for a minute: back to the waiting state. */
    @Override
    public final void onTimeout() {
        translateLayout.setVisibility(View.VISIBLE);
        translateStatusLayout.setVisibility(View.VISIBLE);
        translateTextView.setText("");
    }

    /**
     * The view is released but kept; only the manager reference is dropped.
     */
    public final void releaseRobGame() {
        if (robGameManager != null) {
            robGameManager.stop();
            robGameManager = null;
        }
        if (robGameView != null) {
            robGameView.release();
        }
    }

    /**
     * Any open award dialog is closed first. Status "0" shows the guide, "1" and "2" the result,
     * and "4" the crowd message. A null result and status "3" both fall through to the failure
     * toast. Any other status does nothing.
     */
    @Override
    public final void onRobResult(RobGameRobMessage.RobGameResult result) {
        if (robGameManager != null && robGameView != null) {
            RobGameView view = robGameView;
            if (view.awardDialog != null && view.awardDialog.isShowing()) {
                view.awardDialog.dismiss();
            }
            Context context;
            if (result != null) {
                switch (result.status) {
                    case "0":
                        view.showGuide();
                        return;
                    case "1":
                    case "2":
                        view.showResult(result);
                        return;
                    case "3":
                        context = view.context;
                        break;
                    case "4":
                        view.showGreed(BloodEyeApplication.getInstance().getString(R.string.robgame_crowd));
                        return;
                    default:
                        return;
                }
            } else {
                context = view.context;
            }
            Toast.makeText(context, BloodEyeApplication.getInstance().getString(R.string.robgame_rob_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With status 0 a rob request goes out and its result returns through RobGameManagerCallback.
     * Any other status is resolved at once with a null result.
     */
    @Override
    public final void onAwardConfirmed() {
        if (robGameManager != null) {
            RobGameManager manager = robGameManager;
            if (manager.getStatus() == 0) {
                RobGameRobMessage robGameRobMessage = new RobGameRobMessage(new RobGameManagerCallback(manager));
                HttpManager.getInstance().add(robGameRobMessage);
                return;
            }
            manager.handleResult(null);
        }
    }

    /**
     * Returns -1 when no rob game exists, so callers can tell that apart from the manager's own
     * states.
     */
    @Override
    public final int getState() {
        return robGameManager != null ? robGameManager.getStatus() : -1;
    }

    @Override
    public final void onBeforeDialog() {
        if (robGameManager != null) {
            setInputVisible(false);
        }
    }

    /**
     * The timer listener is cleared before cancel, so a late tick cannot call back. Message 100 is
     * removed from the manager's handler, and every star animator and the scale animator are
     * cancelled before the view reference is dropped.
     */
    public final void releaseLiveShowGame() {
        if (liveShowGameManager != null) {
            LiveShowGameManager manager = this.liveShowGameManager;
            if (manager.countDownTimer != null) {
                manager.countDownTimer.listener = null;
                manager.countDownTimer.cancel();
                manager.countDownTimer = null;
            }
            manager.handler.removeMessages(100);
            this.liveShowGameManager = null;
        }
        if (liveShowGameView != null) {
            LiveShowGameView view = this.liveShowGameView;
            if (view.starAnimators != null) {
                if (view.starAnimators.length > 0) {
                    for (int i = 0; i < view.starAnimators.length; i++) {
                        view.starAnimators[i].cancel();
                    }
                }
            }
            if (view.scaleAnimator != null) {
                view.scaleAnimator.cancel();
            }
            view.dismissTipDialog();
            this.liveShowGameView = null;
        }
        if (isPlayback) {
            if (liveShowStartButton != null) {
                liveShowStartButton.setOnClickListener(null);
            }
        }
    }

    public final void onLiveShowStatus(LiveShowMsgContent msg) {
        if (liveShowGameManager != null) {
            liveShowGameManager.sendInfo(LiveShowGameManager.InfoType.STATUS_CHANGE_MSG, msg);
        }
    }

    public final void onLiveShowStar(LiveShowStarMsgContent msg) {
        if (liveShowGameManager != null) {
            liveShowGameManager.sendInfo(LiveShowGameManager.InfoType.DIAMOND_CHANGE_MSG, msg);
        }
    }

    /**
     * Because voiceGameRunning is reset with getAndSet, a second call does nothing. The game's own
     * started flag guards the thread shutdown and dialog cleanup the same way.
     */
    public final void releaseVoiceGame() {
        if (voiceGameRunning.getAndSet(false)) {
            if (voiceGame != null) {
                VoiceGame game = voiceGame;
                if (game.started.getAndSet(false)) {
                    if (game.handlerThread != null) {
                        game.handler.removeCallbacks(null);
                        game.handlerThread.quitSafely();
                    }
                    game.handlerThread = null;
                    VoiceRankAndVoteDialogHelper.dismissAll();
                }
                voiceGame = null;
            }
        }
    }

    /**
     * Refreshes, vote gifts and star shots below reach the voice game only while the rank game
     * status reports active; otherwise they are dropped.
     */
    public final void onRankRefresh(RankRefreshMsgContent msg) {
        if (voiceGame != null && rankGameStatus != null) {
            if (rankGameStatus.isActive()) {
                voiceGame.sendInfoMessage(VoiceGame.InfoType.REFRESH_MSG, msg);
            }
        }
    }

    public final void onVoteGift(GiftMsgContent msg) {
        if (voiceGame != null && rankGameStatus != null) {
            if (rankGameStatus.isActive()) {
                voiceGame.sendInfoMessage(VoiceGame.InfoType.VOTE_GIFT_MSG, msg);
            }
        }
    }

    public final void onLiveThrough(VoiceLiveThroughPopContent msg) {
        // The live-through dialog is shown whether or not a voice game is running; only the game
        // forwarding is conditional.
        LiveThroughDialogHelper.show(getActivity(), msg, vid, isPlayback);
        if (voiceGame != null && rankGameStatus != null) {
            if (rankGameStatus.isActive()) {
                voiceGame.sendInfoMessage(VoiceGame.InfoType.STAR_SHOT_MSG, msg);
            }
        }
    }

    /**
     * The gift surface is borrowed only when the host is CMVideoPlayerActivity. The letter
     * receiver added here is removed in onDestroy. The dialog locks are created after super
     * returns, so each new view gets fresh locks.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isActivityAlive()) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof CMVideoPlayerActivity) {
                CMVideoPlayerFragment fragment = ((CMVideoPlayerActivity) activity).mCurrentFragment;
                if (fragment.giftSurfaceView != null) {
                    giftSurfaceView = fragment.giftSurfaceView;
                } else {
                    giftSurfaceView = null;
                }
            }
            LetterDispatcher.getInstance().addReceiver(this);
        }
        guideLock = new ExclusiveDialogBaseManager.ExclusiveDialogLock();
        awardLock = new ExclusiveDialogBaseManager.ExclusiveDialogLock();
    }

    /**
     * A null lock counts as not acquired, so callers simply skip their dialog.
     */
    public final boolean tryAcquireLock(ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        if (lock != null) {
            return lock.tryLock(this);
        } else {
            return false;
        }
    }

    public final void releaseLock(ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        if (lock != null) {
            lock.unlock(this);
        }
    }

    public final boolean isPlaybackRoom() {
        return isPlayback;
    }

    public final void setAnchorDialogCacheManager(AnchorDialogCacheManager manager) {
        this.anchorDialogCacheManager = manager;
    }

    /**
     * Copies the room state into ChatFilterManager so showMessage filters by it. The shop message
     * interval is in seconds and enables the shop manager only when positive; for example, 30
     * becomes 30000 ms. The shop manager also gets start time, broadcaster, viewer count and live
     * status, then reads the broadcaster's last stored time from its preferences.
     */
    public void applyVideoInfo(VideoDataInfo videoDataInfo) {
        if (videoDataInfo != null) {
            videoInfo = videoDataInfo;
            this.roomState = this.videoInfo.roomstate;
            new StringBuilder("update roomstate by videoinfo:").append(this.videoInfo.roomstate).append(", chatroom:").append(this.videoInfo.videoId);
            ChatFilterManager.getInstance().setRoomState(this.videoInfo.videoId, this.videoInfo.roomstate);
            ShopHandleMgr mgr = ShopHandleMgr.getInstance();
            int shopMsgInterval = this.videoInfo.shopMsgInterval;
            mgr.isEnabled = shopMsgInterval > 0;
            mgr.count = shopMsgInterval * 1000;

            mgr = ShopHandleMgr.getInstance();
            long startTick = this.videoInfo.startTick;
            String anchorId = this.videoInfo.userId;
            int viewerCount = this.videoInfo.watchLivePerson;
            boolean isLive = this.videoInfo.isStatusLive();
            mgr.startTime = startTick;
            mgr.broadcasterId = anchorId;
            mgr.userCount = viewerCount;
            mgr.isBroadcast = isLive;
            if ((mgr.prefs != null) & !TextUtils.isEmpty(mgr.broadcasterId)) {
                mgr.lastTime = mgr.prefs.getLong(mgr.broadcasterId, 0L);
            }

            setTopFansAbove(videoDataInfo.shareuv, false);
        }
    }


    /**
     * Sets up the horizontal avatar strip. The icon callback hides the avatar of the user
     * currently guarding the viewer. A CustomRecyclerView also gets the adapter's scroll listener.
     */
    protected void initMessageList() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(act);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            headIconAdapter = new HeadIconAdapter(act);

            iconCallback = new HeadIconAdapter.IconCallback() {
                @Override
                public final boolean isIconHidden(String uid) {
                    if (guardinManager != null) {
                        GuardinManager manager = guardinManager;
                        if (!TextUtils.isEmpty(uid) && manager.guardInfo != null && manager.guardInfo.hasGuard && uid.equals(manager.guardInfo.myGuard.uid)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            headIconAdapter.iconCallback = iconCallback;
            recyclerView.setAdapter(headIconAdapter);

            if (recyclerView instanceof CustomRecyclerView) {
                HeadIconAdapter adapter = headIconAdapter;
                adapter.recyclerView = (CustomRecyclerView) recyclerView;
                if (adapter.recyclerView != null) {
                    adapter.recyclerView.setOnCustomScrollListener(adapter.scrollListener);
                }
            }

            headIconAdapter.viewHolderCallback = new HeadIconAdapter.HeadIconViewHolderCallBack() {
                @Override
                public final void onIconClick(HeadIcon headIcon) {
                    // Tapping an avatar closes any open profile dialog first. Uids starting with
                    // "001" only get a toast and no profile. In live mode the input is hidden
                    // before the profile opens.
                    if (anchorDialog != null) {
                        anchorDialog.dismiss();
                    }
                    if (!TextUtils.isEmpty(headIcon.uid)) {
                        if (headIcon.uid.startsWith("001")) {
                            CustomToast.show(act, R.string.chat_guest_user, 1000);
                            return;
                        }
                    }
                    if (isLiveMode) {
                        setInputVisible(false);
                    }
                    showHeadIcon(headIcon, AccountManager.getInstance().getUid().equals(headIcon.uid));
                    traceUserClick(headIcon.uid);
                }
            };
        }
    }

    /**
     * Inflates the shop stub at most once. Sellers get shop icon, text and a ShopBundle; rooms
     * with a TG url get a TGBundle. The bundle is stored as the tag on both text and image so
     * onShopClick can route the tap. In a live room without either, a promotion still inflates the
     * entry but hides all four parts.
     */
    protected final void initShopEntry(View view, boolean promotion, View.OnClickListener shopListener) {
        if (videoInfo != null && (videoInfo.isSeller() || videoInfo.hasTgAndroidUrl()) && view != null) {
            if (shopView != null)
                return;
            ViewStub stub = (ViewStub) view.findViewById(R.id.chat_fra_btn_shop);
            if (stub != null) {
                shopView = stub.inflate();
                if (shopView == null) {
                    return;
                }
                String iconUrl = null;
                String content = null;
                Object bundle = null;
                if (videoInfo.isSeller()) {
                    iconUrl = videoInfo.shopIconUrl;
                    content = videoInfo.shopEntryDec;
                    bundle = new ShopBundle(videoInfo.userId, null, videoInfo.productId, videoInfo.shopType, videoInfo.shopDirectUrl);
                } else {
                    iconUrl = videoInfo.tg_icon;
                    content = videoInfo.tg_entry_desc;
                    bundle = new TGBundle(videoInfo);
                }
                promotionTip = shopView.findViewById(R.id.promotion_tip);
                if (!promotion) {
                    promotionTip.setVisibility(View.GONE);
                }

                promotionShown = promotion;

                famLogoImage = (AsyncImageView) shopView.findViewById(R.id.fam_logo_img);

                promotionText = (TextView) shopView.findViewById(R.id.promotion_text);
                if (!TextUtils.isEmpty(content)) {
                    promotionText.setText(content);
                } else {
                    promotionText.setVisibility(View.GONE);
                }

                promotionImage = (AsyncImageView) shopView.findViewById(R.id.promotion_img);
                if (!TextUtils.isEmpty(iconUrl)) {
                    promotionImage.loadImage(iconUrl, R.drawable.live_store);
                }

                promotionText.setTag(bundle);
                promotionImage.setTag(bundle);
                promotionText.setOnClickListener(shopListener);
                promotionImage.setOnClickListener(shopListener);
            }
        } else if (!isPlayback && view != null && promotion && videoInfo != null && !videoInfo.isSeller() && !videoInfo.hasTgAndroidUrl()) {
            if (shopView != null) {
                return;
            }
            ViewStub stub = (ViewStub) view.findViewById(R.id.chat_fra_btn_shop);
            if (stub == null) {
                return;
            }
            shopView = stub.inflate();
            if (shopView == null) {
                return;
            }
            famLogoImage = (AsyncImageView) shopView.findViewById(R.id.fam_logo_img);
            promotionText = (TextView) shopView.findViewById(R.id.promotion_text);
            promotionImage = (AsyncImageView) shopView.findViewById(R.id.promotion_img);
            promotionTip = shopView.findViewById(R.id.promotion_tip);
            famLogoImage.setVisibility(View.GONE);
            promotionText.setVisibility(View.GONE);
            promotionImage.setVisibility(View.GONE);
            promotionTip.setVisibility(View.GONE);
        }
    }

    protected final void setShopVisible(boolean visible) {
        if (shopView != null) {
            shopView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Precondition: the tapped view's parent holds promotion_tip, and its tag is a TGBundle or a
     * ShopBundle; any other tag type fails the cast. A TG tap opens its url; a shop tap of type 2
     * with a direct url opens that url in a new task, and other shop taps go to checkUserId.
     */
    protected final void onShopClick(View v) {
        View tip = ((ViewGroup) v.getParent()).findViewById(R.id.promotion_tip);
        if (tip.getVisibility() == View.VISIBLE) {
            tip.setVisibility(View.GONE);
            promotionShown = false;
        }
        Object tag = v.getTag();
        if (tag != null && tag instanceof TGBundle) {
            TGBundle bundle = (TGBundle) tag;
            if (bundle == null || bundle.videoInfo == null) {
                return;
            }
            String url = bundle.videoInfo.tg_android_url;
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            ShopHandleMgr.getInstance().reportAction(5);
        } else {
            ShopBundle bundle = (ShopBundle) v.getTag();
            if (bundle == null) {
                return;
            }
            ShopHandleMgr.getInstance().reportAction(4);
            if (bundle.shopType == 2 && bundle.shopDirectUrl != null) {
                ShopHandleMgr.getInstance();
                String shopDirectUrl = bundle.shopDirectUrl;
                Activity activity = this.act;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(shopDirectUrl));
                // For one streaming host the intent is pinned to that app's package when the app
                // is enabled; for the other host the check runs but changes nothing. A missing
                // handler is caught and printed.
                if (shopDirectUrl.contains("open.spotify.com") && ShopHandleMgr.isAppEnabled(activity, "com.spotify.music")) {
                    intent.setPackage("com.spotify.music");
                } else if (shopDirectUrl.contains("itunes.apple.com")) {
                    ShopHandleMgr.isAppEnabled(activity, "com.apple.android.music");
                }
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }
            checkUserId(bundle.userId);
        }
    }

    protected static void checkUserId(String userId) {
        TextUtils.isEmpty(userId);
    }

    /**
     * Needs anchorDialogCacheManager and the room fields set first, since they are copied into the
     * controller. The delayed KCoin request is posted once, 40 seconds out.
     */
    protected final void initChatListController() {
        chatListController = new ChatMessageListController(getActivity());

        this.chatListController.anchorDialogCacheManager = anchorDialogCacheManager;

        this.chatListController.listClickListener = this;
        this.chatListController.setRoomState(this.isPlayback, this.isLiveMode, this.vid);
        this.chatListController.hostId = this.hostUid;
        this.requestRunnable = new Runnable() {
            @Override
            public final void run() {
                if (isActivityAlive()) {
                    ChatRequestManager.getInstance().requestKCoinInfo(hostUid, vid);
                }
            }
        };
        MainThreadHandler.postDelayed(this.requestRunnable, 40000L);

        this.chatListController.chatMsgClickListener = new ChatMessageListController.OnChatMsgClickListener() {
            @Override
            public final void onChatMsgClick(ChatMsgContent msg) {
                if (!isActivityAlive()) {
                    return;
                }
                // In reply mode a tapped chat line opens the translate dialog; otherwise it falls
                // through to the same profile path as any other item.
                if (replyMode && !isInPlayMode()) {
                    showChatMsgTranslate(msg.getName(), msg.getMessage());
                    return;
                }
                onItemClick(msg);
            }
        };
    }

    /**
     * Uses awardLock, so it never opens while another award dialog holds it; the lock is released
     * when the dialog is dismissed. The sender name goes into the dialog's anchorId field and name
     * view, vid into messageId, and videoInfo.mArea into chatId, so videoInfo must be set.
     */
    protected final void showChatMsgTranslate(String name, String message) {
        if (tryAcquireLock(awardLock)) {
            if (isTipBlocked()) {
                setInputVisible(false);
            }
            TranslateChatMsgDialog dialog = TranslateChatMsgDialog.show(getContext());
            String messageId = this.vid;
            String roomId = this.videoInfo.mArea;
            dialog.originalText = message;
            dialog.anchorId = name;
            dialog.messageId = messageId;
            dialog.chatId = roomId;
            dialog.anchorName.setText(dialog.anchorId);
            dialog.transMsg.setText(dialog.originalText);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    releaseLock(awardLock);
                }
            });
        }
    }

    /**
     * When logged out, both strings stay empty. The head url is stored in the view's liveId and
     * the nickname in its userId, next to the room's vid as ownerId.
     */
    protected final void updatePraiseView() {
        String nick = "", head = "";
        if (AccountManager.getInstance().isLoggedIn()) {
            nick = AccountManager.getInstance().getCurrentAccount().nickName;
            head = AccountManager.getInstance().getCurrentAccount().headImgUrl;
        }
        PraiseView view = this.praiseView;
        boolean liveMode = this.isLiveMode;
        boolean playback = this.isPlayback;
        String videoId = this.vid;
        view.praiseDisabled = playback;
        view.touchEnabled = liveMode;
        view.liveId = head;
        view.userId = nick;
        view.ownerId = videoId;

        this.praiseView.setActive(true);
        this.praiseView.setIsFirstIn(1);
    }

    /**
     * Works only under CMVideoPlayerActivity. The contribution fragment is added to the back stack
     * as "topcontri" unless the activity is finishing. The show event is reported in both cases.
     */
    public final void openTopContribution(int seconds) {
        if (act != null && act instanceof CMVideoPlayerActivity) {
            CMVideoPlayerFragment fragment = ((CMVideoPlayerActivity) act).mCurrentFragment;
            String uid = this.hostUid;
            String name = this.anchorName;
            String url = this.anchorUrl;
            if (!fragment.act.isFinish2() && !fragment.act.isFinishing() && !fragment.act.isDestroyed()) {
                fragment.setChatPaused(false);
                fragment.topContributionFragment = TopContributionFragmentNew.newInstance(uid, name, url, seconds, fragment.dismissVcallInput());
                FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
                ft.addToBackStack("topcontri");
                ft.add(R.id.layout_top_contribution, fragment.topContributionFragment);
                ft.commit();
                fragment.topContainer.setVisibility(View.VISIBLE);
            }
            new BaseTracerImpl("shorts_topfans_show").put("hostid", this.hostUid).put("kid", 1).report();
        }
    }

    /**
     * Removes any icon for this uid from the strip and redraws the counters; totalViewers is not
     * changed.
     */
    public final void addHeadIcon(final String uid) {
        if (TextUtils.isEmpty(uid))
            return;
        headIconAdapter.removeIcon(uid);
        refreshViewerCount();
    }

    public void showMessage(MessageContent msg) {
        if (msg == null) {
            return;
        }
        // A ForbidSpeakMsgContent naming the viewer's own uid updates forbidSpeak before the
        // message is filtered like any other.
        if (msg instanceof ForbidSpeakMsgContent) {
            String uid = AccountManager.getInstance().getUid();
            ForbidSpeakMsgContent speakMsg = ((ForbidSpeakMsgContent) msg);
            if (uid.equals(speakMsg.getUid())) {
                this.forbidSpeak = speakMsg.getForbid() == 1;
            }
        }
        // Follow requests are dropped when the viewer already follows. The cast assumes a fragment
        // inside CMVideoPlayerActivity is a ChatFraCM.
        if (this.act instanceof CMVideoPlayerActivity && msg instanceof ActressAskFollowerMsgContent
                && ((ChatFraCM) this).isFollowing) {
            return;
        }
        if (chatListController == null) {
            return;
        }
        boolean should = false;
        if (this.vid != null) {
            // messages are thinned out by room state: above level 0 each one is shown with a probability
            ChatFilterManager manager = ChatFilterManager.getInstance();
            String videoId = this.vid;
            boolean show;
            if (msg != null && !TextUtils.isEmpty(videoId)) {
                int level = manager.getRoomState(videoId);
                if (level > 0) {
                    // For example, if probabilityOfShow2 returns 0.3 at the current level, about
                    // three in ten such messages reach the list. A fresh Random is created per
                    // message.
                    double probability = RoomStateHelper.probabilityOfShow2(msg, level);
                    show = new Random().nextDouble() < probability;
                } else {
                    show = true;
                }
                new StringBuilder("shouldShowMessage returns ").append(show).append(", chatroom:").append(videoId);
            } else {
                show = false;
            }
            should = show;
        }
        if (should) {
            this.chatListController.addMessage(msg);
            // Shown messages are also copied into the floating game window while the game tip and
            // its alert option are both on.
            if (gameFloatController != null && gameLiveTipEnabled && gameAlertChecked) {
                gameFloatController.addMessage(msg);
            }
        }
    }

    public final void onJoinChatroom(JoinChatroomMsgContent msg) {
        this.dispatchJoin(msg);
        this.addUserIcon(msg.getLogo(), msg.getUid(), msg.getName(), msg.getType(), false, msg.getVerifyType(), msg.getContribute());
    }

    /**
     * The viewer's own join is skipped in playback. Until both the list controller and the flash
     * manager exist the join is deferred as a whole, so it is neither listed nor flashed early.
     */
    private void dispatchJoin(final JoinChatroomMsgContent msg) {
        if (this.isPlayback && msg.getIsMine()) {
            return;
        }
        if (this.chatListController != null && this.flashEnterMgr != null) {
            if (this.chatListController != null) {
                this.chatListController.addMessage(msg);
            }

            if (this.flashEnterMgr != null) {
                this.flashEnterMgr.enqueueJoin(msg);
            }
        } else {
            this.pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    ChatFraBase.this.dispatchJoin(msg);
                }
            });
        }
    }

    /**
     * Builds a join message for the star. A missing level becomes 1, and a non-numeric level
     * throws from parseLong. A uid already in joinedUids is not queued again, but playNext is
     * still called. flashEnterMgr must already exist.
     */
    public final void onStarJoin(StarJoinChatroomBean starBean) {
        if (starBean == null) {
            return;
        }
        JoinChatroomMsgContent mContent = new JoinChatroomMsgContent(starBean.getName(), starBean.getLogo(), starBean.getUid(), "0", starBean.getVerify_type(), 0, 0, true, "0");
        if (!StringUtil.isEmpty(starBean.getLevel())) {
            mContent.getCommonData().userLevel = Long.parseLong(starBean.getLevel());
        } else {
            mContent.getCommonData().userLevel = 1L;
        }

        FlashEnterMgr mgr = this.flashEnterMgr;
        if (!mgr.joinedUids.contains(mContent.getUid())) {
            mgr.joinedUids.add(mContent.getUid());
            synchronized (mgr.lock) {
                mgr.queue.offer(mContent);
            }
        }
        mgr.playNext();
    }

    /**
     * Forbidden users and the host get no entrance flash. The forbid flag is passed in
     * addUserIcon's isSelf position, so a forbidden join does not raise totalViewers.
     */
    public final void onJoinChatroomState(JoinChatroomMsgContent msg, boolean forbid) {
        if (this.flashEnterMgr != null && !forbid && !TextUtils.equals(msg.getUid(), this.hostUid)) {
            this.flashEnterMgr.enqueueJoin(msg);
        }

        this.addUserIcon(msg.getLogo(), msg.getUid(), msg.getName(), msg.getType(), forbid, msg.getVerifyType(), msg.getContribute());
    }

    /**
     * Gift messages feed the Christmas game first; every message, gift or not, goes to the gift
     * animator.
     */
    public void onGiftMessage(MessageContent msg) {
        if (msg instanceof GiftMsgContent) {
            sendGiftToTemplet((GiftMsgContent) msg);
        }

        if (giftAnimator != null) {
            giftAnimator.addGiftMessage(msg);
        }
    }

    /**
     * Only runs while a voice game is active. The animator is created on first use with the
     * current enableVoiceAnim visibility. Messages without an effect type are ignored.
     */
    public final void showRankAnimation(RankAnimationMsgContent msg) {
        if (msg == null) {
            return;
        }
        if (this.voiceGame != null && this.rankGameStatus != null && this.rankGameStatus.isActive()) {
            if (this.myVoiceAnimator == null) {
                this.myVoiceAnimator = new MyVoiceAnimator(this.getContext(), this.voiceContainer, this.isPlayback);
                this.myVoiceAnimator.setVisible(this.enableVoiceAnim);
                this.myVoiceAnimator.listener = this;
            }
            MyVoiceAnimator animator = myVoiceAnimator;
            if (msg != null && !StringUtil.isEmpty(msg.getEffectType())) {
                animator.messages.add(msg);
                synchronized (animator.lock) {
                    animator.pending.offer(msg);
                }
                animator.playNext();
            }
        }
    }

    public final void showPromoteProduct(PromoteProductMsgContent msg) {
        if (this.giftAnimator == null) {
            return;
        }
        GiftAnimator animator = this.giftAnimator;
        String uid = this.hostUid;
        String name = this.anchorName;
        if (msg != null) {
            if (msg.getUid() == null) {
                return;
            }

            GiftShowItemBean giftBean = new GiftShowItemBean(msg, uid, name);

            // The product joins lane 1 if it can stack there, else lane 2, else the waiting queue.
            // In states 0 and 1 the lane's max count is raised silently. In state 2 a raise also
            // cancels the lane's pending message and replays the hit animation, but only when
            // updateMaxCount reports a change.
            if (animator.canStackGift(giftBean.key, 1, -1)) {
                int state = animator.firstItem.state;
                if (state >= 0 && state <= 1) {
                    animator.updateMaxCount(1, giftBean.totalCount);
                } else if (state == 2) {
                    if (animator.updateMaxCount(1, giftBean.totalCount)) {
                        animator.handler.removeMessages(1);
                        animator.showHitAnimation(1, (ViewGroup) animator.firstLane.findViewById(R.id.giftLayout));
                    }
                }
            } else if (animator.canStackGift(giftBean.key, 2, -1)) {
                int state = animator.secondItem.state;
                if (state >= 0 && state <= 1) {
                    animator.updateMaxCount(2, giftBean.totalCount);
                } else if (state == 2) {
                    if (animator.updateMaxCount(2, giftBean.totalCount)) {
                        animator.handler.removeMessages(2);
                        animator.showHitAnimation(2, (ViewGroup) animator.secondLane.findViewById(R.id.giftLayout));
                    }
                }
            } else if (animator.pendingQueue != null) {
                synchronized (animator.queueLock) {
                    boolean found = false;
                    for (int i = 0; i < animator.pendingQueue.size(); ++i) {
                        GiftShowItemBean gift = animator.pendingQueue.get(i);
                        // A queued entry with the same key and a smaller total is merged. For
                        // example, queued total 3 with amount 30, then a new total 5 with gold
                        // "10", gives amount 30 + 10 × 2 = 50 and total 5. An unparsable gold
                        // counts as 1.
                        if (gift.key.equals(giftBean.key) && gift.totalCount < giftBean.totalCount) {
                            found = true;

                            int addition = gift.amount;
                            int gold;
                            try {
                                gold = Integer.parseInt(giftBean.gold);
                            } catch (Exception e1) {
                                gold = 1;
                            }

                            addition += gold * (giftBean.totalCount - gift.totalCount);

                            gift.amount = addition;
                            gift.totalCount = giftBean.totalCount;
                            break;
                        }
                    }
                    if (!found) {
                        animator.pendingQueue.add(giftBean);
                    }
                    // The queue is re-sorted after every change, and notify wakes one thread
                    // waiting on queueLock.
                    Collections.sort(animator.pendingQueue, animator.queueComparator);
                    animator.queueLock.notify();
                }
            }
        }
    }

    /**
     * Never lowers the count shown. Before praiseView exists the call is deferred with its
     * argument.
     */
    public final void setPraiseCount(final int count) {
        if (praiseView != null) {
            praiseView.setPraiseCount(Math.max(count, getPraiseCount()));
            return;
        }
        pendingActions.add(new Runnable() {
            @Override
            public final void run() {
                ChatFraBase.this.setPraiseCount(count);
            }
        });
    }

    public final int getPraiseCount() {
        if (praiseView == null) {
            return 0;
        }
        return praiseView.getPraiseCount();
    }

    public final int getTotalViewers() {
        return totalViewers;
    }

    public final void addPraise(int count, int type) {
        if (praiseView != null) {
            praiseView.sendPraiseBurst(count, type);
        }
    }

    /**
     * The host never gets an avatar. A self entry is added without counting as a new viewer.
     */
    private void addUserIcon(String logo, String uid, String name, String type, boolean isSelf, int verifyType, int contribute) {
        if (!TextUtils.isEmpty(uid)) {
            if (uid.equals(hostUid)) {
                return;
            }
            if (!isSelf) {
                totalViewers++;
                refreshViewerCount();
            }
            if (headIconAdapter != null) {
                headIconAdapter.addIcon(new HeadIcon(uid, name, logo, type, verifyType, contribute), isSelf);
            }
        }
    }

    /**
     * Takes the larger value, so a smaller count never lowers the total.
     */
    public final void setViewerCountsInternal(int count) {

        totalViewers = Math.max(count, totalViewers);

        refreshViewerCount();
    }

    public final void sendGiftToHeadIcon(final GiftMsgContent msg) {
        if (msg == null || TextUtils.isEmpty(msg.getGold()))
            return;

        // Score is gold times goldRate; for example, gold "10" with goldRate 2 adds 20. A
        // non-numeric gold throws from parseInt.
        int gold = Integer.parseInt(msg.getGold()) * goldRate;
        if (headIconAdapter != null) {
            HeadIconAdapter adapter = headIconAdapter;
            LinkedList<HeadIcon> icons = adapter.icons;
            boolean exist = false;
            // An empty strip adds nothing and counts no one. A sender not yet in the strip is
            // added with last contribution plus this gift and counted as a new viewer. A sender
            // already there only gains score. The lookup uses indexOf with a probe HeadIcon that
            // carries only the uid.
            if (icons != null && adapter.icons.size() > 0) {
                HeadIcon temp = new HeadIcon(msg.getUid(), null, null, null, 2, 0);
                int index = adapter.icons.indexOf(temp);
                if (index == -1) {
                    HeadIcon icon = new HeadIcon(msg.getUid(), msg.getName(), msg.getLogo(), "" + msg.getType(), msg.getVerifyType(), msg.getLastContribute() + gold);
                    adapter.addIcon(icon, false);
                } else {
                    adapter.updateScore(msg.getUid(), gold, index);
                    exist = true;
                }
            } else {
                exist = true;
            }
            if (!exist) {
                ++totalViewers;
                refreshViewerCount();
            }
        }
    }

    public final void updateHeadIconScore(final String uid, final int score) {
        if (headIconAdapter != null) {
            headIconAdapter.addScore(uid, score);
        }
    }

    /**
     * While hot values are enabled and positive, the online label shows the hot value with the hot
     * icon; otherwise it shows the viewer count. The view-count label and the shop manager always
     * get the viewer count.
     */
    private void refreshViewerCount() {
        if (!isActivityAlive()) {
            return;
        }
        if (showHotValue && hotValue > 0) {
            if (onlineCountView != null) {
                Drawable drawable = getResources().getDrawable(R.drawable.video_hot_icon);
                int size = DimenUtils.dpToPx(10.0F);
                drawable.setBounds(0, 0, size, size);
                onlineCountView.setCompoundDrawables(drawable, null, null, null);
                onlineCountView.setText(formatShortCount(hotValue));
            }
        } else {
            if (onlineCountView != null) {
                Drawable drawable = getResources().getDrawable(R.drawable.live_people_ico);
                int size = DimenUtils.dpToPx(10.0F);
                drawable.setBounds(0, 0, size, size);
                onlineCountView.setCompoundDrawables(drawable, null, null, null);
                onlineCountView.setText(formatShortCount(totalViewers));
            }
        }
        if (viewCountView != null) {
            viewCountView.setText(getResources().getString(R.string.short_video_view_count, formatShortCount(totalViewers)));
        }

        ShopHandleMgr.getInstance().userCount = totalViewers;
    }

    /**
     * In live rooms, replays and other users send the first event pair with kid 1 or 2. Tapping
     * the host outside playback sends the host pair. Outside live rooms, replays and other users
     * send the short pair and return early; only the host tap reaches the shared report at the
     * end.
     */
    protected final void traceUserClick(String uid) {
        int kid = 1;
        BaseTracer tracer;
        if (this.isLiveMode) {
            if (this.isPlayback) {
                new BaseTracerImpl("shorts_70007").put("kid", 1).put("lived2", this.vid).report();
                tracer = new BaseTracerImpl("shorts_70008").put("kid", kid).put("liveid2", this.vid);
            } else if (TextUtils.equals(this.hostUid, uid)) {
                new BaseTracerImpl("shorts_70003").put("liveid2", this.vid).report();
                tracer = new BaseTracerImpl("shorts_70004").put("liveid2", this.vid);
            } else {
                new BaseTracerImpl("shorts_70007").put("kid", 1).put("lived2", this.vid).report();
                kid = 2;
                tracer = new BaseTracerImpl("shorts_70008").put("kid", kid).put("liveid2", this.vid);
            }
        } else {
            if (this.isPlayback) {
                new BaseTracerImpl("shorts_90007").put("kid", 1).report();
                new BaseTracerImpl("shorts_90008").report();
                return;
            }
            if (!TextUtils.equals(this.hostUid, uid)) {
                new BaseTracerImpl("shorts_90007").put("kid", 1).report();
                new BaseTracerImpl("shorts_90008").report();
                return;
            }
            new BaseTracerImpl("shorts_90003").put("liveid2", this.vid).report();
            tracer = new BaseTracerImpl("shorts_90004").put("liveid2", this.vid);
        }
        tracer.report();
    }


    /**
     * Closes every dialog this fragment may hold but keeps the managers. The anchor dialog is also
     * dropped along with its report dialog. A showing chest dialog also finishes the chest in
     * progress.
     */
    public final void releaseDialogs() {
        if (this.anchorDialog != null) {
            this.anchorDialog.dismiss();
            AnchorDialog dialog = this.anchorDialog;
            if (dialog.reportDialog != null) {
                dialog.reportDialog.dismiss();
                dialog.reportDialog = null;
            }
            this.anchorDialog = null;
        }

        if (this.chestManager != null) {
            ChestManager manager = this.chestManager;
            if (manager.dialog != null && manager.dialog.isShowing()) {
                manager.dialog.dismiss();
                manager.finishCurrent();
            }
            if (manager.resultDialog != null) {
                manager.resultDialog.dismiss();
            }
        }

        if (this.thanksgivingDialog != null) {
            this.thanksgivingDialog.release();
        }

        if (this.christmasDialogManager != null) {
            this.christmasDialogManager.dismissAll();
        }

        if (this.planetDialogManager != null) {
            this.planetDialogManager.dismissAll();
        }

        if (this.planetInfoDialog != null) {
            this.planetInfoDialog.dismiss();
        }

        if (guardinManager != null) {
            guardinManager.dismissGuardDialog();
        }
    }

    /**
     * Up to 99999 the number is shown as is. Above that it becomes thousands with one truncated
     * decimal: 123456 gives "123.4k" and 100000 gives "100.0k".
     */
    private static String formatShortCount(int count) {
        if (count <= 99999) {
            return String.valueOf(count);
        }
        int mod = (count / 100) % 10;
        int base = count / 1000;
        return base + "." + mod + "k";
    }

    /**
     * Negative input gives null. Hours are not wrapped, so 3725 gives "01:02:05" and 360000 gives
     * "100:00:00".
     */
    protected static String formatTime(int second) {
        if (second < 0) {
            return null;
        }
        int s = second % 60;
        int m = (second / 60) % 60;
        int h = (second / 60) / 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Unknown message types give empty strings. Callers treat an empty uid or name as not
     * clickable.
     */
    private static Pair<String, String> extractUser(MessageContent msg) {
        String uid = "";
        String name = "";
        if (msg instanceof ChatMsgContent) {
            ChatMsgContent m = (ChatMsgContent) msg;
            uid = m.getsUid();
            name = m.getName();
        } else if (msg instanceof ChatMultiMediaMsgContent) {
            ChatMultiMediaMsgContent s = (ChatMultiMediaMsgContent) msg;
            uid = s.getUid();
            name = s.getName();
        } else if (msg instanceof JoinChatroomMsgContent) {
            JoinChatroomMsgContent m = (JoinChatroomMsgContent) msg;
            uid = m.getUid();
            name = m.getName();
        } else if (msg instanceof PraiseCountMsgContent) {
            PraiseCountMsgContent m = (PraiseCountMsgContent) msg;
            uid = m.getId();
            name = m.getName();
        } else if (msg instanceof FollowActressMsgContent) {
            FollowActressMsgContent m = (FollowActressMsgContent) msg;
            uid = m.getUid();
            name = m.getName();
        } else if (msg instanceof ShareVideoMsgContent) {
            ShareVideoMsgContent m = (ShareVideoMsgContent) msg;
            uid = m.getUid();
            name = m.getMyName();
        } else if (msg instanceof GiftMsgContent) {
            GiftMsgContent giftContent = (GiftMsgContent) msg;
            uid = giftContent.getUid();
            name = giftContent.getName();
        } else if (msg instanceof PraiseMsgContent) {
            PraiseMsgContent praiseContent = (PraiseMsgContent) msg;
            uid = praiseContent.getId();
            name = praiseContent.getName();
        } else if (msg instanceof PromoteProductMsgContent) {
            PromoteProductMsgContent m = (PromoteProductMsgContent) msg;
            uid = m.getUid();
            name = m.getName();
        } else if (msg instanceof BonusMsgContent) {
            BonusMsgContent m = (BonusMsgContent) msg;
            uid = m.getUserId();
            name = m.getUserNickname();
        } else if (msg instanceof StarMsgContent) {
            StarMsgContent m = (StarMsgContent) msg;
            uid = m.getUid();
            name = m.getMyName();
        }
        return Pair.create(uid, name);
    }

    /**
     * Waits for the next pre-draw so the panel's width is known. It slides in from the right while
     * fading in (800 ms), holds 2500 ms, then slides out and fades (800 ms), about 4.1 s in all.
     * Returning false skips the one frame drawn before the panel is moved off-screen.
     */
    private void animateTopFansPanel(final View topFansView, final TopFansMgr topFansMgr) {
        topFansView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                topFansView.getViewTreeObserver().removeOnPreDrawListener(this);
                int width = topFansView.getWidth();
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(topFansView, View.TRANSLATION_X, width, 0f);
                animator1.setDuration(800L);

                ObjectAnimator animator2 = ObjectAnimator.ofFloat(topFansView, View.ALPHA, 0f, 1f);
                animator2.setDuration(800L);

                ObjectAnimator animator3 = ObjectAnimator.ofFloat(topFansView, View.TRANSLATION_X, 0f, 0f);
                animator3.setDuration(2500L);

                AnimatorSet set1 = new AnimatorSet();
                set1.play(animator1).with(animator2).before(animator3);

                ObjectAnimator animator4 = ObjectAnimator.ofFloat(topFansView, View.TRANSLATION_X, 0f, width);
                animator4.setDuration(800L);

                ObjectAnimator animator5 = ObjectAnimator.ofFloat(topFansView, View.ALPHA, 1f, 0f);
                animator5.setDuration(800L);

                AnimatorSet set2 = new AnimatorSet();
                set2.play(animator4).with(animator5).after(set1);

                set2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Handing control back at the end lets the panel's queue trigger its next
                        // rank message.
                        topFansMgr.postNextAnim();
                    }

                    @Override
                    public final void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        topFansView.setVisibility(View.VISIBLE);
                    }
                });
                set2.start();
                return false;
            }
        });
    }

    /**
     * Ranks 1 to 3 go to the shared banner and the viewer's own rank goes to the personal one, so
     * a viewer ranked first gets both. Each stub is inflated on first use with its own queue.
     * Ignored in play mode; a missing shared stub returns before the personal banner is handled.
     */
    public final void onTopFansRank(TopFansRankMsgContent content) {
        if (isInPlayMode())
            return;
        int rank = content.fansRank;
        String uid = content.uid;
        System.out.println("tester====== rank: " + rank + " uid: " + uid + " uname: " + content.uname);
        if (rank <= 3) {
            if (topFansAllStub == null) {
                return;
            }
            if (topFansAllView == null) {
                topFansAllView = topFansAllStub.inflate();
                topFansAllBg = topFansAllView.findViewById(R.id.rl_top_all);
                topFansAllDesc = (TextView) topFansAllView.findViewById(R.id.tv_tops_desc);
                topFansAllHead = (RoundImageView) topFansAllView.findViewById(R.id.iv_tops_head);
                topFansCrown = (LowMemImageView) topFansAllView.findViewById(R.id.iv_crown);
                ribbon1 = (LowMemImageView) topFansAllView.findViewById(R.id.iv_ribbon_1);
                ribbon2 = (LowMemImageView) topFansAllView.findViewById(R.id.iv_ribbon_2);
                ribbon3 = (LowMemImageView) topFansAllView.findViewById(R.id.iv_ribbon_3);
                ribbon4 = (LowMemImageView) topFansAllView.findViewById(R.id.iv_ribbon_4);
            }
            if (topFansAllMgr == null) {
                topFansAllMgr = new TopFansMgr();
                topFansAllMgr.animListener = topFansAllListener;
            }
            topFansAllMgr.enqueue(content);
        }

        if (TextUtils.equals(uid, AccountManager.getInstance().getUid())) {
            if (topFansMineStub == null) {
                return;
            }
            if (topFansMineView == null) {
                topFansMineView = topFansMineStub.inflate();
                topFansMineDesc = (TextView) topFansMineView.findViewById(R.id.tv_tops_desc);
                topFansMineCrown = (LowMemImageView) topFansMineView.findViewById(R.id.iv_crown);
            }
            if (topFansMineMgr == null) {
                topFansMineMgr = new TopFansMgr();
                topFansMineMgr.animListener = topFansMineListener;
            }
            topFansMineMgr.enqueue(content);
        }
    }

    /**
     * Under 1000 the number is shown as is. Thousands and millions get one truncated decimal,
     * dropped when it is zero: 1500 gives "1.5K", 2000 gives "2K", 999999 gives "999.9K", 2345678
     * gives "2.3M". Negative numbers give "0".
     */
    public static String formatCount(long count) {
        StringBuffer s = new StringBuffer();
        if (count >= 0 && count < 1000) {
            s.append(count);
        } else if (count >= 1000 && count < 1000000) {
            int whole = (int) (count / 1000);
            int tenth = (int) (count % 1000) / 100;
            if (tenth == 0) {
                s.append(whole);
            } else {
                s.append(whole).append(".").append(tenth);
            }
            s.append("K");
        } else if (count >= 1000000) {
            int whole = (int) (count / 1000000);
            int tenth = (int) (count % 1000000) / 100000;
            if (tenth == 0) {
                s.append(whole);
            } else {
                s.append(whole).append(".").append(tenth);
            }
            s.append("M");
        } else {
            return "0";
        }
        return s.toString();
    }

    /**
     * The gift and chest managers get the new state both ways. Going hidden also resets voice
     * effects, closes the rob, invite and live-show dialogs, and cancels pending translation
     * requests.
     */
    public void setVisibleToUser(boolean isVisibleToUser) {
        if (giftAnimator != null) {
            giftAnimator.setLiveState(isVisibleToUser);
        }

        if (chestManager != null) {
            chestManager.setLive(isVisibleToUser);
        }

        if (!isVisibleToUser && myVoiceAnimator != null) {
            myVoiceAnimator.reset();
        }

        this.isVisibleToUser = isVisibleToUser;

        if (!isVisibleToUser && robGameView != null) {
            robGameView.dismissDialogs();
        }

        if (!isVisibleToUser && inviteDialogManager != null) {
            inviteDialogManager.dismiss();
        }

        if (!isVisibleToUser && liveShowGameView != null) {
            liveShowGameView.dismissTipDialog();
        }

        if (!isVisibleToUser) {
            TranslateManager.getInstance().cancelRequests();
        }

    }

    /**
     * Clears everything queued on the PNG player's handler before sending message 102, so that
     * message is the only one left to run.
     */
    public final void releaseAnimations() {
        if (this.bqlAnimationView != null) {
            BQLAnimationView animationView = this.bqlAnimationView;
            if (animationView.player != null) {
                BQLPngSequencePlayer player = animationView.player;
                if (player.handler != null) {
                    player.handler.removeCallbacksAndMessages(null);
                    player.handler.sendMessage(player.handler.obtainMessage(102));
                }
            }
        }
        if (this.frameAnimationView != null) {
            this.frameAnimationView.release();
        }
    }

    /**
     * Only the pending chest queue is dropped; the current chest and the handler thread stay until
     * onDestroy.
     */
    public final void releaseChestFlow() {
        if (this.chestManager != null) {
            ChestManager manager = this.chestManager;
            if (manager.pendingItems != null) {
                manager.pendingItems.clear();
                manager.pendingItems = null;
            }
        }
    }

    /**
     * Refreshing the adapter re-runs the icon callback, so the new guard's avatar is hidden and
     * the previous guard's shows again.
     */
    @Override
    public final void onGuardInfoUpdated(GuardinInfoMessage.GuardInfoBean bean) {
        if (bean != null && guardHeadView != null) {
            if (bean.hasGuard && !TextUtils.isEmpty(bean.myGuard.avatar)) {
                guardHeadView.loadImage(bean.myGuard.avatar, R.drawable.guardin_head_def);
            } else {
                guardHeadView.setImageResource(R.drawable.guardin_head_def);
            }
            if (headIconAdapter != null) {
                headIconAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * kcoinNumView must be bound. A guard message raises the diamond count if higher. It adds the
     * sender's avatar with this contribution, or adds the contribution to an existing avatar's
     * score.
     */
    @Override
    public final void onGuardMessageShown(GuardinMsgContent msg) {
        if (msg != null) {
            anchorDiamond = Math.max(msg.getAnchorDiamond(), anchorDiamond);
            kcoinNumView.setText("" + anchorDiamond);

            int addition = msg.getLastContribute();

            if (headIconAdapter != null) {
                if (headIconAdapter.findIcon(msg.getUid()) == null) {
                    HeadIcon icon = new HeadIcon(msg.getUid(), msg.getName(), msg.getAvatar(), "2", 2, addition);
                    headIconAdapter.addIcon(icon, false);
                    return;
                }
                headIconAdapter.addScore(msg.getUid(), addition);
            }
        }
    }

    @Override
    public final void onGuardMessage(GuardinMsgContent msg) {
        if (giftAnimator != null) {
            giftAnimator.addGiftMessage(msg);
        }
    }

    /**
     * The response is treated as a uid. The viewer's own uid opens their own page; another uid
     * opens that user's page only outside playback.
     */
    @Override
    public final void onGuardError(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (response.equals(AccountManager.getInstance().getUid())) {
                AnchorAct.launch((Context) activity, response, 16);
                return;
            }
            if (!this.isPlayback) {
                AnchorAct.start(activity, response, null, 16);
            }
        }
    }

    /**
     * The delayed KCoin request goes first so it cannot run against cleared state. Then lists,
     * queues, handlers, animators and dialogs are emptied, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        if (this.requestRunnable != null) {
            MainThreadHandler.removeCallbacks(this.requestRunnable);
        }
        if (this.videoInfo != null) {
            this.videoInfo = null;
        }
        if (this.chatListController != null) {
            final ChatMessageListController controller = this.chatListController;
            ChatMessageListController.ContentAdapter adapter = controller.adapter;
            adapter.messages.clear();
            adapter.notifyDataSetChanged();
            controller.chestBitmap = null;
        }
        if (this.headIconAdapter != null) {
            HeadIconAdapter adapter = this.headIconAdapter;
            if (adapter.icons != null) {
                adapter.icons.clear();
                adapter.notifyDataSetChanged();
            }
        }

        this.totalViewers = 0;

        // Both marquee steps are removed; a step that already ran may have left marqueeShowing
        // set, but the fragment is being torn down.
        MainThreadHandler.removeCallbacks(marqueeShowRunnable);
        MainThreadHandler.removeCallbacks(marqueeHideRunnable);

        if (this.chestManager != null) {
            final ChestManager manager = this.chestManager;
            if (manager.handler != null && manager.handlerThread != null) {
                manager.handlerThread.quitSafely();
                manager.handlerThread = null;
                manager.handler = null;
            }

            if (manager.pendingItems != null) {
                manager.pendingItems.clear();
                manager.pendingItems = null;
            }

            if (manager.grabbedRecords != null) {
                manager.grabbedRecords.clear();
                manager.grabbedRecords = null;
            }

            if (manager.surfaceView != null) {
                manager.surfaceView.release();
            }
        }

        if (this.flashEnterMgr != null) {
            final FlashEnterMgr mgr = this.flashEnterMgr;
            // The queue is cleared under the same lock its producers use, so no join is
            // half-offered during the clear.
            synchronized (mgr.lock) {
                if (mgr.queue != null) {
                    mgr.queue.clear();
                }
            }
        }


        if (topFansAllMgr != null) {
            topFansAllMgr.clearPending();
        }
        if (topFansMineMgr != null) {
            topFansMineMgr.clearPending();
        }
        if (planetTipQueue != null) {
            planetTipQueue.clearPending();
        }

        LetterDispatcher.getInstance().removeReceiver(this);

        markHalloweenFinished();

        if (ghostAnimator != null) {
            GhostAnimator animator = ghostAnimator;
            if (animator.handler != null) {
                animator.handler.removeMessages(3);
                animator.handler.removeMessages(4);
                animator.handler.removeMessages(1);
                animator.handler.removeMessages(2);
                animator.handler.removeMessages(0);
                animator.handler.removeMessages(5);
            }
            animator.cancelFloat();
        }

        if (this.anchorDialog != null) {
            this.anchorDialog.dismiss();
        }

        if (this.viewFlipper != null && this.viewFlipper.isFlipping()) {
            this.viewFlipper.stopFlipping();
        }

        if (this.templetGameAnimator != null) {
            final TempletGameAnimator animator = this.templetGameAnimator;
            if (animator.handler != null) {
                animator.handler.removeMessages(3);
                animator.handler.removeMessages(4);
                animator.handler.removeMessages(1);
                animator.handler.removeMessages(2);
                animator.handler.removeMessages(0);
                animator.handler.removeMessages(5);
                animator.handler.removeMessages(6);
            }
        }

        if (planetGameView != null) {
            PlanetGameView view = planetGameView;
            if (view.handler != null) {
                view.handler.removeMessages(3);
                view.handler.removeMessages(4);
                view.handler.removeMessages(1);
                view.handler.removeMessages(2);
                view.handler.removeMessages(5);
                view.handler.removeMessages(6);
            }

            if (view.animatorSet != null) {
                view.animatorSet.cancel();
                view.animatorSet = null;
            }

            if (view.animatorDelegate != null) {
                view.animatorDelegate = null;
            }

        }

        if (christmasDialogManager != null) {
            christmasDialogManager.destroy();
            christmasDialogManager = null;
        }
        if (planetDialogManager != null) {
            planetDialogManager.destroy();
            planetDialogManager = null;
        }

        if (planetInfoDialog != null) {
            planetInfoDialog.dismiss();
            planetInfoDialog = null;
        }

        LiveFamShopAnimation animation = LiveFamShopAnimation.getInstance();
        if (animation.hideAnimation != null) {
            animation.hideAnimation.cancel();
            animation.hideAnimation.setAnimationListener(null);
            animation.hideAnimation = null;
        }
        if (animation.fadeInAnimation != null) {
            animation.fadeInAnimation.cancel();
            animation.fadeInAnimation.setAnimationListener(null);
            animation.fadeInAnimation = null;
        }
        if (animation.showAnimation != null) {
            animation.showAnimation.cancel();
            animation.showAnimation.setAnimationListener(null);
            animation.showAnimation = null;
        }
        if (animation.fadeOutAnimation != null) {
            animation.fadeOutAnimation.cancel();
            animation.fadeOutAnimation.setAnimationListener(null);
            animation.fadeOutAnimation = null;
        }
        if (animation.primaryView != null) {
            animation.primaryView.clearAnimation();
            animation.primaryView = null;
        }
        if (animation.secondaryView != null) {
            animation.secondaryView.clearAnimation();
            animation.secondaryView = null;
        }
        animation.callback = null;

        LiveThroughDialogHelper.dismiss();

        if (guardinManager != null) {
            guardinManager.dismissGuardDialog();
        }
        if (gameAlertChecked) {
            removeGameFloat();
        }

        if (inviteDialogManager != null) {
            inviteDialogManager.dismiss();
        }
        inviteDialogManager = null;

        if (robGameManager != null) {
            robGameManager.stop();
        }
        if (robGameView != null) {
            robGameView.release();
        }
        // Cancels only when the fade-out was started but is still in its 2500 ms start delay.
        if (levelUpAnimator != null && levelUpAnimator.isStarted() && !levelUpAnimator.isRunning()) {
            levelUpAnimator.cancel();
        }

        if (marqueeStartAnimator != null) {
            marqueeStartAnimator.cancel();
        }

        if (marqueeEndAnimator != null) {
            marqueeEndAnimator.cancel();
        }

        if (adAnimator != null) {
            adAnimator.cancel();
        }

        // Clearing the owners means no lock stays held by this destroyed fragment.
        if (guideLock != null) {
            guideLock.owner = null;
        }
        if (awardLock != null) {
            awardLock.owner = null;
        }

        if (chatroomTestCase != null) {
            chatroomTestCase.requestStop();
            chatroomTestCase = null;
        }

        releaseAnimations();

        super.onDestroy();
    }

    public final void openHostTagList() {
        HostTagListActivity.launch(getActivity(), this.hostUid, this.vid);
    }


    /**
     * Only stats about the host count. Leave and back, poor and normal streaming, and buffering
     * begin and end each toggle one flag. "anchor_hot_level" is 16 characters, so
     * "anchor_hot_level3" sets roomState 3; an unparsable suffix leaves 0.
     */
    public final void onLiveStat(String stat, String userId) {
        if (stat == null || userId == null) {
            return;
        }

        if (!userId.equals(hostUid)) {
            return;
        }
        if (stat.equals("anchor_leave")) {
            anchorLeaveFlag = true;
        } else if (stat.equals("anchor_back")) {
            anchorLeaveFlag = false;
        } else if (stat.equals("streaming_poor")) {
            streamingPoor = true;
        } else if (stat.equals("streaming_normal")) {
            streamingPoor = false;
        } else if (stat.equals("buffering_begin")) {
            bufferingFlag = true;
        } else if (stat.equals("buffering_end")) {
            bufferingFlag = false;
        } else if (stat.startsWith("anchor_hot_level")) {
            roomState = 0;
            try {
                roomState = Integer.parseInt(stat.substring(16));
            } catch (NumberFormatException e) {
            }
            new StringBuilder("update roomstate by livestat:").append(roomState).append(", chatroom:").append(vid);

            ChatFilterManager.getInstance().setRoomState(vid, roomState);
        }

        boolean playback = this.isPlayback;
        // For example, a live room buffering with the anchor away gives 200. Buffering with the
        // anchor present and poor streaming gives 100, as does a replay with the anchor present
        // and poor streaming. Anything else gives 0.
        boolean hotLevel0 = !playback && this.bufferingFlag && this.anchorLeaveFlag;
        boolean hotLevel1 = (!playback && this.bufferingFlag && !this.anchorLeaveFlag && this.streamingPoor)
                || (playback && !this.anchorLeaveFlag && this.streamingPoor);
        int state = hotLevel0 ? 200 : 0;
        if (hotLevel1) state = 100;

        // The banner hook runs only on a change and only while the activity is not finishing.
        if (state == this.hotBannerState) {
            return;
        }

        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            this.hotBannerState = state;
            activity.runOnUiThread(this.bannerRunnable);
        }
    }

    /**
     * Safe to call from any thread; the work is posted through MainThreadHandler.
     */
    public void syncHeartbeat(final long praiseCount, final long userCount, final long moneyAmount, final int hotValue) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                ChatFraBase.this.onHeartSync(praiseCount, userCount, moneyAmount, hotValue);
            }
        });
    }

    private void onHeartSync(final long praiseCount, long userCount, final long moneyAmount, int hotValue) {
        KewlLiveLogger.log("heart sync:user:" + userCount + ", praise:" + praiseCount + ", money:" + moneyAmount + ", hotValue:" + hotValue + ", showHotValue:" + showHotValue);
        if (isActivityAlive()) {
            int finalAudience;
            // The server count is used only when it differs from the local one by more than 10,
            // and setViewerCounts then keeps the larger. For example, local 100 and server 105
            // stays 100; server 120 becomes 120; server 80 stays 100.
            if (Math.abs(userCount - totalViewers) > 10L) {
                finalAudience = (int) userCount;
            } else {
                finalAudience = totalViewers;
            }
            KewlLiveLogger.log("heart sync:user = " + finalAudience + " (was " + totalViewers + ")");
            setViewerCounts(finalAudience, hotValue);

            EventBus.getDefault().post(new IMStateMachine.ResetCounterNotification(finalAudience, 2));

            // Praise and diamonds are applied 10 seconds later, and the diamond total only goes
            // up.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (ChatFraBase.this.isActivityAlive()) {
                        ChatFraBase.this.setPraiseCount((int) praiseCount);
                        ChatFraBase.this.setAnchorDiamond(Math.max((int) moneyAmount, ChatFraBase.this.anchorDiamond));
                    }
                }
            }, 10000L);
        }
    }

    public final void setAnchorDiamond(int newDiamond) {
        anchorDiamond = newDiamond;
        if (kcoinNumView != null) {
            kcoinNumView.setText("" + anchorDiamond);
        }
    }

    /**
     * A negative count is clamped to 0, and the total never drops; the labels are then redrawn the
     * same way as refreshViewerCount.
     */
    public final void setViewerCounts(int viewerCount, int hot) {
        if (!isActivityAlive()) {
            return;
        }
        // ignore the message if viewerCount is illegal
        int numViewer = viewerCount < 0 ? 0 : viewerCount;
        totalViewers = Math.max(numViewer, totalViewers);
        hotValue = hot;

        if (showHotValue && hotValue > 0) {
            if (onlineCountView != null) {
                Drawable drawable = getResources().getDrawable(R.drawable.video_hot_icon);
                int size = DimenUtils.dpToPx(10.0F);
                drawable.setBounds(0, 0, size, size);
                onlineCountView.setCompoundDrawables(drawable, null, null, null);
                onlineCountView.setText(formatShortCount(hotValue));
            }
        } else {
            if (onlineCountView != null) {
                Drawable drawable = getResources().getDrawable(R.drawable.live_people_ico);
                int size = DimenUtils.dpToPx(10.0F);
                drawable.setBounds(0, 0, size, size);
                onlineCountView.setCompoundDrawables(drawable, null, null, null);
                onlineCountView.setText(formatShortCount(totalViewers));
            }
        }

        if (viewCountView != null) {
            viewCountView.setText(getResources().getString(R.string.short_video_view_count, formatShortCount(totalViewers)));
        }

        ShopHandleMgr.getInstance().userCount = totalViewers;
    }

    /**
     * may be called from any thread; marqueeLock guards the queue and the showing flag, and a show
     * step is posted only while nothing is on screen
     */
    public void queueMarquee(final String text) {
        // The show step is posted only when nothing is showing; otherwise the hide step of the
        // current text will pick this one up.
        boolean showing;
        synchronized (this.marqueeLock) {
            this.marqueeQueue.add(text);
            showing = marqueeShowing;
        }

        if (!showing) {
            MainThreadHandler.post(this.marqueeShowRunnable);
        }
    }

    /**
     * Messages are added under the manager's lock. Message 2 wakes its handler; without a handler
     * they wait in the list.
     */
    public final void addDanmaku(DanmakuMsgContent msg) {
        if (this.danmakuContainer == null) {
            return;
        }

        if (this.danmakuManager == null) {
            return;
        }

        DanmakuManager manager = this.danmakuManager;
        if (msg == null) {
            return;
        }

        synchronized (manager.lock) {
            manager.pendingMessages.add(msg);
        }

        if (manager.handler != null) {
            manager.handler.sendEmptyMessage(2);
        }
    }

    /**
     * Play mode ignores taps. Otherwise this opens the sender's profile the same way as an avatar
     * tap, without the guest-uid check.
     */
    @Override
    public final void onDanmakuClick(DanmakuMsgContent msg) {
        if (msg == null || isInPlayMode()) {
            return;
        }

        Pair<String, String> user = new Pair<>(msg.getUserId(), msg.getUserNickname());
        if (this.anchorDialog != null) {
            this.anchorDialog.dismiss();
        }
        if (this.isLiveMode) {
            this.setInputVisible(false);
        }

        showUserInfo(user, AccountManager.getInstance().getUid().equals(user.first));
        this.traceUserClick(user.first);
    }

    /**
     * Shared by the pair and user-action paths below: an empty id does nothing, any open profile
     * is closed, and input is hidden in live mode before the new profile opens.
     */
    public void onPairUser(String id, String name) {
        if (!TextUtils.isEmpty(id)) {
            Pair<String, String> user = new Pair<>(id, name);
            if (this.anchorDialog != null) {
                this.anchorDialog.dismiss();
            }
            if (this.isLiveMode) {
                this.setInputVisible(false);
            }
            showUserInfo(user, AccountManager.getInstance().getUid().equals(user.first));
            this.traceUserClick(user.first);
        }
    }

    /**
     * Fetches group info once after groupPending was set; the result arrives through the callback
     * and only fills groupDetail. Returning to the room also removes the floating window.
     */
    @Override
    public void onResume() {
        if (this.groupPending) {
            GroupPresenter presenter = GroupPresenter.getInstance();
            String uid = this.hostUid;
            AsyncActionCallback callback = new AsyncActionCallback() {
                @Override
                public void onResult(int result, Object obj) {
                    if (obj instanceof GroupDetailBo) {
                        ChatFraBase.this.groupDetail = (GroupDetailBo) obj;
                    }
                }
            };
            GroupPresenter.getGroupInfo(uid, callback);
            this.groupPending = false;
        }

        if (gameAlertChecked) {
            removeGameFloat();
        }

        super.onResume();
    }

    public final void onUserAction(String id, String name) {
        if (!TextUtils.isEmpty(id)) {
            Pair<String, String> user = new Pair<>(id, name);
            if (this.anchorDialog != null) {
                this.anchorDialog.dismiss();
            }
            if (this.isLiveMode) {
                this.setInputVisible(false);
            }
            showUserInfo(user, AccountManager.getInstance().getUid().equals(user.first));
            this.traceUserClick(user.first);
        }
    }

    /**
     * Ignored in play mode. A chest is keyed by bonus id plus user id. An unseen chest is queued
     * only when no chest is active and the queue is empty, and message 1000 wakes the manager. A
     * chest already grabbed sets the manager not live and asks for more actions on it.
     */
    public void onBonus(BonusMsgContent msg) {
        if (viewMode == MODE_HIDDEN) {
            return;
        }
        if (chestManager != null && overlayLayout != null) {
            ChestManager manager = chestManager;
            if (msg != null) {
                ChestManager.ChestItemBean bean = new ChestManager.ChestItemBean(msg);
                String bonusKey = msg.getBonusId() + msg.getUserId();
                if (!manager.grabbedRecords.containsKey(bonusKey)) {
                    if ((manager.currentItem.status < 0) && (manager.pendingItems.isEmpty()) && !manager.pendingItems.contains(bean)) {
                        synchronized (manager.queueLock) {
                            manager.pendingItems.add(bean);
                        }
                        if (manager.handler != null) {
                            manager.handler.sendEmptyMessage(1000);
                        }
                    }
                } else if (manager.moreActionListener != null) {
                    manager.setLive(false);
                    manager.moreActionListener.onMoreAction(bean.bonusId);
                }
            }
        }
    }

    public final void setFlags(boolean forbidSpeak, boolean forbidLink, boolean forbidGift) {
        this.forbidSpeak = forbidSpeak;
        this.forbidLink = forbidLink;
        this.forbidGift = forbidGift;
    }

    @Override
    public void onStart() {
        super.onStart();

        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        started = false;

        // The floating window is added only with the game tip enabled and its alert box checked.
        // It is 239 dp wide, sits at the top-left, starts collapsed, and is tracked as not removed
        // yet.
        if (gameAlertChecked && gameLiveTipEnabled) {
            gameFloatController = new GameFloatViewController(getActivity(), vid, (gameLiveStyle == 1));
            GameFloatViewController controller = this.gameFloatController;
            controller.rootView.setOnTouchListener(controller);
            int width = DimenUtils.dpToPx(239.0F);
            // a toast window for API 19..24, a phone window otherwise
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE;
            controller.layoutParams = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, type, 0, PixelFormat.TRANSLUCENT);
            controller.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            controller.windowManager.addView(controller.rootView, controller.layoutParams);
            controller.collapse();
            gameFloatRemoved = false;
        }
    }

    /**
     * Precondition: anchorDialogCacheManager is set and an account is signed in. When no request
     * is pending for the viewer, a cache prefetch starts. The stored account is updated only when
     * the new level is higher. A LevelUpMsgContent is always posted on EventBus and the level
     * tracked.
     */
    public final void showLevelUp(final int level, long mUserExp, long mStartExpForCurrentLevel, long mUserExpForNextLevel) {
        AnchorDialogCacheManager cacheManager = anchorDialogCacheManager;
        String uid = AccountManager.getInstance().getUid();
        if (cacheManager.pendingUserInfos.get(uid) == null) {
            AnchorDialogCacheManager.UserInfoData pending = new AnchorDialogCacheManager.UserInfoData(cacheManager, uid, cacheManager.sourceTag);
            // a prefetch: the answer only fills the cache
            pending.addCallback(new AnchorDialogCacheManager.UserInfoCallBack() {
                @Override
                public void onSuccess(Object anchorFriend) {
                }

                @Override
                public void onFailure() {
                }
            });
            cacheManager.pendingUserInfos.put(uid, pending);
            AnchorDialogCacheManager.UserInfoData.requestUserInfo(pending);
        }

        AccountManager manager = AccountManager.getInstance();
        if (manager.currentAccount != null) {
            long currentLevel = manager.currentAccount.mUserLevel;
            long newLevel = level;
            if (currentLevel < newLevel) {
                manager.currentAccount.mUserLevel = newLevel;
                manager.currentAccount.mUserExp = mUserExp;
                manager.currentAccount.mStartExpForCurrentLevel = mStartExpForCurrentLevel;
                manager.currentAccount.mUserExpForNextLevel = mUserExpForNextLevel;
                manager.refreshAccount(null);
            }
        }


        LevelUpMsgContent msg = new LevelUpMsgContent(AccountManager.getInstance().getCurrentAccount().nickName, AccountManager.getInstance().getUid(), level);
        msg.setIsMine(true);
        EventBus.getDefault().post(msg);

        AppsFlyerHelper.getInstance();
        AppsFlyerHelper.trackLevelUp(level);
        FacebookHelper.getInstance();

        if (levelUpContainer != null) {
            if (!isActivityAlive()) {
                return;
            }
            if (levelUpContainer != null) {
                try {
                    // A fresh level view is inflated on every call. Its end listener removes all
                    // views from the container, so views do not pile up.
                    levelUpView = (FrameLayout) LayoutInflater.from(act).inflate(R.layout.level_up_view, null);
                    levelImage = (ImageView) levelUpView.findViewById(R.id.level_img);
                    levelNumText = (TextView) levelUpView.findViewById(R.id.level_num);
                    levelStars = new ImageView[levelStarIds.length];
                    for (int index = 0; index < levelStarIds.length; ++index) {
                        ImageView temp = (ImageView) levelUpView.findViewById(levelStarIds[index]);
                        temp.setVisibility(View.GONE);
                        levelStars[index] = temp;
                    }
                    levelUpView.setVisibility(View.GONE);
                    levelUpContainer.addView(levelUpView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (levelUpView == null) {
                return;
            }
            // Badges change every ten levels: 37 shows level_up_30 and 100 shows level_up_90.
            // Level 0 or above 100 leaves the badge image as inflated.
            if (level > 0 && level < 10) {
                levelImage.setImageResource(R.drawable.level_up_1);
            } else if (level >= 10 && level < 20) {
                levelImage.setImageResource(R.drawable.level_up_10);
            } else if (level >= 20 && level < 30) {
                levelImage.setImageResource(R.drawable.level_up_20);
            } else if (level >= 30 && level < 40) {
                levelImage.setImageResource(R.drawable.level_up_30);
            } else if (level >= 40 && level < 50) {
                levelImage.setImageResource(R.drawable.level_up_40);
            } else if (level >= 50 && level < 60) {
                levelImage.setImageResource(R.drawable.level_up_50);
            } else if (level >= 60 && level < 70) {
                levelImage.setImageResource(R.drawable.level_up_60);
            } else if (level >= 70 && level < 80) {
                levelImage.setImageResource(R.drawable.level_up_70);
            } else if (level >= 80 && level < 90) {
                levelImage.setImageResource(R.drawable.level_up_80);
            } else if (level >= 90 && level <= 100) {
                levelImage.setImageResource(R.drawable.level_up_90);
            }

            levelNumText.setText(String.valueOf(level));
            levelUpView.setVisibility(View.VISIBLE);

            // The container fades in over 500 ms. Past 70% it starts wave one (stars 0, 3, 9).
            // Wave one past half starts wave two (2, 10, 6), and wave two past half starts wave
            // three (the other six). Wave three's end starts the 200 ms fade-out after 2500 ms.
            ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(levelUpView, View.ALPHA, 0f, 1f);
            containerAnimator.setDuration(500L);

            levelUpAnimator = ObjectAnimator.ofFloat(levelUpView, View.ALPHA, 1f, 0f);
            levelUpAnimator.setDuration(200L);
            levelUpAnimator.setStartDelay(2500L);
            levelUpAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    levelUpView.setVisibility(View.GONE);
                    for (int i = 0; i < levelStarIds.length; i++) {
                        levelStars[i].setVisibility(View.GONE);
                    }
                    // release view but not container
                    levelUpContainer.removeAllViews();
                }
            });

            ObjectAnimator[] objectAnimators = new ObjectAnimator[levelStarIds.length];
            for (int i = 0; i < levelStarIds.length; i++) {
                // Stars 3, 5, 8 and 11 only reach 40% alpha; the rest go fully opaque.
                if (i == 3 || i == 5 || i == 8 || i == 11) {
                    objectAnimators[i] = ObjectAnimator.ofFloat(levelStars[i], View.ALPHA, 0f, 0.4f);
                } else {
                    objectAnimators[i] = ObjectAnimator.ofFloat(levelStars[i], View.ALPHA, 0f, 1f);
                }
            }

            final AnimatorSet s1 = new AnimatorSet();
            final AnimatorSet s2 = new AnimatorSet();
            final AnimatorSet s3 = new AnimatorSet();

            s1.playTogether(objectAnimators[0], objectAnimators[3], objectAnimators[9]);
            objectAnimators[0].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    if (animation.getAnimatedFraction() > 0.5f) {
                        // The isRunning checks stop later update frames from restarting a wave
                        // that is already running.
                        if (!s2.isRunning()) {
                            levelStars[2].setVisibility(View.VISIBLE);
                            levelStars[10].setVisibility(View.VISIBLE);
                            levelStars[6].setVisibility(View.VISIBLE);
                            s2.start();
                        }
                    }
                }
            });
            s1.setDuration(200L);


            s2.playTogether(objectAnimators[2], objectAnimators[10], objectAnimators[6]);
            objectAnimators[2].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    if (animation.getAnimatedFraction() > 0.5f) {
                        if (!s3.isRunning()) {
                            levelStars[1].setVisibility(View.VISIBLE);
                            levelStars[4].setVisibility(View.VISIBLE);
                            levelStars[5].setVisibility(View.VISIBLE);
                            levelStars[7].setVisibility(View.VISIBLE);
                            levelStars[8].setVisibility(View.VISIBLE);
                            levelStars[11].setVisibility(View.VISIBLE);
                            s3.start();
                        }
                    }
                }
            });
            s2.setDuration(200L);


            s3.playTogether(objectAnimators[1], objectAnimators[4], objectAnimators[5],
                    objectAnimators[7], objectAnimators[8], objectAnimators[11]);
            s3.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    levelUpAnimator.start();
                }
            });
            s3.setDuration(200L);

            containerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    if (animation.getAnimatedFraction() > 0.7f) {
                        if (!s1.isRunning()) {
                            levelStars[0].setVisibility(View.VISIBLE);
                            levelStars[3].setVisibility(View.VISIBLE);
                            levelStars[9].setVisibility(View.VISIBLE);
                            s1.start();
                        }
                    }
                }
            });

            containerAnimator.start();
        }
    }

    /**
     * The view is moved only after the next layout, when its width and left edge are known. Any
     * running marquee animators are cancelled first.
     */
    public final void showMarqueeTip(String tip, int tipType) {
        if (marqueeText == null) {
            return;
        }
        if (!isActivityAlive()) {
            return;
        }

        final int sizeDp1 = DimenUtils.dpToPx(1.0F);
        Resources resources = getResources();
        Drawable drawable = null;
        if (tipType == TipType.PLANET) {
            drawable = resources.getDrawable(R.drawable.planet_starinfo_icon);
        } else {
            drawable = resources.getDrawable(R.drawable.video_hot_rank);
        }
        drawable.setBounds(0, 0, sizeDp1 * 12, sizeDp1 * 12);
        marqueeText.setCompoundDrawables(drawable, null, null, null);

        marqueeText.setText(tip);
        marqueeText.setVisibility(View.VISIBLE);

        marqueeText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                marqueeText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = marqueeText.getWidth();
                int left = marqueeText.getLeft();
                if (marqueeStartAnimator != null) {
                    marqueeStartAnimator.cancel();
                    marqueeStartAnimator = null;
                }
                if (marqueeEndAnimator != null) {
                    marqueeEndAnimator.cancel();
                    marqueeEndAnimator = null;
                }
                // The text starts just past the right screen edge, overshoots 5 dp left and
                // settles over 1000 ms. For example, a 1080 px screen with left 30 starts at 1050
                // px.
                int startOffset = DimenUtils.getScreenWidth() - left;

                marqueeStartAnimator = new ValueAnimator();
                marqueeStartAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                marqueeStartAnimator.setDuration(1000L);
                marqueeStartAnimator.setFloatValues(startOffset, sizeDp1 * -5, 0f);
                marqueeStartAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animator) {
                        float tx = (Float) animator.getAnimatedValue();
                        if (marqueeText != null) {
                            marqueeText.setTranslationX(tx);
                        }
                    }
                });
                marqueeStartAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        if (marqueeEndAnimator != null) {
                            marqueeEndAnimator.start();
                        }

                        // Text at least as wide as the screen minus 20 dp is scrolled twice in
                        // place while the exit animator waits its 3000 ms delay.
                        int maxWidth = DimenUtils.getScreenWidth() - DimenUtils.dpToPx(20.0F);
                        if (marqueeText != null) {
                            marqueeText.scrollLimit = maxWidth;
                            marqueeText.getTextWidth();
                            // text wider than the screen scrolls twice
                            boolean needLooper = marqueeText.textWidth >= maxWidth && marqueeText.paused.get();
                            if (needLooper) {
                                marqueeText.scrollOffset = 0;
                                if (marqueeText.paused.compareAndSet(true, false)) {
                                    marqueeText.loopCount = 2;
                                    marqueeText.scrollLimit = maxWidth;
                                    marqueeText.loopsDone = 0;
                                    marqueeText.removeCallbacks(marqueeText);
                                    marqueeText.post(marqueeText);
                                }
                            }
                        }
                    }
                });

                // The exit slides the text left by its right edge, capped at screen width minus 20
                // dp, over 500 ms. End and cancel both hide the text, hand back to planetTipQueue
                // and stop the scroll, so a cancelled tip does not stall the queue.
                int minWidth = Math.min(width + left, DimenUtils.getScreenWidth() - sizeDp1 * 20);
                marqueeEndAnimator = new ValueAnimator();
                marqueeEndAnimator.setStartDelay(3000L);
                marqueeEndAnimator.setDuration(500L);
                marqueeEndAnimator.setFloatValues(0f, -minWidth);
                marqueeEndAnimator.setInterpolator(new AccelerateInterpolator());
                marqueeEndAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animator) {
                        float tx = (Float) animator.getAnimatedValue();
                        if (marqueeText != null) {
                            marqueeText.setTranslationX(tx);
                        }
                    }
                });
                marqueeEndAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationCancel(Animator animation) {
                        if (marqueeText != null) {
                            marqueeText.setVisibility(View.GONE);
                        }

                        if (planetTipQueue != null) {
                            planetTipQueue.postNextAnim();
                        }
                        if (marqueeText != null) {
                            marqueeText.stop();
                        }
                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        if (marqueeText != null) {
                            marqueeText.setVisibility(View.GONE);
                        }

                        if (planetTipQueue != null) {
                            planetTipQueue.postNextAnim();
                        }
                        if (marqueeText != null) {
                            marqueeText.stop();
                        }
                    }
                });

                marqueeStartAnimator.start();
            }
        });
    }

    @Override
    public final Activity getActivity2() {
        return getActivity();
    }

    /**
     * While praise mode is on, a tap only hides the input. Otherwise a message with both uid and
     * name opens that user's profile.
     */
    @Override
    public final void onItemClick(MessageContent msg) {
        if (isPraiseEnabled) {
            setInputVisible(false);
            return;
        }
        if (msg != null) {
            Pair<String, String> user = extractUser(msg);
            if (!TextUtils.isEmpty(user.first) && !TextUtils.isEmpty(user.second)) {
                showUserInfo(user, AccountManager.getInstance().getUid().equals(user.first));
                this.traceUserClick(user.first);
            }
        }
    }

    @Override
    public final void onItemLongClick(MessageContent msg) {
        if (msg != null) {
            Pair<String, String> user = extractUser(msg);
            if (TextUtils.isEmpty(user.first) || TextUtils.isEmpty(user.second) || this.msgInputFragment == null) {
                setInputVisible(false);
                return;
            }
            setInputVisible(true);
            MsgInputFragment fragment = this.msgInputFragment;
            String content = "@" + user.second + " ";
            if (fragment.inputEditText != null && content != null) {
                fragment.inputEditText.append(content);
                fragment.inputEditText.setSelection(fragment.inputEditText.getText().length());
            }
        } else if (isPraiseEnabled) {
            setInputVisible(false);
        }
    }

    /**
     * Rewards go to each game that exists with its dialog manager and a vid, each under its own
     * key. Input is hidden first so the reward dialog is not covered.
     */
    public final void onTempletReward(TempletRewardMsgContent msgContent) {
        new StringBuilder().append(msgContent.getIdx()).append(",").append(msgContent.getType()).append(",")
                .append(msgContent.getRand());

        setInputVisible(false);
        if (this.templetGame != null && this.christmasDialogManager != null && !TextUtils.isEmpty(this.vid)) {
            this.christmasDialogManager.handleRewardContent(msgContent, this.vid, "templet_three_step_0002");
        }

        if (this.planetGame != null && this.planetDialogManager != null && !TextUtils.isEmpty(this.vid)) {
            this.planetDialogManager.handleRewardContent(msgContent, this.vid, "planet_three_step_0000");
        }

    }

    /**
     * The guard refresh is posted through MainThreadHandler, so it runs after the current message,
     * not during this call.
     */
    public final void refreshGuard(GuardinMsgContent msg) {
        if (guardinManager != null && msg != null) {
            GuardinManager manager = guardinManager;
            MainThreadHandler.post(new GuardinManager$4(manager, msg));
        }
    }

    public final boolean isInPlayMode() {
        return viewMode == MODE_HIDDEN;
    }

    /**
     * Newest first, it collects at most 5 chat lines from userId among the last 100 messages. For
     * example, with 250 messages it checks 249 down to 150. The lines are joined with "___", and
     * an empty result gives "". userId must not be null.
     */
    public final String buildRecentMessages(final String userId) {
        if (this.chatListController == null) {
            return "";
        }

        List messages = null;
        ChatMessageListController controller = this.chatListController;
        if (controller.adapter != null) {
            messages = ChatMessageListController.ContentAdapter.getMessages(controller.adapter);
        }
        List<String> cache = null;
        if (messages != null && messages.size() != 0) {
            int limited = 100;
            if (messages.size() <= 100) {
                limited = messages.size();
            }
            cache = new ArrayList<>();
            // newest first, at most 5 lines of the user among the last 100 messages
            for (int i = messages.size() - 1; i >= messages.size() - limited && cache.size() < 5; --i) {
                if (messages.get(i) instanceof ChatMsgContent) {
                    ChatMsgContent content = (ChatMsgContent) messages.get(i);
                    if (userId.equals(content.getsUid())) {
                        cache.add(content.getMessage());
                    }
                }
            }
        }
        if (cache == null || cache.size() == 0) {
            return "";
        }
        return TextUtils.join("___", cache);
    }

    public final void setBulletin(String bulletin) {
        this.bulletin = bulletin;
    }

    /**
     * The update is posted; an empty id keeps the previous one. The text is set only if the view
     * is already bound when the post runs.
     */
    public final void showShortId(final String shortId) {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (!TextUtils.isEmpty(shortId)) {
                    ChatFraBase.this.shortId = shortId;
                    if (shortIdView != null) {
                        shortIdView.setText(BloodEyeApplication.getInstance().getString(R.string.short_id,
                                ChatFraBase.this.shortId));
                    }
                }
            }
        });
    }

    /**
     * The right margin becomes the sum of both paddings, for example 20 + 40 = 60 px. The list is
     * scrolled to the bottom after the relayout. Before chatMsgLayout exists the call is deferred.
     */
    public final void setOrientationMargin(final int oldPadding, final int newPadding) {
        if (this.chatMsgLayout != null) {
            RelativeLayout.LayoutParams contentContainerParams = (RelativeLayout.LayoutParams) this.chatMsgLayout.getLayoutParams();
            contentContainerParams.rightMargin = oldPadding + newPadding;
            this.chatMsgLayout.setLayoutParams(contentContainerParams);
            this.chatListController.scrollToBottom();
        } else {
            this.pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    ChatFraBase.this.setOrientationMargin(oldPadding, newPadding);
                }
            });
        }
    }

    /**
     * Restores the fixed 60 dp right margin and keeps the newest message visible; deferred like
     * setOrientationMargin.
     */
    public final void resetMessageMargin() {
        if (this.chatMsgLayout != null) {
            RelativeLayout.LayoutParams contentContainerParams = (RelativeLayout.LayoutParams) this.chatMsgLayout.getLayoutParams();
            contentContainerParams.rightMargin = DimenUtils.dpToPx(60.0F);
            this.chatMsgLayout.setLayoutParams(contentContainerParams);
            this.chatListController.scrollToBottom();
        } else {
            this.pendingActions.add(new Runnable() {
                @Override
                public final void run() {
                    ChatFraBase.this.resetMessageMargin();
                }
            });
        }
    }

    void showAnnounceAd() {
        // adShown is flipped inside this check, so the first call that gets that far uses up the
        // single chance, even if the result then lacks an image or a positive duration.
        if (videoInfo != null && !videoInfo.isShortVideo && !isPlayback && adStub != null && !adShown.getAndSet(true)
                && announceResult != null) {
            String imageUrl = announceResult.imagePath;
            int showSeconds = announceResult.duration;
            String content = announceResult.content;
            String title = announceResult.title;
            final String link = announceResult.redirectPath;
            if (!TextUtils.isEmpty(imageUrl) && showSeconds > 0) {
                final View view = adStub.inflate();
                adContent = (TextView) view.findViewById(R.id.ad_content);
                if (!TextUtils.isEmpty(content)) {
                    adContent.setText(content);
                    adContent.setVisibility(View.VISIBLE);
                    adContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ChatFraBase.this.openAnnounceLink(link);
                        }
                    });
                } else {
                    adContent.setVisibility(View.GONE);
                    adContent.setOnClickListener(null);
                }
                TextView titleView = (TextView) view.findViewById(R.id.ad_title);
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ChatFraBase.this.openAnnounceLink(link);
                        }
                    });
                } else {
                    titleView.setVisibility(View.GONE);
                    titleView.setOnClickListener(null);
                }
                adImage = (ImageView) view.findViewById(R.id.ad_iv);
                // The bitmap may arrive off the UI thread, so it is posted before being set, and
                // only if the image view still exists.
                Commons.preloadImage(imageUrl, true, new Commons.preloadImageCallback() {
                    @Override
                    public void onLoaded(String url, View loadedView, final Bitmap bitmap) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (ChatFraBase.this.adImage != null && bitmap != null) {
                                    ChatFraBase.this.adImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(String url, View loadedView, FailReason failReason) {
                    }
                });
                adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (!TextUtils.isEmpty(link)) {
                    adImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ChatFraBase.this.openAnnounceLink(link);
                        }
                    });
                } else {
                    adImage.setOnClickListener(null);
                }
                if (adAnimator != null) {
                    adAnimator.cancel();
                    adAnimator = null;
                }
                // The ad fades over 200 ms after showing for its duration; for example, 8 seconds
                // gives an 8000 ms start delay. The inflated view is hidden at the end, and any
                // earlier ad animator is cancelled first.
                adAnimator = new ValueAnimator();
                adAnimator.setDuration(200L);
                adAnimator.setStartDelay(showSeconds * 1000);
                adAnimator.setFloatValues(1.0F, 0.0F);
                adAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animator) {
                        float alpha = (Float) animator.getAnimatedValue();
                        if (ChatFraBase.this.adImage != null) {
                            ChatFraBase.this.adImage.setAlpha(alpha);
                        }
                        if (ChatFraBase.this.adContent != null) {
                            ChatFraBase.this.adContent.setAlpha(alpha);
                        }
                    }
                });
                adAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        view.setVisibility(View.GONE);
                    }
                });
                adAnimator.start();
                new BaseTracerImpl("shorts_bulletin_show").put("userid2", AccountManager.getInstance().getUid()).put("liveid2", vid)
                        .put("kid", 1).report();
            }
        }
    }

    /**
     * An empty link or missing activity does nothing, and a link no app can open is caught.
     */
    protected final void openAnnounceLink(String link) {
        if (TextUtils.isEmpty(link) || act == null) {
            return;
        }
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the join-flash views the flashes play with: the flash container, its background and
     * sliding content, the top highlight, the crown icon, the level badge and the join text.
     */
    protected final void initFlashEnterView(View root, boolean isHost) {
        flashLayout = root.findViewById(R.id.rl_flash_enter);
        flashBackground = root.findViewById(R.id.flash_parent);
        flashContent = root.findViewById(R.id.content);
        flashTopView = root.findViewById(R.id.high_light);
        flashIcon = (LowMemImageView) root.findViewById(R.id.iv_crown);
        rankIcon = (ImageView) root.findViewById(R.id.user_level_bg);
        rankNumText = (TextView) root.findViewById(R.id.user_level_number);
        joinText = (TextView) root.findViewById(R.id.msg_tv);
    }

    /**
     * For a positive level it sets the number and the resource icon, then replaces the icon with a
     * generated badge bitmap. The number is hidden until the join flash's hold passes 10%; a
     * weekly flash never reveals it.
     */
    private void updateFlashLevel(JoinChatroomMsgContent content) {
        long level = content.getCommonData().userLevel;
        if (level > 0L) {
            int levelValue = (int) level;
            int resId = Commons.getLevelIconRes(levelValue);
            if (rankNumText != null) {
                rankNumText.setText(String.valueOf(level));
            }
            if (rankIcon != null) {
                rankIcon.setImageResource(resId);
            }
            rankIcon.setImageBitmap(Commons.createLevelBadge(levelValue));
        }
        if (rankNumText != null) {
            rankNumText.setVisibility(View.GONE);
        }
    }

    /**
     * Verify type 7 reads "starJoin name starListen"; any other reads "name guestJoin". Spans skip
     * the single spaces. For example, "Ann joined" colors 0–3 for the name and 4–10 for the rest.
     * Flag codes 2 and 3 use one fixed color for both parts.
     */
    private void updateFlashJoinText(JoinChatroomMsgContent content) {
        String starJoin = act.getResources().getString(R.string.voice_star_join);
        String name = content.getName();
        String guestJoin = act.getResources().getString(R.string.guest_join);
        String starListen = act.getResources().getString(R.string.voice_star_listen);

        String joinContent;
        if (content.getVerifyType() == 7) {
            joinContent = starJoin + " " + name + " " + starListen;
        } else {
            joinContent = name + " " + guestJoin;
        }

        int color = act.getResources().getColor(R.color.join_name);
        int colorStar = act.getResources().getColor(R.color.govoice_star_join);
        int flashType = AccountInfo.parseFlagCode(content.getCommonData().flags, content.getCommonData().flagType);
        SpannableString span = new SpannableString(joinContent);
        if (content.getVerifyType() != 7) {
            switch (flashType) {
                case 2:
                    span.setSpan(new ForegroundColorSpan(0xff333333), 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(0xff333333), name.length() + 1, joinContent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                case 3:
                    span.setSpan(new ForegroundColorSpan(0xff333333), 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(0xff333333), name.length() + 1, joinContent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                default:
                    span.setSpan(new ForegroundColorSpan(color), 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(Color.WHITE), name.length() + 1, joinContent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
            }
        } else {
            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, starJoin.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new ForegroundColorSpan(colorStar), starJoin.length() + 1, starJoin.length() + 1 + name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.WHITE), starJoin.length() + 2 + name.length(), joinContent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        joinText.setText(span);
    }

    /**
     * The two animators are shared by every weekly flash, so their old listeners are removed
     * before new ones are added. The content's left margin is finalLeft + pivot × (1 − value). For
     * example, width 600 and margin 100 slide from 1100 to 500.
     */
    private void playWeeklyFlash(int flashType) {
        if (flashType == 2) {
            flashBackground.setBackgroundResource(R.drawable.live_flash_week_bg);
            flashIcon.setImageFromResource(R.drawable.live_topfans_weekly_flashing_ico);
        } else {
            flashBackground.setBackgroundResource(R.drawable.live_flash_day_bg);
            flashIcon.setImageFromResource(R.drawable.live_topfans_flashing_daily_ico);
        }
        flashBackground.setAlpha(1.0F);
        flashBackground.setVisibility(View.VISIBLE);
        flashLayout.setVisibility(View.VISIBLE);
        flashTopView.setVisibility(View.INVISIBLE);
        final int pivot = flashBackground.getWidth();
        final int finalLeft = pivot - ((FrameLayout.LayoutParams) flashContent.getLayoutParams()).leftMargin;
        weekSlideIn.setDuration(800L);
        weekFadeOut.setDuration(800L);
        weekFadeOut.setStartDelay(1500L);
        weekSlideIn.removeAllListeners();
        weekSlideIn.removeAllUpdateListeners();
        weekFadeOut.removeAllListeners();
        weekFadeOut.removeAllUpdateListeners();
        weekSlideIn.start();
        weekSlideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                ChatFraBase.this.weekFadeOut.start();
            }
        });
        weekSlideIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                int left = finalLeft + (int) (pivot * (1 - (Float) valueAnimator.getAnimatedValue()));
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ChatFraBase.this.flashContent.getLayoutParams();
                lp.leftMargin = left;
                ChatFraBase.this.flashContent.setLayoutParams(lp);
            }
        });
        weekFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float value = (Float) valueAnimator.getAnimatedValue();
                ChatFraBase.this.flashBackground.setAlpha(1 - value);
            }
        });
        weekFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                if (ChatFraBase.this.flashEnterMgr != null) {
                    ChatFraBase.this.flashEnterMgr.onPlayFinished();
                }
            }
        });
    }

    /**
     * Stars (verify type 7) get their own background, and the crown is hidden. The flash runs
     * slide-in 800 ms, hold 1500 ms and fade 800 ms, about 3.1 s, before flashEnterMgr is told it
     * finished.
     */
    private void playJoinFlash(JoinChatroomMsgContent content) {
        if (content.getVerifyType() == 7) {
            flashBackground.setBackgroundResource(R.drawable.bg_user_star_entry);
        } else {
            flashBackground.setBackgroundResource(R.drawable.bg_flash);
        }
        flashBackground.setAlpha(1.0F);
        flashBackground.setVisibility(View.VISIBLE);
        flashIcon.setVisibility(View.GONE);
        flashLayout.setVisibility(View.VISIBLE);
        flashTopView.setVisibility(View.INVISIBLE);
        final int pivot = flashBackground.getWidth();
        final int finalLeft = pivot - ((FrameLayout.LayoutParams) flashContent.getLayoutParams()).leftMargin;
        joinSlideIn.setDuration(800L);
        joinHoldAnim.setDuration(1500L);
        joinFadeOut.setDuration(800L);
        joinSlideIn.removeAllListeners();
        joinSlideIn.removeAllUpdateListeners();
        joinHoldAnim.removeAllListeners();
        joinHoldAnim.removeAllUpdateListeners();
        joinFadeOut.removeAllListeners();
        joinFadeOut.removeAllUpdateListeners();
        joinSlideIn.start();
        joinSlideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                ChatFraBase.this.joinHoldAnim.start();
            }
        });
        joinSlideIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                int left = finalLeft + (int) (pivot * (1 - (Float) valueAnimator.getAnimatedValue()));
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ChatFraBase.this.flashContent.getLayoutParams();
                lp.leftMargin = left;
                ChatFraBase.this.flashContent.setLayoutParams(lp);
            }
        });
        joinHoldAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                if ((Float) valueAnimator.getAnimatedValue() > 0.1F && ChatFraBase.this.rankNumText != null
                        && ChatFraBase.this.rankNumText.getVisibility() == View.GONE) {
                    ChatFraBase.this.rankNumText.setVisibility(View.VISIBLE);
                }
            }
        });
        joinHoldAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                ChatFraBase.this.joinFadeOut.start();
            }
        });
        joinFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float value = (Float) valueAnimator.getAnimatedValue();
                ChatFraBase.this.flashBackground.setAlpha(1 - value);
            }
        });
        joinFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                if (ChatFraBase.this.flashEnterMgr != null) {
                    ChatFraBase.this.flashEnterMgr.onPlayFinished();
                }
            }
        });
    }

    public abstract void onChatReady();

    public abstract void onChatStopped();

    /** Gift animation type 5000 (a box breaking open) in a viewer's room: played by the gift animator. */
    public void showBoxBreak(GiftMsgContent content) {
        onGiftMessage(content);
    }

    /** The level each uid reached in this room, from its level-up messages. */
    protected final java.util.HashMap<String, Integer> userLevels = new java.util.HashMap<>();

    /**
     * Later level-ups for the same uid overwrite the earlier value.
     */
    public void updateUserLevel(String uid, int level) {
        userLevels.put(uid, level);
    }

    protected boolean stopped;

    public void setStopped(boolean stop) {
        stopped = stop;
    }

    /**
     * Hook called by applyVideoInfo with videoDataInfo.shareuv; does nothing here.
     */
    public void setTopFansAbove(int count, boolean animate) {
    }

    /**
     * Opens a profile for a (uid, name) pair. Callers pass isSelf as whether the uid equals the
     * signed-in uid.
     */
    public abstract void showUserInfo(Pair<String, String> user, boolean isSelf);

    public abstract void showHeadIcon(HeadIcon icon, boolean isSelf);

    public void onTipShown(String tip, int type) {
    }

    /**
     * The viewer was made admin (true) or lost it (false); IMStateMachine calls it after setFlags.
     */
    public void updateAdminState(boolean isAdmin) {
    }

    /**
     * showChatMsgTranslate reads this to decide whether to hide the input before its dialog; the
     * base never blocks.
     */
    @Override
    public boolean isTipBlocked() {
        return false;
    }

    public abstract void setInputVisible(boolean visible);

    public void onPlayerStateChanged(boolean start) {
    }

    /**
     * Receives hotBannerState (0, 100 or 200) from bannerRunnable; does nothing here.
     */
    public void onRankChanged(int state) {
    }
}
