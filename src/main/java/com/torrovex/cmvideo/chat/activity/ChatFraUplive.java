package com.torrovex.cmvideo.chat.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.show.pages.photo.camera.face.FaceLayer;
import com.cm.show.pages.photo.camera.face.StickerBean;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.dialog.InviteDialogManager;
import com.cmcm.cmlive.activity.fragment.LiveShareFragment;
import com.cmcm.cmlive.activity.fragment.LiveShareFragment$1;
import com.cmcm.cmlive.activity.fragment.LiveShareFragment$2;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.match.view.MatchEntranceDialog;
import com.cmcm.notification.GameUpliveService;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.sticker.view.StickersItem;
import com.cmcm.sticker.view.StickersScrollView;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.ad.view.dialog.RechargeDialog;
import com.cmcm.user.admin.event.AdminOperateEvent;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.dialog.ThanksgivingDialog;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.MarqueeText;
import com.cmcm.view.PressAlphaImageView;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.model.processor.CommonIMLive;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.ChestManager;
import com.torrovex.cmvideo.chat.DanmakuManager;
import com.torrovex.cmvideo.chat.SpendResultCallback;
import com.torrovex.cmvideo.chat.GiftAnimator;
import com.torrovex.cmvideo.chat.emoji.MsgInputFragment;
import com.torrovex.cmvideo.chat.frame.FrameAnimationView;
import com.torrovex.cmvideo.chat.gift.BonusManager;
import com.torrovex.cmvideo.chat.gift.GiftShowItemBean;
import com.torrovex.cmvideo.chat.gift.HostBonusDialog;
import com.torrovex.cmvideo.chat.gift.HostBonusConfirmListener;
import com.torrovex.cmvideo.chat.gift.HostBonusDismissListener;
import com.torrovex.cmvideo.chat.gift.HostBonusCancelListener;
import com.torrovex.cmvideo.chat.gift.SendBonusResult;
import com.torrovex.cmvideo.chat.msgcontent.AnnounceMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ChatMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.recycler.HeadIcon;
import com.torrovex.cmvideo.chat.request.param.NewTaskLiveRefreshMessage;
import com.torrovex.cmvideo.chat.util.CRLog;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.torrovex.cmvideo.chat.util.ChatInfocUtil;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.FlashEnterMgr;
import com.torrovex.cmvideo.chat.util.LiveNewsUtil;
import com.torrovex.cmvideo.chat.util.ScreenRecorder;
import com.torrovex.cmvideo.chat.util.SaveImageRunnable;
import com.torrovex.cmvideo.chat.util.StopVideoRunnable;
import com.torrovex.cmvideo.chat.util.StopAudioRunnable;
import com.torrovex.cmvideo.chat.vcall.Constants;
import com.torrovex.cmvideo.chat.vcall.host.HostVCallHintManage;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog;
import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;
import com.torrovex.cmvideo.chat.view.PraiseView;
import com.torrovex.cmvideo.chat.view.RecordDialog;
import com.torrovex.cmvideo.chat.view.RecordShareFragment;
import com.torrovex.money.util.FestivalInfoManager;
import com.torrovex.money.util.Gift;
import com.torrovex.money.util.KCoinInfo;
import com.torrovex.money.util.SpendDanmakuMessage;
import com.raldetix.mojif.bqliveapp.BQLAnimationView;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.MessageContent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each implemented interface is a callback used by a helper built here: the gift animator, the
 * custom chat layout, the message input fragment, the screen recorder, the video-call hint
 * manager, the capture share dialog, the praise view and the record dialog all report back through
 * these methods.
 */
public class ChatFraUplive extends ChatFraBase implements View.OnClickListener, GiftAnimator.GiftAnimatorInterface, CustomFrameLayout.CustomRelativeInterface, MsgInputFragment.KeyboardStatusListener, ScreenRecorder.RecordCallback, HostVCallHintManage.HostVcallCallback, CaptureShareDialog.ShareCallback, PraiseView.PraiseCallBack, RecordDialog.DialogRecordCallback {
    private static final String TAG = ChatFraUplive.class.getCanonicalName();
    private View rootView;
    /**
     * Root height from the previous layout pass. It is 0 until the first pass, so the first pass
     * only records a height and never counts as a keyboard change.
     */
    private int lastRootHeight;
    private View userTitleView;
    private AsyncCircleImageView headImageView;
    private TextView nicknameView;
    private TextView inviteView;
    /**
     * While true, toggleChatOrLogin and handleChatTouch both skip their work, so a toggle already
     * in progress is not started again.
     */
    private boolean isChatSwitching;
    private int keyboardHeight;
    /**
     * Scroll offset of the sticker strip, saved when the panel closes and passed to
     * scrollAndStagger when it opens again, so the strip reopens where the user left it.
     */
    private float stickerScrollX;
    /**
     * Time of the last input toggle made from a touch or a mute change. Both paths wait at least
     * 1500 ms between toggles.
     */
    private long lastChatToggleTime;
    private LiveShareFragment shareFragment;
    private FrameLayout shareContainer;
    private String[] newsList;
    private ArrayList<LiveNewsUtil.CloudAnnounce> cloudAnnounces;
    private PopupWindow morePopupWindow;
    private CustomFrameLayout chatLayout;
    /**
     * Main flag for the chat input. updateInputState changes it, and updateChatVisibility hides or
     * shows most bottom controls from it.
     */
    boolean isChatInputShown;
    // set by the screen that hosts the live once the stream is up
    boolean isUpliveStarted;
    /**
     * One-shot flag read by onChatReady. It forces the share panel open with the screenshot and is
     * cleared at the end of that call.
     */
    boolean shareFromScreenshot;
    boolean captureDismissed;
    // a screenshot share waits until the capture is saved
    boolean captureSharePending;
    // the live is shared from the invite dialog
    boolean shareMode;
    // stickers: when each was asked for, when the last download started, and the face model's
    // download percentage
    HashMap<String, Long> userLastSendTimes = new HashMap<>();
    long lastSpendTime;
    int giftSendCount;
    String screenshotPath;
    CaptureShare.ScreenShotListener captureShareCallback;
    // the host's coins: the total, what this live received, and the gold a gift counts with
    int totalGold;
    int receivedGold;
    /**
     * Multiplier from gift count to coins. onCoinsUpdated replaces it with the server rate and
     * resets it to 1 when no coin info arrives.
     */
    int goldRatio = 1;
    // what the user card of a viewer offers: the host's management (admin view), the uid the
    // management comes from, and the host's role
    boolean adminFlag = true;
    String viewerRole = "";
    /**
     * Copied into anchorDialog.role right after a full viewer card is shown.
     */
    int anchorRole;
    TextView friendCountView;
    TextView sysMsgView;
    TextView goldTextView;
    TextView starTextView;
    TextView heatTextView;
    TextView levelNumberView;
    ImageView levelBgView;
    LinearLayout giftFirstContainer;
    LinearLayout giftSecondContainer;
    FrameLayout voiceGiftView;
    MarqueeText hotRankView;
    View flashParentView;
    View highLightView;
    View topOverlayView;
    View bottomOverlayView;
    /**
     * Optional panels. Nothing in this class creates them, and every use checks for null first, so
     * each one may stay unset.
     */
    GiftPanel giftPanel;
    TaskPanel taskPanel;
    HidablePanel liveBanner;
    HidablePanel promotionPanel;
    TemplateGuide templateGuide;

    /**
     * A panel over the live screen that a back press closes first; true when it did.
     */
    interface GiftPanel {
        boolean handleBack();
    }

    /**
     * Released and set to null in onDestroy.
     */
    interface TaskPanel {
        void release();
    }

    /**
     * Both hidable panels are hidden when the emoji panel opens.
     */
    interface HidablePanel {
        void hide();
    }

    /**
     * The guide of the template game: whether the tip for a step is due, and showing it.
     */
    interface TemplateGuide {
        /**
         * Asked by checkTemplateStep whether the tip for this progress step and key should appear.
         */
        boolean shouldShow(int step, String key);

        /**
         * Called only after shouldShow returned true and the input was hidden.
         */
        void show(int step, String key);
    }
    private View shareRootView;
    private View shareLayout;
    private TextView shareNumView;
    private TextView shareAniNumView;
    protected FrameLayout giftTeachLayout;
    ObjectAnimator headerAnimator;
    private AccountInfo accountInfo;
    private HostVCallHintManage vcallHintManage;
    private TextView vcallButton;
    private TextView vcallPopupView;
    private LowMemImageView lowVcallClose;
    private LowMemImageView lowVcall2Close;
    /**
     * Mute state from onMuteChanged. While true, updateInputState hides the bottom controls again
     * after every visibility refresh.
     */
    private boolean isMuted;
    /**
     * Must be true for onCallStarted to schedule the one-time call popup.
     */
    private boolean vcallToastEnabled;
    MatchEntranceDialog matchEntranceDialog;
    private Runnable matchCheckRunnable;
    // the match entrance dialog waits for its check (ChatFraUplive$31 clears it once shown)
    boolean matchDialogPending = true;
    String matchCountText;
    ChatFraUpliveCallBack callBack;
    private ScaleGestureDetector scaleGestureDetector;
    private View shareAniBg;
    private View stickerMaskView;
    private View chatButton;
    private View bonusButton;
    private View recordButton;
    private View topBarView;
    private TextView leaveTipView;
    private TextView countDownView;
    private View recordHiddenView;
    PressAlphaImageView arrowButton;
    private View bottomToolbar;
    boolean isStickerShown;
    private HashMap<String, Integer> giftCountMap;
    private HostBonusDialog hostBonusDialog;
    ScreenRecorder screenRecorder;
    private RecordDialog recordDialog;
    private boolean isStateSaved;
    private RecordShareFragment recordShareFragment;
    private ServiceConfigManager serviceConfigManager;
    private ScreenStateReceiver screenStateReceiver;
    int initialState = 3;
    /**
     * True when the sticker list has been handed back to the scroll view as null, so the next
     * opening must rebuild it. It is false when the view was busy during closing and kept its
     * items. Declared volatile so the flag read when the panel reopens sees the latest write.
     */
    private volatile boolean stickerListReleased = true;
    /**
     * Time the input was last shown. handleChatTouch ignores touches for 1000 ms after it, so the
     * tap that opened the keyboard does not close it at once.
     */
    private long lastInputShowTime = 0L;
    /**
     * Debounce for the more menu: clicks less than 250 ms after the last one are dropped.
     */
    long lastMoreClickTime = 0L;
    private boolean isBeautyOn = false;
    boolean isShareShown = false;
    StickersScrollView stickersScrollView = null;
    /**
     * Id passed to setSelectedView when the sticker list is rebuilt. It starts as "0".
     */
    String selectedStickerId = "0";
    private List<StickerBean> stickerBeans = null;
    long lastStickerClickTime = 0L;
    ConcurrentHashMap<String, Long> stickerTimeMap = new ConcurrentHashMap<>();
    int stickerCount = 0;
    RechargeDialog rechargeDialog = null;
    private FaceLayer.FaceShowCallback faceShowCallback = null;
    private Boolean showThanksgiving = Boolean.FALSE;
    private boolean isVcallConnected = false;
    /**
     * Counts chat messages whose sender uid differs from the current account.
     */
    int chatMsgCount = 0;
    /**
     * Created on the thread that builds the fragment and uses its looper. Message 38 asks
     * removeGameFloat for a new refresh, 39 shows the call popup and schedules 40 to hide it five
     * seconds later, and 40 hides it. onDestroy removes all three.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 38:
                    ChatFraUplive.this.removeGameFloat();
                    break;
                case 39:
                    // With the sticker or share panel open the message is dropped and not retried,
                    // so the popup may never appear during that call.
                    if (!ChatFraUplive.this.isStickerShown && !ChatFraUplive.this.isShareShown) {
                        // A visible keyboard also drops the popup without saving the flag, so a
                        // later call can schedule it again.
                        if (ChatFraUplive.this.isKeyboardShown) {
                            return;
                        }
                        // The flag is saved before the popup shows, and onCallStarted only
                        // schedules message 39 while this value is not 1, so the popup appears at
                        // most once for this config store.
                        ConfigManager.getInstance().saveInt("vcall_one_more_toast", 1);
                        ChatFraUplive.this.vcallPopupView.setVisibility(View.VISIBLE);
                        ChatFraUplive.this.uiHandler.sendEmptyMessageDelayed(40, 5000L);
                        return;
                    }
                    break;
                case 40:
                    ChatFraUplive.this.vcallPopupView.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Given to the input fragment as its send listener. Clicks from any other view id are ignored,
     * and the send button starts a paid danmaku request.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (view.getId() != com.cmcm.shorts.R.id.send_button) {
                return;
            }
            ChatFraUplive.this.sendDanmakuFromInput();
        }
    };
    /**
     * Registered in onCreate and removed in onDestroy. The change may be reported off the main
     * thread, so the work is posted to the UI thread, and only status 2 reloads the account and
     * redraws the header.
     */
    protected AccountManager.StatusChangeListener accountStatusListener = new AccountManager.StatusChangeListener() {
        @Override
        public final void onStatusChanged(final int status) {
            MainThreadHandler.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (status == 2) {
                        ChatFraUplive.this.accountInfo = AccountManager.getInstance().getCurrentAccount();
                        ChatFraUplive.this.refreshViewerCount();
                    }
                }
            });
        }
    };
    /**
     * Queue of face names for face gifts. The head is the face being sent or shown, and the
     * entries after it wait for onFaceShowEnd. Changes to it happen inside blocks synchronized on
     * the list itself.
     */
    private final ArrayList<String> pendingFaces = new ArrayList<>();
    /**
     * Handles the bonus dialog's buttons. Confirm checks the price against the account's gold
     * before it sends anything, and cancel opens recharge.
     */
    HostBonusDialog.HostBonusInterface hostBonusInterface = new HostBonusDialog.HostBonusInterface() {
        @Override
        public final void onConfirm() {
            BonusManager.getInstance();
            Gift gift = BonusManager.getGift();
            if (gift == null) {
                return;
            }
            // gift.gold is a string and must hold a plain integer, or parseInt throws. For
            // example, a price of "100" with 80 gold shows the no-money toast and opens recharge,
            // and no request is sent.
            int price = Integer.parseInt(gift.gold);
            int gold = AccountManager.getInstance().getCurrentAccount().gold;
            new BaseTracerImpl("shorts_Database_Click").put("userid2", ChatFraUplive.this.hostUid)
                    .put("liveid2", ChatFraUplive.this.vid).put("coins", gold).put("isbroadcaster", 2).report();
            if (price > gold) {
                CustomToast.show(ChatFraUplive.this.act,
                        ChatFraUplive.this.getString(com.cmcm.shorts.R.string.chat_gift_send_no_money), 1000);
                ChatFraUplive.this.openRecharge();
                return;
            }
            BonusManager.getInstance();
            // The result may arrive on another thread, so the handling is posted to the UI thread.
            BonusManager.sendBonusMessage(ChatFraUplive.this.vid, new AsyncActionCallback() {
                @Override
                public final void onResult(final int code, final Object result) {
                    MainThreadHandler.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Code 2 is the failure path. A SendBonusResult payload there is
                            // treated as too little gold, and anything else shows a generic send
                            // error.
                            if (code == 2) {
                                if (result != null && result instanceof SendBonusResult) {
                                    CustomToast.show(ChatFraUplive.this.act,
                                            ChatFraUplive.this.getString(com.cmcm.shorts.R.string.chat_gift_send_no_money),
                                            1000);
                                    ChatFraUplive.this.openRecharge();
                                    return;
                                }
                                Toast.makeText(ChatFraUplive.this.act,
                                        ChatFraUplive.this.getString(com.cmcm.shorts.R.string.send_error), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Any code other than 2 is treated as success, and the result must
                            // then be a SendBonusResult; its remaining gold is written to the
                            // account and the dialog's gold label is refreshed.
                            SendBonusResult bonusResult = (SendBonusResult) result;
                            AccountManager.getInstance().setGold(bonusResult.remainGold);
                            ChatFraUplive.this.hostBonusDialog.refreshGold();
                        }
                    });
                }
            });
        }

        @Override
        public final void onCancel() {
            ChatFraUplive uplive = ChatFraUplive.this;
            BonusManager.getInstance();
            BonusManager.getGift();
            uplive.openRecharge();
        }
    };
    /**
     * Set by the emoji panel callbacks. isTipBlocked returns it, and message 39 uses it to drop
     * the call popup.
     */
    boolean isKeyboardShown = false;
    int pendingState = 0;
    /**
     * Camera zoom. ZoomScaleListener keeps it between 1.0 and 5.0, and a camera switch resets it
     * to 1.0.
     */
    private float zoomScale = 1.0F;
    private KsyRecordClient recordClient = null;
    private CommonIMLive imLive = null;
    /**
     * Posted 3 s after the view is created and removed in onDestroy.
     */
    private Runnable inviteCheckRunnable = new Runnable() {
        @Override
        public final void run() {
            ChatFraUplive.this.checkInviteDialog();
        }
    };
    /**
     * Detects the soft keyboard from changes in the root height. A change larger than one sixth of
     * the screen height counts. For example, on a 1920 px screen the limit is 320 px, so a drop
     * from 1800 to 1100 (700 px) marks the input as shown and sets inputMode to 1. A 100 px change
     * only updates lastRootHeight.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            int height = ChatFraUplive.this.rootView.getHeight();
            if (height != ChatFraUplive.this.lastRootHeight) {
                if (ChatFraUplive.this.lastRootHeight > 0) {
                    int threshold = BloodEyeApplication.screenHeight / 6;
                    int diff = Math.abs(height - ChatFraUplive.this.lastRootHeight);
                    boolean shown = height < ChatFraUplive.this.lastRootHeight;
                    // a large height change means the soft keyboard opened or closed
                    if (diff > threshold) {
                        ChatFraUplive.this.updateInputState(shown);
                        ChatFraUplive.this.msgInputFragment.inputMode = shown ? 1 : 0;
                    }
                }
                ChatFraUplive.this.lastRootHeight = height;
            }
        }
    };
    /**
     * Share count shown on the share button. onShareCountChanged only lets it grow.
     */
    private int shareCount = 0;
    /**
     * Set through the animation delegate. While true, animated increases are skipped.
     */
    private boolean shareAnimating = false;
    private boolean recordEnabled = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceConfigManager = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
        newsList = LiveNewsUtil.getNewsContents();
        cloudAnnounces = LiveNewsUtil.getCloudAnnounces();
        // Any stored filter type other than 0 counts as beauty on. This sets the icon of the more
        // menu until the user toggles it.
        isBeautyOn = ConfigManager.getInstance().getInt("cfg_filter_type", 0) != 0;
        giftCountMap = new HashMap<>();
        hostBonusDialog = new HostBonusDialog(act, hostBonusInterface);
        scaleGestureDetector = new ScaleGestureDetector(act, new ZoomScaleListener());
        FestivalInfoManager.getInstance().queryActivity(AccountManager.getInstance().getUid(), 1004);
        AccountManager.getInstance().addStatusChangeListener(accountStatusListener);
        // EventBus delivers AdminOperateEvent to onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(com.cmcm.shorts.R.layout.chat_fra_uplive, container, false);
            bindViews();
            chatMsgLayout = (ChatMsgFrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.chat_fra_scroll);
            chatMsgLayout.setCallBack(new ChatFraUplive$4(this));
            initChatListController();
            chatListController.bindView(chatMsgLayout);
            chatListController.minItemCount = 12;
            countDownView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.count_down);
        }
        if (newsList != null) {
            for (int i = 0; i < newsList.length; i++) {
                // Entries that read exactly "no news" are skipped.
                if (!"no news".equals(newsList[i])) {
                    showMessage(new AnnounceMsgContent(newsList[i], "0"));
                }
            }
        }
        // Cloud announces are skipped in both game live modes.
        if (cloudAnnounces != null && !gamePcLiveEnabled && !gameLiveTipEnabled) {
            for (int i = 0; i < cloudAnnounces.size(); i++) {
                LiveNewsUtil.CloudAnnounce announce = cloudAnnounces.get(i);
                boolean show = true;
                // limited announces are only shown during the first few lives
                if (announce.thirdOnly && serviceConfigManager.getIntPref("uplive_times".concat(String.valueOf(AccountManager.getInstance().getUid())), 0) > 3) {
                    // The counter key is "uplive_times" followed by the uid. A stored count of 3
                    // still shows the announce, 4 or more hides it, and a missing key reads as 0.
                    show = false;
                }
                if (show) {
                    final String content = announce.content;
                    // Each announce appears after its own delay in seconds. For example, a delay
                    // of 5 posts it after 5000 ms.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            ChatFraUplive.this.showMessage(new AnnounceMsgContent(content, "3"));
                        }
                    }, announce.delay * 1000);
                }
            }
        }
        // PC game lives get a fixed announce at once.
        if (gamePcLiveEnabled) {
            showMessage(new AnnounceMsgContent(getContext().getResources()
                    .getString(com.cmcm.shorts.R.string.live_game_pc_live_ing), "3"));
        }
        // Added on every view creation and removed in onDestroyView, so each view has exactly one
        // listener.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topBarView = rootView.findViewById(com.cmcm.shorts.R.id.chat_watch_live_top_id);
        userTitleView = rootView.findViewById(com.cmcm.shorts.R.id.user_title);
        userTitleView.setOnClickListener(this);
        recyclerView = (RecyclerView) rootView.findViewById(com.cmcm.shorts.R.id.scrollView_linearlayout);
        friendCountView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.friend_count);
        leaveTipView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.leave_tip_tv);
        sysMsgView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.sys_msg_tv);
        chatLayout = (CustomFrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.chat_fragment_layout);
        // Style 2 of a game tip live gets a drawable background, and other game tip lives get a
        // fixed color.
        if (gameLiveTipEnabled) {
            if (gameLiveStyle == 2) {
                chatLayout.setBackgroundResource(com.cmcm.shorts.R.drawable.fra_uplive_game_bg);
            } else {
                chatLayout.setBackgroundColor(-14481073);
            }
        }
        chatLayout.setCustomRelativeLayoutInterface(this);
        // All touches on the chat layout go to handleChatTouch. It feeds the pinch-zoom detector
        // and decides whether the touch closes a panel or the input.
        chatLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return ChatFraUplive.this.handleChatTouch(event);
            }
        });
        giftFirstContainer = (LinearLayout) rootView.findViewById(com.cmcm.shorts.R.id.firstContainer);
        giftSecondContainer = (LinearLayout) rootView.findViewById(com.cmcm.shorts.R.id.secondContainer);
        giftTeachLayout = (FrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.gift_teach_layout);
        bqlAnimationView = (BQLAnimationView) rootView.findViewById(com.cmcm.shorts.R.id.frame_gift_view);
        frameAnimationView = (FrameAnimationView) rootView.findViewById(com.cmcm.shorts.R.id.custom_frame_gift_view);
        // The animator gets roomCover, roomTitle and vid as they are at this moment.
        giftAnimator = new GiftAnimator(act, giftFirstContainer, giftSecondContainer, giftSurfaceView, giftTeachLayout, bqlAnimationView, frameAnimationView, roomCover, roomTitle, vid);
        giftAnimator.listener = this;
        giftAnimator.setLiveState(true);
        voiceGiftView = (FrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.voice_gift_view);
        lowVcallClose = (LowMemImageView) rootView.findViewById(com.cmcm.shorts.R.id.low_vcall_close);
        lowVcall2Close = (LowMemImageView) rootView.findViewById(com.cmcm.shorts.R.id.low_vcall2_close);
        gameContainer = (FrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.chest_layout);
        // The chest manager shares exclusiveLock with the dialogs and input fragment built in this
        // class.
        chestManager = new ChestManager(act, exclusiveLock);
        chestManager.setup();
        // After a chest result, an open recharge dialog refreshes its coin count.
        chestManager.chestResultListener = new ChestManager.OnChestResultListener() {
            @Override
            public final void onChestResult() {
                if (ChatFraUplive.this.rechargeDialog != null) {
                    ChatFraUplive.this.rechargeDialog.refreshCoins();
                }
            }
        };
        praiseView = (PraiseView) rootView.findViewById(com.cmcm.shorts.R.id.chat_praise_layout);
        praiseView.setPraiseCallBack(this);
        shareRootView = rootView.findViewById(com.cmcm.shorts.R.id.rl_share);
        shareRootView.setOnClickListener(this);
        shareLayout = rootView.findViewById(com.cmcm.shorts.R.id.layout_share);
        shareLayout.setOnClickListener(this);
        shareNumView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.share_num);
        shareNumView.setText(ShareUVAnimation.formatCount(shareCount));
        shareAniNumView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.share_ani_num);
        shareAniNumView.setAlpha(0.0F);
        shareAniBg = rootView.findViewById(com.cmcm.shorts.R.id.share_ani_bg);
        shareAniBg.setAlpha(0.0F);
        // The sticker entry is shown when the cloud value "live_sticker" is "1" (the default) and
        // this is not a game tip live. If the check fails, stickerMaskView stays null, and every
        // later use checks for that.
        if (CloudConfigExtra.getStringValue(Integer.valueOf(2), "live_sticker", "val", "1").equals("1") && !gameLiveTipEnabled) {
            stickerMaskView = rootView.findViewById(com.cmcm.shorts.R.id.layout_mask);
            stickerMaskView.setOnClickListener(this);
            stickerMaskView.setVisibility(View.VISIBLE);
        }
        // The bonus button is shown only when BonusManager has a gift. Otherwise it is set to
        // GONE, and that stays, because the later visibility code never changes a GONE bonus
        // button.
        bonusButton = rootView.findViewById(com.cmcm.shorts.R.id.layout_bonus);
        if (bonusButton != null) {
            BonusManager.getInstance();
            if (BonusManager.getGift() != null) {
                bonusButton.setVisibility(!isStickerShown && !isShareShown ? View.VISIBLE : View.INVISIBLE);
                bonusButton.setOnClickListener(this);
            } else {
                bonusButton.setVisibility(View.GONE);
                bonusButton.setOnClickListener(null);
            }
        }
        chatButton = rootView.findViewById(com.cmcm.shorts.R.id.layout_chat);
        inputContainer = rootView.findViewById(com.cmcm.shorts.R.id.fragment_container);
        chatButton.setOnClickListener(this);
        shareContainer = (FrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.share_for_uplive_container);
        vcallButton = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.vcall_button);
        vcallButton.setOnClickListener(this);
        vcallPopupView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.uplive_vcall_popup);
        recordButton = rootView.findViewById(com.cmcm.shorts.R.id.record_btn);
        arrowButton = (PressAlphaImageView) rootView.findViewById(com.cmcm.shorts.R.id.arrow_button);
        arrowButton.setOnClickListener(this);
        bottomToolbar = rootView.findViewById(com.cmcm.shorts.R.id.rl_bottom_toolbar);
        // Game tip lives hide the more-menu arrow and keep the chat button. All other lives hide
        // the chat button and reach chat through the arrow menu.
        if (gameLiveTipEnabled) {
            arrowButton.setVisibility(View.GONE);
        } else {
            chatButton.setVisibility(View.GONE);
        }
        // The danmaku manager is created only while the activity is alive. Later code checks
        // danmakuManager for null.
        if (isActivityAlive()) {
            danmakuContainer = (ViewGroup) rootView.findViewById(com.cmcm.shorts.R.id.danmaku_container);
            danmakuManager = new DanmakuManager(getActivity(), danmakuContainer);
            danmakuManager.clickListener = this;
            danmakuManager.start();
        }
        stickersScrollView = (StickersScrollView) rootView.findViewById(com.cmcm.shorts.R.id.scrollview_stickers);
        topicTipView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.topic_tip);
        // The close icons are placed from the bottom-right corner of the screen. For example, on a
        // 1080 px wide screen at density 3 the left margin is 1080 − 105 = 975 px.
        if (lowVcallClose != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lowVcallClose.getLayoutParams();
            lp.leftMargin = DimenUtils.getScreenWidth() - DimenUtils.dp2px(35.0F);
            lp.topMargin = DimenUtils.getScreenHeight() - DimenUtils.dp2px(200.0F);
            lowVcallClose.setLayoutParams(lp);
        }
        if (lowVcall2Close != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lowVcall2Close.getLayoutParams();
            lp.leftMargin = DimenUtils.getScreenWidth() - DimenUtils.dp2px(35.0F);
            lp.topMargin = DimenUtils.getScreenHeight() - DimenUtils.dp2px(350.0F);
            lowVcall2Close.setLayoutParams(lp);
        }
        stickersScrollView.setOnClickStickersItemListener(new ChatFraUplive$15(this));
        stickerBeans = StickerManager.getInstance().loadStickerList();
        initMessageList();
        bindViews();
        updatePraiseView();
        // The input fragment gets its lock, mode, views, context key and listeners before the
        // transaction, so they are in place when it attaches.
        msgInputFragment = new MsgInputFragment();
        msgInputFragment.exclusiveLock = exclusiveLock;
        msgInputFragment.playbackMode = isPlayback;
        msgInputFragment.attachChatViews(this, chatLayout, isLiveMode);
        if (msgInputFragment != null && vid != null) {
            msgInputFragment.contextKey = vid;
        }
        msgInputFragment.keyboardStatusListener = this;
        msgInputFragment.sendListener = sendClickListener;
        // commit() is asynchronous, so the input fragment is attached later, not inside this
        // method.
        getActivity().getSupportFragmentManager().beginTransaction().replace(com.cmcm.shorts.R.id.input_view_container, msgInputFragment).commit();
        shareFragment = new LiveShareFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(com.cmcm.shorts.R.id.share_for_uplive_container, shareFragment).commit();
        updateChatVisibility();
        refreshViewerCount();
        captureShare = new CaptureShare(getActivity());
        captureShareCallback = new ChatFraUplive$5(this);
        // The invite dialog check runs three seconds after the view is created.
        MainThreadHandler.postDelayed(inviteCheckRunnable, 3000L);
        flashEnterMgr = new FlashEnterMgr();
        flashEnterMgr.listener = flashListener;
        flashEnterView = rootView.findViewById(com.cmcm.shorts.R.id.rl_flash_enter);
        crownView = (LowMemImageView) rootView.findViewById(com.cmcm.shorts.R.id.iv_crown);
        flashParentView = rootView.findViewById(com.cmcm.shorts.R.id.flash_parent);
        contentView = rootView.findViewById(com.cmcm.shorts.R.id.content);
        levelBgView = (ImageView) rootView.findViewById(com.cmcm.shorts.R.id.user_level_bg);
        levelNumberView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.user_level_number);
        levelNumberView.setVisibility(View.GONE);
        msgView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.msg_tv);
        highLightView = rootView.findViewById(com.cmcm.shorts.R.id.high_light);
        levelUpContainer = (FrameLayout) rootView.findViewById(com.cmcm.shorts.R.id.level_up_container);
        hotRankView = (MarqueeText) rootView.findViewById(com.cmcm.shorts.R.id.hot_rank_container);
        initFlashEnterView(rootView, true);
        recordButton.setOnClickListener(new ChatFraUplive$2(this));
        updateRecordButton(true);
        initGamePcLive(rootView);
        initGameLiveTip(rootView);
        // The match entrance is offered only when all of these hold: not a game tip live, the
        // cloud switch is on, the account is not officially verified, the per-uid shown flag is
        // unset, and the API level is KitKat or higher.
        if (!gameLiveTipEnabled && CloudConfigDefine.isMatchEntranceEnabled() && !AccountInfo.isOfficialVerified(AccountManager.getInstance().getCurrentAccount().is_verified)
                && !ServiceConfigManager.getInstance(getActivity()).getBooleanPref(AccountManager.getInstance().getUid() + "match_dialog_show", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The pattern ",###" groups digits by thousands, so 10009991 becomes "10,009,991" in
            // locales that use a comma.
            matchCountText = new DecimalFormat(",###").format(10009991L);
            MatchNetControl.getInstance();
            MatchNetControl.getHotNumber(new ChatFraUplive$29(this));
            if (matchEntranceDialog != null) {
                matchEntranceDialog.dismissListener = new ChatFraUplive$30(this);
            }
            matchCheckRunnable = new ChatFraUplive$31(this);
            // The match check runs after 180000 ms, three minutes. onDestroy removes it.
            MainThreadHandler.postDelayed(matchCheckRunnable, 180000L);
        }
        // The receiver is registered only if none exists yet. It only logs screen transitions, and
        // onDestroy unregisters it.
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.USER_PRESENT");
            getActivity().registerReceiver(screenStateReceiver, filter);
        }
        // Game lives start GameUpliveService here, and onDestroy stops it under the same
        // condition.
        if (gameLiveTipEnabled || gamePcLiveEnabled) {
            Intent serviceIntent = new Intent(act, GameUpliveService.class);
            act.startService(serviceIntent);
        }
        initTestSwitch(rootView);
        initNewTaskView(rootView);
    }

    final void setMatchDialogPending(boolean pending) {
        matchDialogPending = pending;
    }

    @Override
    public final void setVisibleToUser(boolean shown) {
        super.setVisibleToUser(shown);
        if (!shown && matchEntranceDialog != null) {
            matchEntranceDialog.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * If recording is possible, the argument chooses VISIBLE or INVISIBLE. If not (recording
     * disabled, no MediaProjection support, one excluded device model, or a game tip live), the
     * button is always GONE.
     */
    private void updateRecordButton(boolean visible) {
        if (recordEnabled && ScreenRecorder.supportsMediaProjection() && !Build.MODEL.equals("HTC D820t") && !gameLiveTipEnabled) {
            this.recordButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        this.recordButton.setVisibility(View.GONE);
    }

    /**
     * Binds the header, invite and guardian views and sets this fragment as their click listener.
     * onClick dispatches on their ids.
     */
    private void bindViews() {
        bindTopBar(rootView, this);
        recordHiddenView = rootView.findViewById(2131298280);
        recordHiddenView.setOnClickListener(this);
        headImageView = (AsyncCircleImageView) rootView.findViewById(com.cmcm.shorts.R.id.img_user_head);
        headImageView.setOnClickListener(this);
        nicknameView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.anchor_nickname);
        inviteView = (TextView) rootView.findViewById(com.cmcm.shorts.R.id.txt_invite);
        inviteView.setVisibility(View.VISIBLE);
        inviteView.setText(com.cmcm.shorts.R.string.live_user_invite);
        inviteView.setOnClickListener(this);
        rootView.findViewById(com.cmcm.shorts.R.id.guardian_layout).setOnClickListener(this);
        guardHeadView = (RoundImageView) rootView.findViewById(com.cmcm.shorts.R.id.guardian_iv);
        guardHeadView.setOnClickListener(this);
    }

    @Override
    public final void applyVideoInfo(VideoDataInfo liveInfo) {
        super.applyVideoInfo(liveInfo);
        initGameViews(rootView, false);
    }

    @Override
    public final void onChatReady() {
        if (this.shareFragment != null && videoInfo != null) {
            LiveShareFragment fragment = this.shareFragment;
            int count = this.shareCount;
            if (fragment.titleView != null && fragment.shareView != null) {
                int resId;
                if (count > 1) {
                    resId = com.cmcm.shorts.R.string.share_optimize_nums;
                } else {
                    resId = com.cmcm.shorts.R.string.share_optimize_num;
                }
                fragment.titleView.setText(fragment.getString(resId, new Object[]{String.valueOf(count)}));
            }
            // Normally the panel toggles. A screenshot share forces it open, so a share that
            // arrives while the panel is open does not close it.
            isShareShown = !isShareShown;
            if (shareFromScreenshot) {
                isShareShown = true;
            }
            if (isShareShown) {
                shareContainer.setVisibility(View.VISIBLE);
                new BaseTracerImpl("shorts_190003").put("kid", "1").put("source", "1").put("liveid2", videoInfo.videoId)
                        .put("userid2", AccountManager.getInstance().getUid()).report();
            } else {
                shareContainer.setVisibility(View.GONE);
            }
            if (shareFromScreenshot) {
                // A screenshot share binds a copy of the video info with captureUrl set to the
                // screenshot path and mode 1. A plain share binds videoInfo itself with mode 0.
                VideoDataInfo info = videoInfo.copy();
                info.captureUrl = screenshotPath;
                this.shareFragment.bindVideo(info, 1);
            } else {
                this.shareFragment.bindVideo(videoInfo, 0);
            }
            shareFromScreenshot = false;
            LiveShareFragment panelFragment = this.shareFragment;
            Animation animation;
            Animation.AnimationListener listener;
            if (Boolean.valueOf(isShareShown)) {
                panelFragment.shareView.setVisibility(View.VISIBLE);
                panelFragment.shareView.requestFocus();
                animation = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(),
                        com.cmcm.shorts.R.anim.chat_giftbar_show);
                listener = new LiveShareFragment$1(panelFragment);
            } else {
                animation = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(),
                        com.cmcm.shorts.R.anim.chat_giftbar_hide);
                listener = new LiveShareFragment$2(panelFragment);
            }
            animation.setAnimationListener(listener);
            panelFragment.shareView.startAnimation(animation);
            // setBottomViewsVisible takes a hidden flag, so opening the panel hides the other
            // controls.
            setBottomViewsVisible(isShareShown);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isStateSaved = false;
        // Only request codes whose upper 16 bits are zero reach the share fragment. For example,
        // 100 passes, and 70000 (70000 >> 16 = 1) does not.
        if (requestCode >> 16 == 0 && shareFragment != null) {
            shareFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (rechargeDialog != null) {
            rechargeDialog.onActivityResult(requestCode, resultCode, data);
        }
        // screen capture permission granted
        if (requestCode == 4660 && resultCode == -1 && this.screenRecorder != null) {
            // The recorder takes the live client and drops the audio listener of any client it
            // held before. It also stores the grant code and intent, which onRecordStart checks
            // later.
            ScreenRecorder recorder = this.screenRecorder;
            KsyRecordClient client = this.recordClient;
            if (recorder.ksyClient != null) {
                recorder.ksyClient.setAudioEncodedDataListener(null);
            }
            recorder.ksyClient = client;
            recorder.resultCode = resultCode;
            recorder.projectionIntent = data;
            // The record dialog is created once, on the first grant, and reused after that.
            if (this.recordDialog == null) {
                this.recordDialog = new RecordDialog(act);
                this.recordDialog.callback = this;
                this.recordDialog.liveId = vid;
                this.recordDialog.ownerId = hostUid;
            }
            RecordDialog dialog = this.recordDialog;
            if (dialog.dialog != null) {
                dialog.dialog.show();
                Window window = dialog.dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Full screen width, docked at the bottom, the same layout as
                // the bonus dialog.
                attributes.width = BloodEyeApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(attributes);
                window.setWindowAnimations(com.cmcm.shorts.R.style.bonus_dialog_anim);
                // The dialog's tip appears 500 ms after the dialog opens.
                dialog.recordDesp.postDelayed(dialog.showTipTask, 500L);
                if (dialog.cursorAnimator != null) {
                    dialog.cursorAnimator.start();
                }
            }
        }
        // Results go to the record share fragment only while its dialog is showing.
        if (this.recordShareFragment != null) {
            RecordShareFragment fragment = this.recordShareFragment;
            if (fragment.dialog != null ? fragment.dialog.isShowing() : false) {
                this.recordShareFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The argument means hidden: true makes the controls INVISIBLE, so they keep their space.
     * Bonus and call buttons that are already GONE stay GONE, and hiding also removes the call
     * popup and its pending hide message.
     */
    private void setBottomViewsVisible(boolean hidden) {
        if (this.chatButton != null && gameLiveTipEnabled) {
            this.chatButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (shareLayout != null) {
            shareRootView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            shareRootView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            shareLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            shareNumView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            shareAniNumView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            shareAniBg.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (stickerMaskView != null && !gameLiveTipEnabled) {
            stickerMaskView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (bonusButton != null && bonusButton.getVisibility() != View.GONE) {
            bonusButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (vcallButton != null && !gameLiveTipEnabled && vcallButton.getVisibility() != View.GONE) {
            vcallButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        if (vcallPopupView != null && !gameLiveTipEnabled && hidden) {
            vcallPopupView.setVisibility(View.GONE);
            uiHandler.removeMessages(40);
        }
        if (recordButton != null && !gameLiveTipEnabled) {
            updateRecordButton(!hidden);
        }
        if (arrowButton != null && !gameLiveTipEnabled) {
            arrowButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Asks the server for new-task refresh info and updates the task dot. On success it schedules
     * itself again through message 38 after info.lastTime seconds; for example, 30 gives 30000 ms.
     * The removal before sending keeps only one refresh pending. A lastTime of 0 or less stops the
     * cycle.
     */
    public final void removeGameFloat() {
        NewTaskLiveRefreshMessage message = new NewTaskLiveRefreshMessage(vid, new AsyncActionCallback() {
            @Override
            public final void onResult(int code, final Object result) {
                if (code == 1 && result != null && result instanceof NewTaskLiveRefreshMessage.NewTaskRefreshInfo) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            NewTaskLiveRefreshMessage.NewTaskRefreshInfo info = (NewTaskLiveRefreshMessage.NewTaskRefreshInfo) result;
                            ChatFraUplive.this.updateNewTaskDot(info);
                            if (info != null && info.lastTime > 0) {
                                ChatFraUplive.this.uiHandler.removeMessages(38);
                                ChatFraUplive.this.uiHandler.sendEmptyMessageDelayed(38, info.lastTime * 1000);
                            }
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(message);
    }

    /**
     * Redraws the header from accountInfo when it is set (the account listener sets it). Otherwise
     * it uses the fields already held. The guard manager is built once, for the hostUid of the
     * first call, and guard info is loaded again on every call.
     */
    public final void refreshViewerCount() {
        if (accountInfo != null) {
            roomCover = accountInfo.headImgUrl;
            roomTitle = accountInfo.nickName;
            hostUid = accountInfo.uid;
            roomMode = accountInfo.is_verified;
        }
        headImageView.setVirefiedType(roomMode);
        if (!TextUtils.isEmpty(roomCover)) {
            headImageView.setImageResource(com.cmcm.shorts.R.drawable.default_icon);
            headImageView.loadImage(roomCover, com.cmcm.shorts.R.drawable.default_icon);
        }
        if (!TextUtils.isEmpty(roomTitle)) {
            nicknameView.setText(roomTitle);
        }
        if (guardinManager == null) {
            guardinManager = new GuardinManager(hostUid, 2, exclusiveLock);
            guardinManager.listener = this;
        }
        guardinManager.loadGuardInfo(vid);
    }

    /**
     * Does nothing outside live mode. Logged-out users are sent to login. Otherwise it requests a
     * session and shows or hides the input, the opposite of its current state.
     */
    private void toggleChatOrLogin() {
        if (isChatSwitching) {
            return;
        }
        if (!isLiveMode) {
            return;
        }
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
            return;
        }
        SessionManager.getInstance().requestSession();
        Boolean visibleChat = Boolean.TRUE;
        if (chatListController != null) {
            chatListController.setDividerStateDelayed(visibleChat);
            visibleChat.booleanValue();
            chatListController.setDividerStateDelayed(visibleChat);
        }
        if (chatListController.isDelayedDividerPending) {
            if (isChatInputShown) {
                setInputVisible(false);
            } else {
                setInputVisible(true);
            }
            isChatSwitching = false;
            return;
        }
        if (isChatInputShown) {
            setInputVisible(false);
        } else {
            setInputVisible(true);
        }
        isChatSwitching = false;
    }

    /**
     * Does nothing while the sticker or share panel is open, so their own hiding is not undone.
     * The input container and bottom toolbar become GONE; most other controls become INVISIBLE.
     */
    private void updateChatVisibility() {
        if (!isStickerShown) {
            if (isShareShown) {
                return;
            }
            if (inputContainer != null) {
                inputContainer.setVisibility(isChatInputShown ? View.VISIBLE : View.GONE);
            }
            if (this.chatButton != null && gameLiveTipEnabled) {
                this.chatButton.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (shareLayout != null) {
                shareRootView.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
                shareLayout.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
                shareNumView.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
                shareAniNumView.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
                shareAniBg.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (stickerMaskView != null && !gameLiveTipEnabled) {
                stickerMaskView.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (bonusButton != null && bonusButton.getVisibility() != View.GONE) {
                bonusButton.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (vcallButton != null && !gameLiveTipEnabled && vcallButton.getVisibility() != View.GONE) {
                vcallButton.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (vcallPopupView != null && !gameLiveTipEnabled && isChatInputShown) {
                vcallPopupView.setVisibility(View.GONE);
                uiHandler.removeMessages(40);
            }
            if (recordButton != null && !gameLiveTipEnabled) {
                updateRecordButton(!isChatInputShown);
            }
            if (gameTipLayout != null && gameLiveTipEnabled) {
                gameTipLayout.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (gamePcLayout != null && gamePcLiveEnabled) {
                gamePcLayout.setVisibility(isChatInputShown ? View.INVISIBLE : View.VISIBLE);
            }
            if (arrowButton != null && !gameLiveTipEnabled) {
                arrowButton.setVisibility(!isChatInputShown ? View.VISIBLE : View.INVISIBLE);
            }
            if (bottomToolbar != null) {
                bottomToolbar.setVisibility(!isChatInputShown ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (captureShare != null) {
            captureShare.startListening(captureShareCallback);
        }
        isStateSaved = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        setInputVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (captureShare != null) {
            captureShare.stopListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hostBonusDialog.refreshGold();
        if (anchorDialog != null) {
            anchorDialog.dismiss();
        }
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (ChatFraUplive.this.faceShowCallback != null) {
                    ChatFraUplive.this.faceShowCallback.onFaceShowEnd(null);
                }
            }
        }, 700L);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        praiseView.setActive(false);
        if (thanksgivingDialog != null) {
            thanksgivingDialog.release();
        }
        if (giftAnimator != null) {
            giftAnimator.release();
        }
        chatListController.release();
        chatListController.clear();
        if (danmakuManager != null) {
            danmakuManager.stop();
        }
        if (taskPanel != null) {
            taskPanel.release();
            taskPanel = null;
        }
        if (matchEntranceDialog != null) {
            matchEntranceDialog.release();
            matchEntranceDialog = null;
        }
        // All three handler messages are removed, so no delayed popup or task refresh runs after
        // destruction.
        uiHandler.removeMessages(38);
        uiHandler.removeMessages(39);
        uiHandler.removeMessages(40);
        // Tears down the HostVCallHintManage singleton: handler, dialogs and timer stop, view and
        // activity references drop, and instance is cleared so the next session does not get this
        // one.
        HostVCallHintManage manage = HostVCallHintManage.getInstance();
        if (manage.handler != null) {
            manage.handler.removeCallbacks(manage.applyTimeoutTask);
            manage.handler = null;
        }
        if (manage.hintDialog != null) {
            manage.hintDialog.setShowing(false);
            manage.hintDialog = null;
        }
        if (manage.listDialog != null) {
            manage.listDialog.setShowing(false);
            manage.listDialog = null;
        }
        if (manage.statsTimer != null) {
            manage.statsTimer.cancel();
            manage.statsTimer = null;
        }
        manage.firstVideoView = null;
        manage.secondVideoView = null;
        manage.callback = null;
        manage.hintDialog = null;
        manage.parentView = null;
        manage.listDialog = null;
        manage.context = null;
        manage.context = null;
        HostVCallHintManage.instance = null;
        AccountManager.getInstance().removeStatusChangeListener(accountStatusListener);
        EventBus.getDefault().unregister(this);
        MainThreadHandler.removeCallbacks(inviteCheckRunnable);
        MainThreadHandler.removeCallbacks(matchCheckRunnable);
        if (screenStateReceiver != null) {
            getActivity().unregisterReceiver(screenStateReceiver);
        }
        if (gameLiveTipEnabled || gamePcLiveEnabled) {
            Intent serviceIntent = new Intent(act, GameUpliveService.class);
            act.stopService(serviceIntent);
        }
    }

    @Override
    public final void setInputVisible(boolean isVisible) {
        if (msgInputFragment == null) {
            return;
        }
        if (isVisible) {
            msgInputFragment.showKeyboard();
            lastInputShowTime = System.currentTimeMillis();
        } else {
            msgInputFragment.hideKeyboard();
        }
        updateInputState(isVisible);
    }

    /**
     * The header slides only when the state actually changes, but visibility is refreshed on every
     * call. When muted, the bottom controls are hidden again because updateChatVisibility may have
     * shown them.
     */
    public final void updateInputState(boolean shown) {
        if (isChatInputShown != shown) {
            isChatInputShown = shown;
            animateHeaderSlide();
        }
        updateChatVisibility();
        if (isMuted) {
            setBottomViewsVisible(true);
        }
    }

    @Override
    public final void onEmojiPanelOpened() {
        updateInputState(true);
        if (topOverlayView != null) {
            topOverlayView.setVisibility(View.GONE);
        }
        if (bottomOverlayView != null) {
            bottomOverlayView.setVisibility(View.GONE);
        }
        if (liveBanner != null) {
            liveBanner.hide();
        }
        if (promotionPanel != null) {
            promotionPanel.hide();
        }
        if (lowVcallClose != null) {
            lowVcallClose.setVisibility(View.GONE);
        }
        if (lowVcall2Close != null) {
            lowVcall2Close.setVisibility(View.GONE);
        }
        isKeyboardShown = true;
        if (gameTipLayout != null) {
            gameTipLayout.setVisibility(View.GONE);
        }
        if (gamePcLayout != null) {
            gamePcLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onKeyboardHeightChanged(int height) {
        keyboardHeight = Math.abs(height);
        keyboardHeight = DimenUtils.dp2px(150.0F);
    }

    @Override
    public final void onEmojiPanelClosed() {
        updateInputState(false);
        if (topOverlayView != null) {
            topOverlayView.setVisibility(View.VISIBLE);
        }
        if (isVcallConnected) {
            HostVCallHintManage.getInstance().showHint();
        }
        if (bottomOverlayView != null) {
            bottomOverlayView.setVisibility(View.VISIBLE);
        }
        isKeyboardShown = false;
    }

    @Override
    public final boolean isTipBlocked() {
        return isKeyboardShown;
    }

    /**
     * Slides the top bar with three evenly spaced keyframes over 200 ms. For example, with a
     * height of 120 px, showing the input runs 0, 0, −120, so the bar holds for 100 ms and then
     * slides out. Hiding the input runs −120, 0, 0.
     */
    private void animateHeaderSlide() {
        topBarView.getTranslationY();
        int height = topBarView.getHeight();
        topBarView.setVisibility(View.VISIBLE);
        headerAnimator = ObjectAnimator.ofFloat(topBarView, "translationY", new float[]{isChatInputShown ? 0.0F : -height, 0.0F, isChatInputShown ? -height : 0.0F})
                .setDuration(200L);
        headerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                // At the end of the slide the bar becomes INVISIBLE while input is shown, so it
                // stops taking touches off-screen.
                if (ChatFraUplive.this.isChatInputShown) {
                    ChatFraUplive.this.topBarView.setVisibility(View.INVISIBLE);
                } else {
                    ChatFraUplive.this.topBarView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override
            public final void onAnimationStart(Animator animator) {
            }
        });
        headerAnimator.start();
        headerAnimator = null;
    }

    @Override
    public final void onGiftMessage(GiftMsgContent content, String count, String total) {
        if (goldTextView != null && content.getAnimationType() != 7000) {
            int countValue = Integer.valueOf(count);
            if (TextUtils.isEmpty(total)) {
                // Without a total, the coins grow by ratio times count. For example, a ratio of 2
                // and a count of 5 adds 10.
                totalGold += goldRatio * countValue;
            } else {
                // A server total is merged with max, so the display never goes down. For example,
                // a total of "300" while showing 320 keeps 320.
                totalGold = Math.max(Integer.valueOf(total).intValue(), totalGold);
            }
            receivedGold = countValue * goldRatio + receivedGold;
            goldTextView.setText("" + totalGold);
        }
    }

    @Override
    public final void onCoinsUpdated(KCoinInfo info) {
        if (info != null) {
            totalGold = Math.max(info.diamond, totalGold);
            starCount = Math.max(info.starCount, starCount);
            receivedGold = Math.max(info.starRate, receivedGold);
            goldRatio = info.goldRate;
        } else {
            totalGold = 0;
            starCount = 0;
            receivedGold = 0;
            goldRatio = 1;
        }
        if (goldTextView != null) {
            goldTextView.setText("" + totalGold);
        }
        if (starTextView != null) {
            starTextView.setText(formatCount((long) starCount));
        }
    }

    @Override
    public final void onGuardDialogClosed() {}

    @Override
    public final void showHeadIcon(HeadIcon icon, boolean isSelf) {
        anchorDialog = new AnchorDialog(act, exclusiveLock);
        if (isSelf) {
            Dialog dialog = anchorDialog.show(anchorDialogCacheManager, icon.uid, vid, hostUid, isPlayback, isSelf);
            if (dialog != null) {
                dialog.show();
                return;
            }
        } else {
            Dialog dialog = anchorDialog.showFull(anchorDialogCacheManager, icon.uid, vid, hostUid, icon.nickname, icon.avatarUrl, isPlayback, isLiveMode, adminFlag, viewerRole);
            if (dialog != null) {
                dialog.show();
                anchorDialog.role = anchorRole;
            }
        }
    }

    @Override
    public final void showUserInfo(Pair<String, String> pair, boolean isSelf) {
        anchorDialog = new AnchorDialog(act, exclusiveLock);
        if (isSelf) {
            Dialog dialog = anchorDialog.show(anchorDialogCacheManager, pair.first, vid, hostUid, isPlayback, isSelf);
            if (dialog != null) {
                dialog.show();
                return;
            }
        } else {
            Dialog dialog = anchorDialog.showFull(anchorDialogCacheManager, pair.first, vid, hostUid, pair.second, roomCover, isPlayback, isLiveMode, adminFlag, viewerRole);
            if (dialog != null) {
                dialog.show();
                anchorDialog.role = anchorRole;
            }
        }
    }

    /**
     * Quality 0 clears and hides the tip, and 100 shows the poor-stream tip. Any other value
     * leaves the tip as it is.
     */
    public final void onStreamQualityChanged(int quality) {
        boolean visible = true;
        String tip = null;
        boolean update;
        if (quality == 0) {
            tip = "";
            update = true;
            visible = false;
        } else if (quality == 100) {
            tip = getString(com.cmcm.shorts.R.string.poor_stream_anchor);
            update = true;
        } else {
            update = false;
            visible = false;
        }
        if (update && leaveTipView != null) {
            leaveTipView.setText(tip);
            leaveTipView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        PopupWindow shownWindow = null;
        String profileUid;
        switch (id) {
            case com.cmcm.shorts.R.id.arrow_button:
                // A 138×170 dp popup is placed above the arrow: y is the button top minus 170 dp
                // minus 12 dp. At density 3 that is 510 + 36 = 546 px above the button.
                if (System.currentTimeMillis() - lastMoreClickTime >= 250L) {
                    View popupView = ((LayoutInflater) BloodEyeApplication.getInstance().getSystemService("layout_inflater"))
                            .inflate(com.cmcm.shorts.R.layout.liveup_more_pop, null);
                    PopupWindow popupWindow = new PopupWindow(popupView, DimenUtils.dp2px(138.0F), DimenUtils.dp2px(170.0F), true);
                    // PopupWindow on older Android versions only dismisses on an outside touch
                    // when it has a background drawable, so an empty one is set.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(false);
                    popupWindow.update();
                    popupWindow.setOnDismissListener(new ChatFraUplive$7(this));
                    View switchCameraView = popupView.findViewById(com.cmcm.shorts.R.id.ll_switch_camera);
                    ImageView cameraRotateView = (ImageView) popupView.findViewById(com.cmcm.shorts.R.id.img_camera_rotate);
                    CameraSwitchClickListener cameraListener = new CameraSwitchClickListener(popupWindow);
                    switchCameraView.setOnClickListener(cameraListener);
                    cameraRotateView.setOnClickListener(cameraListener);
                    ImageView filterView = (ImageView) popupView.findViewById(com.cmcm.shorts.R.id.img_filter);
                    View beautyView = popupView.findViewById(com.cmcm.shorts.R.id.ll_beaty);
                    filterView.setImageResource(isBeautyOn ? com.cmcm.shorts.R.drawable.icon_beauty_open
                            : com.cmcm.shorts.R.drawable.icon_beauty_close);
                    BeautyClickListener beautyListener = new BeautyClickListener(popupWindow);
                    beautyView.setOnClickListener(beautyListener);
                    filterView.setOnClickListener(beautyListener);
                    View chatItemView = popupView.findViewById(com.cmcm.shorts.R.id.ll_chat);
                    ImageView chatImageView = (ImageView) popupView.findViewById(com.cmcm.shorts.R.id.img_chat);
                    ChatClickListener chatListener = new ChatClickListener(popupWindow);
                    chatItemView.setOnClickListener(chatListener);
                    chatImageView.setOnClickListener(chatListener);
                    popupView.setOnKeyListener(new ChatFraUplive$8(this, popupWindow));
                    // The popup is shown only when the activity is alive and the view still has a
                    // valid window token. Otherwise shownWindow stays null and morePopupWindow is
                    // cleared.
                    if (isActivityAlive() && isViewTokenValid(view)) {
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - DimenUtils.dp2px(170.0F) - DimenUtils.dp2px(12.0F));
                        arrowButton.setImageResource(com.cmcm.shorts.R.drawable.liveup_arrow_up);
                        shownWindow = popupWindow;
                    }
                    morePopupWindow = shownWindow;
                    lastMoreClickTime = System.currentTimeMillis();
                }
                return;
            case com.cmcm.shorts.R.id.friend_count:
                return;
            case com.cmcm.shorts.R.id.guardian_iv:
            case com.cmcm.shorts.R.id.guardian_layout: {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing() && guardinManager != null) {
                    guardinManager.showGuardDialog(activity, vid);
                    return;
                }
                return;
            }
            // This resource id closes the more menu if it is open.
            case 2131298280: {
                if (morePopupWindow != null) {
                    morePopupWindow.dismiss();
                    morePopupWindow = null;
                }
                ChatFraUpliveCallBack back = this.callBack;
                return;
            }
            case com.cmcm.shorts.R.id.img_user_head: {
                anchorDialog = new AnchorDialog(act, exclusiveLock);
                // Opens the current user's own card. profileUid is set only when the dialog
                // exists.
                Dialog dialog = anchorDialog.show(anchorDialogCacheManager, AccountManager.getInstance().getUid(), vid, this.hostUid, isPlayback, true);
                if (dialog != null) {
                    dialog.show();
                    profileUid = this.hostUid;
                    break;
                }
                return;
            }
            case com.cmcm.shorts.R.id.kcoin_and_praise_container:
            case com.cmcm.shorts.R.id.kcoin_container:
                openTopContribution(0);
                return;
            case com.cmcm.shorts.R.id.layout_bonus: {
                HostBonusDialog bonusDialog = this.hostBonusDialog;
                // The dialog is shown first and then widened and docked at the bottom. The coin
                // label reads the account's gold each time, and the three listeners are attached
                // again on every opening.
                if (bonusDialog.dialog != null) {
                    bonusDialog.dialog.show();
                    Window window = bonusDialog.dialog.getWindow();
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.width = BloodEyeApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
                    window.setGravity(Gravity.BOTTOM);
                    window.setAttributes(attributes);
                    window.setWindowAnimations(com.cmcm.shorts.R.style.bonus_dialog_anim);
                    bonusDialog.goldText = (TextView) bonusDialog.contentView.findViewById(com.cmcm.shorts.R.id.remain_coin);
                    bonusDialog.goldText.setText("" + AccountManager.getInstance().getCurrentAccount().gold);
                    bonusDialog.contentView.findViewById(com.cmcm.shorts.R.id.send_bonus).setOnClickListener(new HostBonusConfirmListener(bonusDialog));
                    bonusDialog.dialog.setOnDismissListener(new HostBonusDismissListener(bonusDialog));
                    bonusDialog.contentView.findViewById(com.cmcm.shorts.R.id.coin_info_layout)
                            .setOnClickListener(new HostBonusCancelListener(bonusDialog));
                    return;
                }
                return;
            }
            // Only the keyboard is asked to open or close here. isChatInputShown follows later
            // through the layout listener or the keyboard callbacks.
            case com.cmcm.shorts.R.id.layout_chat:
                if (!isChatInputShown) {
                    msgInputFragment.showKeyboard();
                    return;
                }
                msgInputFragment.hideKeyboard();
                return;
            case com.cmcm.shorts.R.id.layout_mask:
                toggleStickerPanel();
                return;
            case com.cmcm.shorts.R.id.layout_share:
            case com.cmcm.shorts.R.id.rl_share:
                onChatReady();
                return;
            case com.cmcm.shorts.R.id.promotion_img:
            case com.cmcm.shorts.R.id.promotion_text:
                setInputVisible(false);
                if (AccountManager.getInstance().isLoggedIn()) {
                    onShopClick(view);
                    return;
                }
                LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
                return;
            case com.cmcm.shorts.R.id.send_button: {
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 8);
                    return;
                }
                String text = msgInputFragment.getInputText();
                // In full-width languages, text made only of ideographic spaces (U+3000) counts as
                // empty and is not sent. Other text goes through formatText first.
                if (GlobalEnv.isFullWidthLanguage(GlobalEnv.getLanguage())) {
                    if (TextUtils.isEmpty(text.replaceAll("\u3000", ""))) {
                        return;
                    }
                    text = StringUtil.formatText(text);
                }
                if (!TextUtils.isEmpty(text)) {
                    // The text is posted as a plain String event on EventBus.
                    EventBus.getDefault().post(text);
                    ChatInfocUtil.sendShortsLive(vid);
                    return;
                }
                return;
            }
            case com.cmcm.shorts.R.id.star_num:
                openTopContribution(1);
                return;
            case com.cmcm.shorts.R.id.txt_invite: {
                ChatFraUpliveCallBack back = this.callBack;
                return;
            }
            case com.cmcm.shorts.R.id.user_title: {
                anchorDialog = new AnchorDialog(act, exclusiveLock);
                Dialog dialog = anchorDialog.show(anchorDialogCacheManager, AccountManager.getInstance().getUid(), vid, this.hostUid, isPlayback, true);
                if (dialog != null) {
                    dialog.show();
                    profileUid = this.hostUid;
                    break;
                }
                return;
            }
            case com.cmcm.shorts.R.id.vcall_button:
                vcallHintManage.showVcallPanel(true);
                new BaseTracerImpl("shorts_beam_entrance").put("liveid2", vid).put("userid2", this.hostUid)
                        .put("sdk_type", Constants.getSizeType(imLive != null ? imLive.getSolutionId() : 0)).report();
                return;
            default:
                return;
        }
        // Reached only from the head and title cases, after their dialog was shown.
        onUserAction(profileUid, null);
    }

    public final void onRechargeClick() {
        // Recharge mode 1 opens the in-app dialog; any other mode starts the recharge activity.
        // Both run on the UI thread.
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (CloudConfigDefine.getRechargeMode() == 1) {
                    ChatFraUplive.this.rechargeDialog = new RechargeDialog(ChatFraUplive.this.getActivity(), ChatFraUplive.this.vid);
                    ChatFraUplive.this.rechargeDialog.show2();
                    return;
                }
                RechargActivity.startRechargeActivity(ChatFraUplive.this.getActivity(), -1, 2);
            }
        });
    }

    @Override
    public final void onShopClick(String source) {
        openAnnounceLink(source);
    }

    @Override
    public final void onUserClick(String uid, String name) {
        super.onUserAction(uid, name);
    }

    @Override
    public final void onGiftShow(GiftShowItemBean bean) {
        if (bean.animationType != 5000) {
            return;
        }
        if (faceShowCallback == null) {
            faceShowCallback = new FaceLayer.FaceShowCallback() {
                @Override
                public final void onFaceShowEnd(String faceName) {
                    // Removes the finished face from the queue and sends the next head. For
                    // example, A and B arrive: A is sent and the queue holds [A], then B waits as
                    // [A, B]; when A ends the queue becomes [B] and B is sent.
                    String pending = ChatFraUplive.this.findPendingDanmaku(faceName);
                    if (!ChatFraUplive.this.pendingFaces.isEmpty()) {
                        synchronized (ChatFraUplive.this.pendingFaces) {
                            if (!TextUtils.isEmpty(pending)) {
                                Iterator<String> iterator = ChatFraUplive.this.pendingFaces.iterator();
                                while (iterator.hasNext()) {
                                    String item = iterator.next();
                                    if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(pending)) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }
                            if (ChatFraUplive.this.callBack != null) {
                                if (!ChatFraUplive.this.pendingFaces.isEmpty()) {
                                    // After the removal the new head is sent. An empty head name
                                    // is skipped.
                                    String next = ChatFraUplive.this.pendingFaces.get(0);
                                    if (!TextUtils.isEmpty(next)) {
                                        ChatFraUplive.this.callBack.sendDanmaku(next, true);
                                    }
                                } else if (ChatFraUplive.this.callBack != null) {
                                    ChatFraUpliveCallBack back = ChatFraUplive.this.callBack;
                                }
                            }
                            return;
                        }
                    }
                    if (ChatFraUplive.this.callBack != null) {
                        ChatFraUpliveCallBack back = ChatFraUplive.this.callBack;
                    }
                }

                // A face requested by the layer goes through onGiftShow like a gift with type
                // 5000.
                public final void onFaceShowRequest(String faceName) {
                    GiftShowItemBean item = new GiftShowItemBean();
                    item.param2 = faceName;
                    item.animationType = 5000;
                    ChatFraUplive.this.onGiftShow(item);
                }

                // Read under the same lock as the queue updates.
                public final int getPendingCount() {
                    synchronized (ChatFraUplive.this.pendingFaces) {
                        return ChatFraUplive.this.pendingFaces.size();
                    }
                }
            };
        }
        String faceName = bean.param2;
        // With an empty queue the face is sent at once and also queued, so onFaceShowEnd can
        // remove it. With a busy queue it only waits. An empty name is never queued, and without a
        // callback nothing is sent or queued.
        synchronized (this.pendingFaces) {
            if (this.pendingFaces.isEmpty()) {
                if (callBack == null || TextUtils.isEmpty(faceName)) {
                    return;
                }
                callBack.sendDanmaku(faceName, true);
            } else if (TextUtils.isEmpty(faceName)) {
                return;
            }
            this.pendingFaces.add(faceName);
        }
    }

    @Override
    public final void onGiftEnd(boolean success, int giftType) {
        if (showThanksgiving) {
            thanksgivingDialog = new ThanksgivingDialog(act, true, AccountManager.getInstance().getCurrentAccount().headImgUrl, exclusiveLock);
            FestivalInfoManager.getInstance().showDialogIfActive(giftType, success, thanksgivingDialog, true);
            showThanksgiving = Boolean.FALSE;
        }
    }

    /**
     * Matches names case-insensitively and returns the stored spelling, so iterator removal can
     * compare against the exact queued item.
     */
    private String findPendingDanmaku(String faceName) {
        if (TextUtils.isEmpty(faceName)) {
            return null;
        }
        synchronized (pendingFaces) {
            for (String item : pendingFaces) {
                if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(faceName)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Opening the panel logs the event when a video id exists. Either way, the other bottom
     * controls are hidden while the panel is open.
     */
    final void toggleStickerPanel() {
        if (isStickerShown) {
            isStickerShown = false;
            showStickerPanel(false);
        } else {
            if (videoInfo != null && !TextUtils.isEmpty(videoInfo.videoId)) {
                new BaseTracerImpl("shorts_sticker_enter_cl").put("kid", 0).put("userid2", AccountManager.getInstance().getUid())
                        .put("liveid2", videoInfo.videoId).report();
            }
            isStickerShown = true;
            showStickerPanel(true);
        }
        setBottomViewsVisible(isStickerShown);
    }

    /**
     * Closes the first open layer, in this order: share panel, sticker panel, live-mode chat
     * input, gift teaching steps 1 to 2, then the gift panel. Returns false only when none of them
     * took the press, so the caller can handle it.
     */
    public final boolean handleBackPressed() {
        CRLog.trace();
        if (isShareShown) {
            onChatReady();
        } else if (isStickerShown) {
            toggleStickerPanel();
        } else if (isLiveMode && isChatInputShown) {
            toggleChatOrLogin();
        } else {
            boolean animating = this.giftAnimator != null && this.giftAnimator.teachStep > 0 && this.giftAnimator.teachStep <= 2;
            if (animating) {
                if (this.giftAnimator != null) {
                    this.giftAnimator.hideTeach();
                }
            } else if (giftPanel == null || !giftPanel.handleBack()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onPraiseCountChanged(long count) {
        if (heatTextView != null) {
            heatTextView.setText(formatCount(count));
        }
    }

    /**
     * Showing builds items from the loaded beans and marks the selected one. Hiding hands the view
     * a null list.
     */
    private void updateStickerList(boolean show) {
        if (show) {
            List<StickersItem> list = StickersItem.fromBeans(stickerBeans);
            stickersScrollView.setStickersList(list);
            stickersScrollView.setSelectedView(selectedStickerId);
            return;
        }
        stickersScrollView.setStickersList(null);
    }

    /**
     * Opening rebuilds the list only if it was released. Closing saves the scroll, fades out, and
     * releases the list unless the view is busy; in that case the flag stays false and the list is
     * kept.
     */
    private void showStickerPanel(boolean show) {
        if (show) {
            if (stickerListReleased) {
                updateStickerList(true);
            }
            stickersScrollView.setVisibility(View.VISIBLE);
            stickersScrollView.setGridChildViewVisibility(View.INVISIBLE);
            stickersScrollView.scrollAndStagger(stickerScrollX);
            return;
        }
        stickerScrollX = stickersScrollView.getStickerScrollX();
        stickersScrollView.fadeOut(new StickersScrollView.OnAnimationOutListener() {
            @Override
            public final void onAnimationOut() {
                ChatFraUplive.this.stickersScrollView.setGridChildViewVisibility(View.GONE);
                ChatFraUplive.this.stickersScrollView.setVisibility(View.GONE);
            }
        });
        if (!stickersScrollView.isBusy()) {
            updateStickerList(false);
            stickerListReleased = true;
            return;
        }
        stickerListReleased = false;
    }

    @Override
    public final void showMessage(MessageContent content) {
        if (content instanceof GiftMsgContent) {
            GiftMsgContent giftContent = (GiftMsgContent) content;
            String uid = giftContent.getUid();
            int gold = Integer.parseInt(giftContent.getGold());
            int count = incrementGiftCount(uid);
            giftContent.mCountType = count <= 5 ? 257 : count <= 8 ? 258 : 259;
            giftContent.mGiftKValue = goldRatio * gold;
        }
        super.showMessage(content);
        if (content instanceof ChatMsgContent && !((ChatMsgContent) content).getsUid().equals(AccountManager.getInstance().getUid())) {
            chatMsgCount++;
        }
    }

    /**
     * Returns the sender's count after this gift, starting at 1. A null uid is a valid HashMap
     * key.
     */
    private int incrementGiftCount(String uid) {
        if (giftCountMap == null) {
            giftCountMap = new HashMap<>();
        }
        Integer count = giftCountMap.get(uid);
        if (count == null) {
            giftCountMap.put(uid, 1);
            return 1;
        }
        giftCountMap.put(uid, count.intValue() + 1);
        return 1 + count.intValue();
    }

    @Override
    public int onReceive(LetterSysMsgContent content) {
        if (content != null && content.type == 3) {
            final LevelUpMsgBean bean = LevelUpMsgBean.parse(content.extra);
            if (bean != null && bean.isSystemMessage() && bean.isLevelUpVisible()) {
                MainThreadHandler.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ChatFraUplive.this.showLevelUp(bean.level, bean.curExp, bean.levelStartExp, bean.nextExp);
                    }
                });
            }
        }
        return 2;
    }

    @Override
    public final void onShareRequested(String path) {
        if (shareFragment != null) {
            shareFromScreenshot = true;
            this.screenshotPath = path;
            releaseDialogs();
            onChatReady();
            new BaseTracerImpl("shorts_share_screenshot2").put("kid", 1).report();
        }
    }

    @Override
    public final void onBitmapReleased() {
        captureShareDialog = null;
        captureDismissed = true;
        onChatStopped();
        showStickerPanel(false);
    }

    @Override
    public final void onShowFallback() {
        captureShareDialog = null;
        captureDismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = true;
    }

    @Override
    public final void onRecordFinished(final VidInfo vidInfo) {
        if (isStateSaved) {
            return;
        }
        final String vidLocPath = vidInfo.vidLocPath;
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                String tag = ChatFraUplive.TAG;
                new StringBuilder("RecordVideoPath:").append(vidLocPath);
                if (ChatFraUplive.this.act != null && !ChatFraUplive.this.act.isFinishing()) {
                    if (ChatFraUplive.this.act.isDestroyed()) {
                        return;
                    }
                    if (ScreenRecorder.isValidVideoFile(vidLocPath) && ChatFraUplive.this.videoInfo != null) {
                        // If another dialog holds the lock, the recording result is dropped
                        // without a message.
                        if (!ChatFraUplive.this.tryAcquireLock(ChatFraUplive.this.exclusiveLock)) {
                            return;
                        }
                        if (ChatFraUplive.this.recordShareFragment == null) {
                            ChatFraUplive.this.recordShareFragment = new RecordShareFragment();
                        }
                        ChatFraUplive.this.recordShareFragment.dismissListener = new RecordShareFragment.DismissListener() {
                            @Override
                            public final void onDismissed() {
                                ChatFraUplive.this.releaseLock(ChatFraUplive.this.exclusiveLock);
                            }
                        };
                        RecordShareFragment fragment = ChatFraUplive.this.recordShareFragment;
                        VideoDataInfo info = ChatFraUplive.this.videoInfo;
                        // The share fragment gets video info with captureUrl and coverPath set to
                        // the local recording files.
                        fragment.videoInfo = info.copy();
                        fragment.localPath = vidInfo.vidLocPath;
                        fragment.savedPath = vidInfo.coverLocPath;
                        fragment.videoInfo.captureUrl = vidInfo.vidLocPath;
                        fragment.videoInfo.coverPath = vidInfo.coverLocPath;
                        ChatFraUplive.this.recordShareFragment.show(ChatFraUplive.this.getFragmentManager(), "RecordShareDialog");
                        return;
                    }
                    Toast.makeText(ChatFraUplive.this.act,
                            ChatFraUplive.this.act.getString(com.cmcm.shorts.R.string.record_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public final void onRecordStopped() {
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ChatFraUplive.this.recordDialog.finishRecording(3);
                ChatFraUplive.this.msgInputFragment.setEmojiLayoutVisibility(0);
            }
        });
    }

    @Override
    public final void onDialogShown() {
        // The emoji layout is set to 4 while the record dialog is shown; the dismiss callbacks put
        // back 0.
        msgInputFragment.setEmojiLayoutVisibility(4);
    }

    @Override
    public final void onRecordStart() {
        if (this.screenRecorder != null) {
            ScreenRecorder recorder = this.screenRecorder;
            startRecord:
            {
                if (recorder.audioMode != 1) {
                    // The live client must be recording. It decides the mode: 2 if it can deliver
                    // encoded audio, 3 for raw PCM. Fresh buffers and worker threads are created
                    // each time.
                    if (recorder.ksyClient == null || !recorder.ksyClient.isRecording()) {
                        break startRecord;
                    }
                    boolean encodedAudio = recorder.ksyClient.callbackEncodedAudioData();
                    Context context = recorder.context;
                    ScreenRecorder.RecordCallback initCallback = recorder.pendingCallback;
                    int mode = encodedAudio ? 2 : 3;
                    recorder.context = context.getApplicationContext();
                    recorder.callback = initCallback;
                    recorder.recordState = 0;
                    recorder.encodedFrames = new ArrayList<>();
                    recorder.pcmBuffers = new ArrayList<>();
                    recorder.videoThread = new HandlerThread("Video Thread");
                    recorder.videoThread.start();
                    recorder.videoHandler = new Handler(recorder.videoThread.getLooper());
                    recorder.audioThread = new HandlerThread("Audio Thread");
                    recorder.audioThread.start();
                    recorder.audioHandler = new Handler(recorder.audioThread.getLooper());
                    recorder.audioMode = mode;
                    ScreenRecorder.savedPaths = new HashSet<>();
                }
                ScreenRecorder.RecordCallback failCallback;
                failed:
                {
                    // Modes 2 and 3 need a live client, and without one recording fails. A
                    // recorder whose state is not 0 also just reports stopped.
                    if (recorder.audioMode != 2 && recorder.audioMode != 3 || recorder.ksyClient != null) {
                        if (recorder.recordState != 0) {
                            failCallback = recorder.callback;
                        } else {
                            // Without the stored grant from onActivityResult nothing starts and no
                            // failure is reported.
                            if (!(recorder.resultCode == -1 && recorder.projectionIntent != null)) {
                                break startRecord;
                            }
                            // Each mode attaches a different audio source: the player for mode 1,
                            // encoded data for mode 2, the PCM listener for mode 3.
                            if (recorder.audioMode == 1) {
                                recorder.playerHolder.setAudioDataListener(recorder);
                            }
                            if (recorder.audioMode == 2) {
                                recorder.ksyClient.setAudioEncodedDataListener(recorder);
                            }
                            if (recorder.audioMode == 3) {
                                recorder.ksyClient.setAudioPCMDataListener(recorder.pcmListener);
                            }
                            int resultCode = recorder.resultCode;
                            Intent resultData = recorder.projectionIntent;
                            if (!ScreenRecorder.supportsMediaProjection()) {
                                break startRecord;
                            }
                            if (recorder.audioMode != 1 && recorder.audioMode != 3) {
                                if (recorder.audioMode == 2) {
                                    recorder.prepareEncodedAudio();
                                }
                            } else {
                                recorder.prepareAudioRecorder();
                            }
                            if (recorder.projectionManager == null) {
                                recorder.release();
                                recorder.reset();
                                failCallback = recorder.callback;
                            } else {
                                recorder.mediaProjection = recorder.projectionManager.getMediaProjection(resultCode, resultData);
                                // Display 0 must exist. Without it the recorder is released and
                                // reset and the failure is reported.
                                if (((DisplayManager) recorder.context.getSystemService("display")).getDisplay(0) != null) {
                                    DisplayMetrics displayMetrics = recorder.context.getResources().getDisplayMetrics();
                                    int widthPixels = displayMetrics.widthPixels;
                                    int heightPixels = displayMetrics.heightPixels;
                                    // Both screen sides must be below 720×1280 to keep the screen
                                    // size; otherwise 720×1280 is used. For example, 1080×1920 and
                                    // 700×1300 both become 720×1280, while 480×854 is kept.
                                    if (widthPixels < 720 && heightPixels < 1280) {
                                        recorder.videoWidth = widthPixels;
                                        recorder.videoHeight = heightPixels;
                                    } else {
                                        recorder.videoWidth = 720;
                                        recorder.videoHeight = 1280;
                                    }
                                    new StringBuilder("Before mRecordWidth:").append(recorder.videoWidth).append("   mRecordHeight:")
                                            .append(recorder.videoHeight);
                                    // the encoder needs sizes aligned to 16
                                    if (recorder.videoHeight % 16 != 0) {
                                        // Rounds down by integer division: 854 becomes 53 × 16 =
                                        // 848.
                                        recorder.videoHeight = recorder.videoHeight / 16 * 16;
                                    }
                                    if (recorder.videoWidth % 16 != 0) {
                                        recorder.videoWidth = recorder.videoWidth / 16 * 16;
                                    }
                                    new StringBuilder("After mRecordWidth:").append(recorder.videoWidth).append("   mRecordHeight:")
                                            .append(recorder.videoHeight);
                                    try {
                                        // baseTime is read before the encoders start, as the
                                        // reference clock for the recording.
                                        recorder.baseTime = SystemClock.elapsedRealtimeNanos();
                                        int audioMode = recorder.audioMode;
                                        // Modes 1 and 3 get raw audio and need their own AAC
                                        // encoder. Mode 2 gets encoded audio and only records its
                                        // start time.
                                        if (audioMode != 1 && audioMode != 3) {
                                            if (audioMode == 2) {
                                                recorder.audioStartNanos = SystemClock.elapsedRealtimeNanos();
                                            }
                                        } else {
                                            recorder.audioStartNanos = 0L;
                                            recorder.audioBufferInfo = new MediaCodec.BufferInfo();
                                            if (recorder.playerHolder != null) {
                                                recorder.audioChannelCount = recorder.playerHolder.getAudioChannel();
                                                recorder.audioSampleRate = recorder.playerHolder.getAudioSampleRate();
                                            }
                                            // The player's channel count and sample rate are used
                                            // when a player holder exists; otherwise the
                                            // recorder's current values are used.
                                            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", recorder.audioSampleRate,
                                                    recorder.audioChannelCount);
                                            audioFormat.setInteger("aac-profile", 2);
                                            audioFormat.setInteger("channel-mask", 16);
                                            audioFormat.setInteger("bitrate", 1000000);
                                            audioFormat.setInteger("channel-count", recorder.audioChannelCount);
                                            recorder.audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                                            recorder.audioCodec.configure(audioFormat, null, null, 1);
                                            recorder.audioCodec.start();
                                        }
                                        recorder.videoBufferInfo = new MediaCodec.BufferInfo();
                                        DisplayMetrics encoderMetrics = recorder.context.getResources().getDisplayMetrics();
                                        int encoderWidth = encoderMetrics.widthPixels;
                                        int encoderHeight = encoderMetrics.heightPixels;
                                        new StringBuilder("prepareVideoEncoder: ").append(encoderWidth)
                                                .append(" Height :").append(encoderHeight);
                                        // H.264 at the aligned size, 4 Mbit/s and 30 fps. A repeat
                                        // after 33333 µs, about one frame at 30 fps (1000000 /
                                        // 30), keeps frames coming on a still screen. The input
                                        // surface is created between configure and start, as
                                        // MediaCodec requires.
                                        MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", recorder.videoWidth, recorder.videoHeight);
                                        videoFormat.setInteger("color-format", 2130708361);
                                        videoFormat.setInteger("bitrate", 4000000);
                                        videoFormat.setInteger("frame-rate", 30);
                                        videoFormat.setInteger("capture-rate", 30);
                                        videoFormat.setInteger("repeat-previous-frame-after", 33333);
                                        videoFormat.setInteger("channel-count", 1);
                                        videoFormat.setInteger("i-frame-interval", 1);
                                        recorder.videoCodec = MediaCodec.createEncoderByType("video/avc");
                                        recorder.videoCodec.configure(videoFormat, null, null, 1);
                                        recorder.inputSurface = recorder.videoCodec.createInputSurface();
                                        recorder.videoCodec.start();
                                    } catch (IOException e) {
                                        recorder.release();
                                        recorder.reset();
                                        new StringBuilder("Record Error: cant not create MediaCodec!\n")
                                                .append(e.toString());
                                        failCallback = recorder.callback;
                                        break failed;
                                    } catch (IllegalStateException e) {
                                        recorder.release();
                                        recorder.reset();
                                        new StringBuilder("MediaCodec.CodecException\n").append(e.toString());
                                        KewlLiveLogger.log("ScreenRecorder " + e.toString());
                                        failCallback = recorder.callback;
                                        break failed;
                                    }
                                    // The video and the cover share one generated name, so they
                                    // stay paired.
                                    String fileName = ScreenRecorder.createRecordName();
                                    recorder.videoPath = ScreenRecorder.getVideoFilePath(fileName);
                                    recorder.coverPath = ScreenRecorder.getImageFilePath(fileName);
                                    try {
                                        // If the muxer cannot be created, the partial output is
                                        // deleted as well as released and reset.
                                        recorder.muxer = new MediaMuxer(recorder.videoPath, 0);
                                    } catch (IOException e) {
                                        new StringBuilder("muxer create failed: ").append(e.toString());
                                        recorder.release();
                                        recorder.reset();
                                        recorder.deleteOutput(true);
                                        new StringBuilder("Record Error: Can not create Muxer!+\n")
                                                .append(e.toString());
                                        failCallback = recorder.callback;
                                        break failed;
                                    }
                                    int densityDpi = recorder.context.getResources().getDisplayMetrics().densityDpi;
                                    // The recording display draws straight into the encoder's
                                    // input surface at the aligned size.
                                    recorder.mediaProjection.createVirtualDisplay("Recording Display", recorder.videoWidth, recorder.videoHeight, densityDpi, 0, recorder.inputSurface,
                                            null, null);
                                    // The video and audio loops start on their own threads, and
                                    // state 1 stops a second start from running again.
                                    recorder.videoHandler.post(recorder.videoRunnable);
                                    recorder.audioHandler.post(recorder.audioRunnable);
                                    recorder.recordState = 1;
                                    // A second virtual display mirrors the screen into a 2-image
                                    // ImageReader. SaveImageRunnable is handed that reader 300 ms
                                    // later on the main thread.
                                    ImageReader reader = ImageReader.newInstance(recorder.videoWidth, recorder.videoHeight, 1, 2);
                                    recorder.mediaProjection.createVirtualDisplay("screen-mirror", recorder.videoWidth, recorder.videoHeight, densityDpi, 16,
                                            reader.getSurface(), null, null);
                                    MainThreadHandler.postDelayed(new SaveImageRunnable(recorder, reader), 300L);
                                    break startRecord;
                                }
                                recorder.release();
                                recorder.reset();
                                failCallback = recorder.callback;
                            }
                        }
                    } else {
                        failCallback = recorder.callback;
                    }
                }
                // Reached from every failure that was reported. A missing grant or missing
                // MediaProjection support skips this and ends silently.
                failCallback.onRecordStopped();
            }
            // Runs whether recording started or not.
            recordHiddenView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onRecordFinished(boolean stopByUser) {
        if (this.screenRecorder != null) {
            ScreenRecorder recorder = this.screenRecorder;
            recorder.stopByUser = stopByUser;
            new StringBuilder("stopRecord:").append(stopByUser).append(", mRecordState:").append(recorder.recordState);
            if (recorder.videoHandler != null) {
                recorder.videoHandler.postDelayed(new StopVideoRunnable(recorder), 25L);
            }
            if (recorder.audioHandler != null) {
                recorder.audioHandler.postDelayed(new StopAudioRunnable(recorder), 30L);
            }
            recordHiddenView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDialogDismissed() {
        msgInputFragment.setEmojiLayoutVisibility(0);
    }

    @Override
    public final void onBonus(BonusMsgContent content) {
        super.onBonus(content);
        setInputVisible(false);
    }

    @Override
    public final void onChatStopped() {
        dismissOpenDialogs();
        if (recordDialog != null) {
            recordDialog.dismissDialog();
        }
    }

    /**
     * Closes the bonus, invite, anchor and match dialogs and hides the input. Callers use it
     * before showing something that must not be covered.
     */
    private void dismissOpenDialogs() {
        if (hostBonusDialog != null && hostBonusDialog.isShowing()) {
            hostBonusDialog.dismissDialog();
        }
        setInputVisible(false);
        if (inviteDialogManager != null) {
            inviteDialogManager.dismiss();
        }
        if (anchorDialog != null) {
            anchorDialog.dismiss();
        }
        if (matchEntranceDialog != null) {
            matchEntranceDialog.release();
        }
    }

    @Override
    public final void onGiftMessage(MessageContent content) {
        super.onGiftMessage(content);
        if (content instanceof GiftMsgContent) {
            GiftMsgContent giftContent = (GiftMsgContent) content;
            if (giftContent != null && (giftContent.getAnimationType() == 1002 || giftContent.getAnimationType() == 1003
                    || giftContent.getAnimationType() == 1004)) {
                dismissOpenDialogs();
            }
        }
    }

    /**
     * EventBus calls this on the main thread. Operation 1 (set) shows success for result 1, a full
     * dialog for result 7, and failure otherwise. Operation 2 (cancel) shows success only for
     * result 1. Other operations are ignored.
     */
    public void onEventMainThread(AdminOperateEvent event) {
        if (event == null) {
            return;
        }
        int result = event.result;
        BaseActivity context;
        int resId;
        switch (event.operation) {
            case 1:
                if (result == 1) {
                    context = this.act;
                    resId = com.cmcm.shorts.R.string.admin_set_success_toast;
                    break;
                }
                if (result == 7) {
                    DialogUtils.createAdminFullDialog(this.act).show();
                    return;
                }
                context = this.act;
                resId = com.cmcm.shorts.R.string.admin_set_failed_toast;
                break;
            case 2:
                if (result == 1) {
                    context = this.act;
                    resId = com.cmcm.shorts.R.string.admin_cancel_success_toast;
                    break;
                }
                context = this.act;
                resId = com.cmcm.shorts.R.string.admin_cancel_failed_toast;
                break;
            default:
                return;
        }
        CustomToast.show(context, getString(resId), 1000);
    }

    @Override
    public final void onProgress(int status, int extra, int step) {
        super.onProgress(status, extra, step);
        checkTemplateStep(step);
    }

    @Override
    public final void onLevelChanged(int step) {
        super.onLevelChanged(step);
        checkTemplateStep(step);
    }

    /**
     * The tip shows only once the live has started and the guide agrees. The input is hidden first
     * so the keyboard does not cover the tip.
     */
    private void checkTemplateStep(int step) {
        if (templateGuide != null && templateGuide.shouldShow(step, "templet_three_step_0002") && isUpliveStarted) {
            if (msgInputFragment != null) {
                setInputVisible(false);
            }
            templateGuide.show(step, "templet_three_step_0002");
        }
    }

    @Override
    public final void onMuteChanged(boolean muted) {
        this.isMuted = muted;
        if (muted) {
            if (isShareShown) {
                onChatReady();
            }
            if (this.recordDialog != null) {
                RecordDialog dialog = this.recordDialog;
                if (dialog.dialog == null ? false : dialog.dialog.isShowing()) {
                    this.recordDialog.dismissDialog();
                }
            }
            // Uses the same 1500 ms throttle as the touch path, so a mute right after a tap does
            // not toggle the input twice.
            if (isChatInputShown && System.currentTimeMillis() - lastChatToggleTime > 1500L) {
                lastChatToggleTime = System.currentTimeMillis();
                toggleChatOrLogin();
            }
            if (hostBonusDialog != null && hostBonusDialog.isShowing()) {
                hostBonusDialog.dismissDialog();
            }
            if (isStickerShown) {
                isStickerShown = false;
                showStickerPanel(false);
            }
        }
        setBottomViewsVisible(muted);
    }

    @Override
    public final void onAudienceCountChanged(int count) {
        if (count <= 0) {
            this.vcallButton.setBackgroundResource(com.cmcm.shorts.R.drawable.line_on);
            this.vcallButton.setText("");
        } else {
            this.vcallButton.setBackgroundResource(com.cmcm.shorts.R.drawable.bg_btn_vcall_have);
            this.vcallButton.setText(String.valueOf(count));
        }
    }

    @Override
    public final void onCallStarted(CommonIMLive.MixturePictureParam param, int callCount) {
        setBottomViewsVisible(true);
        isVcallConnected = true;
        if (param != null && rootView != null) {
            setOrientationMargin((param.smallPictureWidth + 4) * rootView.getWidth() / param.bigPictureWidth, 0);
        }
        if (callCount == 1 && vcallToastEnabled && ConfigManager.getInstance().getInt("vcall_one_more_toast", 0) != 1) {
            uiHandler.sendEmptyMessageDelayed(39, 5000L);
        }
    }

    @Override
    public final void onCallEnded() {
        setBottomViewsVisible(false);
        isVcallConnected = false;
        resetMessageMargin();
    }

    /**
     * Counts that do not grow are ignored. shareCount changes at once, and the view update runs on
     * the main thread. An animated update is skipped while another animation runs; its delegate
     * reads the latest shareCount. For example, 5 to 8 animates from 5 to 8.
     */
    public final void onShareCountChanged(final int newCount, final boolean animate) {
        if (newCount <= shareCount) {
            return;
        }
        final ShareUVAnimation animation = new ShareUVAnimation(shareLayout, shareNumView, shareAniBg, shareAniNumView, new ShareUVAnimation.Delegate() {
            @Override
            public final int getTotal() {
                return ChatFraUplive.this.shareCount;
            }

            @Override
            public final void setBusy(boolean busy) {
                ChatFraUplive.this.shareAnimating = busy;
            }
        });
        final int oldCount = shareCount;
        shareCount = newCount;
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (animate) {
                    if (!ChatFraUplive.this.shareAnimating) {
                        animation.animateIncrease(oldCount, newCount);
                        return;
                    }
                } else if (ChatFraUplive.this.shareNumView != null) {
                    ChatFraUplive.this.shareNumView.setText(ShareUVAnimation.formatCount(ChatFraUplive.this.shareCount));
                }
            }
        });
    }

    @Override
    public final void onGiftStart(boolean success, int giftType) {
        if (giftType == 1004 && FestivalInfoManager.getInstance().active) {
            boolean flag = ConfigManager.getInstance().getFestivalFlag(true);
            showThanksgiving = flag;
            if (flag) {
                ConfigManager.getInstance().setFestivalFlag(true);
            }
        }
    }

    /**
     * Sends a paid danmaku with the current account's uid, nickname and avatar; a null avatar
     * becomes an empty string. The request is sent only when text, uid, nickname and vid are all
     * non-empty. The send is logged whenever the text is non-empty.
     */
    private void sendDanmakuFromInput() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 8);
            return;
        }
        String text = msgInputFragment.getInputText();
        if (GlobalEnv.isFullWidthLanguage(GlobalEnv.getLanguage())) {
            if (TextUtils.isEmpty(text.replaceAll("\u3000", ""))) {
                return;
            }
            text = StringUtil.formatText(text);
        }
        if (!TextUtils.isEmpty(text)) {
            if (danmakuManager != null) {
                AccountInfo info = AccountManager.getInstance().getCurrentAccount();
                DanmakuManager manager = danmakuManager;
                String uid = info.uid;
                String nickName = info.nickName;
                String headImgUrl = info.headImgUrl;
                String liveId = vid;
                ChatFraUplive$9 sendCallback = new ChatFraUplive$9(this);
                if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(nickName)
                        && !TextUtils.isEmpty(liveId)) {
                    String avatar = headImgUrl == null ? "" : headImgUrl;
                    SpendDanmakuMessage message = new SpendDanmakuMessage(liveId,
                            new SpendResultCallback(manager, uid, nickName, avatar, text, sendCallback));
                    HttpManager.getInstance().add(message);
                }
            }
            ChatInfocUtil.sendShortsLive(vid);
        }
    }

    /**
     * Every event feeds the zoom detector first. Within 1000 ms of showing the input, or while
     * switching, the touch is not consumed. An open share, sticker or call panel is closed, and
     * the touch is not consumed.
     */
    private boolean handleChatTouch(MotionEvent event) {
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        if (!isChatSwitching && System.currentTimeMillis() - lastInputShowTime >= 1000L) {
            if (isShareShown) {
                onChatReady();
            } else if (isStickerShown) {
                toggleStickerPanel();
            } else {
                if (vcallHintManage == null || !vcallHintManage.isPanelShown) {
                    // The whole gesture is consumed, including ACTION_DOWN, so the UP event
                    // arrives here. Only UP or CANCEL while input is shown, and at least 1500 ms
                    // after the last toggle, closes the input.
                    if (isChatInputShown && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            && System.currentTimeMillis() - lastChatToggleTime > 1500L) {
                        lastChatToggleTime = System.currentTimeMillis();
                        toggleChatOrLogin();
                        return true;
                    }
                    return true;
                }
                vcallHintManage.showVcallPanel(false);
            }
        }
        return false;
    }

    /**
     * Mode 1 opens the in-app dialog, but only while the activity is alive. Other modes start the
     * recharge activity from this fragment with request code 1, so its result returns to
     * onActivityResult.
     */
    private void openRecharge() {
        if (CloudConfigDefine.getRechargeMode() == 1) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                rechargeDialog = new RechargeDialog(getActivity(), vid, false);
                rechargeDialog.show2();
                return;
            }
        } else {
            RechargActivity.startRechargeFromFragment(this, 1);
        }
    }

    /**
     * The dialog shares exclusiveLock and reports share, bitmap and fallback events back to this
     * fragment.
     */
    final void createCaptureShareDialog() {
        captureShareDialog = new CaptureShareDialog(getActivity(), exclusiveLock);
        captureShareDialog.shareCallback = this;
    }

    /**
     * Runs once the live has started, the cloud switch is 1, and the per-uid shown flag is unset.
     * It first closes other dialogs and the sticker panel so the invite dialog is not covered.
     */
    private void checkInviteDialog() {
        if (isUpliveStarted && CloudConfigDefine.getInviteDialogSwitch() == 1
                && !ServiceConfigManager.getInstance(getContext()).getBooleanPref(AccountManager.getInstance().getUid() + "show_invite_dialog", false)) {
            onChatStopped();
            if (isStickerShown) {
                toggleStickerPanel();
            }
            inviteDialogManager = new InviteDialogManager(exclusiveLock, getContext(), new ChatFraUplive$22(this));
            inviteDialogManager.show();
        }
    }

    /**
     * These message types are not acted on and return 2, the same code as the system-letter
     * handler.
     */
    @Override
    public int onReceive(GroupMsg msg) {
        return 2;
    }

    @Override
    public int onReceive(LetterMsg msg) {
        return 2;
    }

    @Override
    public int onReceive(BaseNotificationMsgContent content) {
        return 2;
    }

    @Override
    public void onReceiveGreetResp(UserInfo info, SendLetterMessage message) {
    }

    /**
     * Logs screen on, screen off and unlock. Other actions are ignored and no state changes.
     */
    final class ScreenStateReceiver extends BroadcastReceiver {
        private String lastAction = null;

        private ScreenStateReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();
            String state;
            if ("android.intent.action.SCREEN_ON".equals(lastAction)) {
                state = "ACTION_SCREEN_ON";
            } else if ("android.intent.action.SCREEN_OFF".equals(lastAction)) {
                state = "ACTION_SCREEN_OFF";
            } else {
                if (!"android.intent.action.USER_PRESENT".equals(lastAction)) {
                    return;
                }
                state = "ACTION_USER_PRESENT";
            }
            KewlLiveLogger.log("ChatFraUplive", state);
        }
    }

    /**
     * Zoom is startScale plus (current span − start span) × 0.025 per dp. At density 3 a spread of
     * 120 px (40 dp) adds 1.0, so a gesture from 1.0 reaches 2.0. The result is clamped to
     * 1.0–5.0.
     */
    final class ZoomScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float startSpan;
        private float startScale;
        private final float spanUnit = DimenUtils.dp2px(1.0F);
        private final float maxScale;
        private final float minSpan;
        private final float scaleFactor;

        private ZoomScaleListener() {
            maxScale = 5.0F;
            minSpan = 200.0F;
            scaleFactor = 0.025F / spanUnit;
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            // The span change is scaled against the baseline stored at gesture start, so zoom
            // follows the fingers and does not add up per event.
            float delta = (detector.getCurrentSpan() - this.startSpan) * scaleFactor;
            ChatFraUplive.this.zoomScale = delta + startScale;
            ChatFraUplive.this.zoomScale = Math.min(Math.max(ChatFraUplive.this.zoomScale, 1.0F), 5.0F);
            String tag = ChatFraUplive.TAG;
            new StringBuilder("onScale:").append(ChatFraUplive.this.zoomScale);
            if (ChatFraUplive.this.callBack != null) {
                ChatFraUpliveCallBack back = ChatFraUplive.this.callBack;
                float scale = ChatFraUplive.this.zoomScale;
            }
            return true;
        }

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stores the span and zoom at the start of each gesture, so every pinch continues from
            // the current zoom.
            startSpan = detector.getCurrentSpan();
            startScale = ChatFraUplive.this.zoomScale;
            return true;
        }

        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    public interface ChatFraUpliveCallBack {
        /**
         * Called by the face queue with a face name and true whenever a face must be sent.
         */
        void sendDanmaku(String faceName, boolean immediately);
    }

    /**
     * Opens or closes the keyboard, depending on the input state, then closes the more menu if its
     * view still has a valid window token.
     */
    final class ChatClickListener implements View.OnClickListener {
        PopupWindow popupWindow;

        public ChatClickListener(PopupWindow window) {
            popupWindow = window;
        }

        @Override
        public final void onClick(View view) {
            if (!ChatFraUplive.this.isChatInputShown) {
                ChatFraUplive.this.msgInputFragment.showKeyboard();
            } else {
                ChatFraUplive.this.msgInputFragment.hideKeyboard();
            }
            if (ChatFraUplive.this.isViewTokenValid(view) && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Flips beauty and shows a toast for the new state. The menu icon shows the change the next
     * time the popup is built.
     */
    final class BeautyClickListener implements View.OnClickListener {
        PopupWindow popupWindow;

        public BeautyClickListener(PopupWindow window) {
            popupWindow = window;
        }

        @Override
        public final void onClick(View view) {
            ChatFraUplive.this.isBeautyOn = !ChatFraUplive.this.isBeautyOn;
            if (ChatFraUplive.this.callBack != null) {
                ChatFraUpliveCallBack back = ChatFraUplive.this.callBack;
                boolean beautyOn = ChatFraUplive.this.isBeautyOn;
            }
            Context applicationContext;
            int resId;
            if (ChatFraUplive.this.isBeautyOn) {
                applicationContext = ChatFraUplive.this.act.getApplicationContext();
                resId = com.cmcm.shorts.R.string.blur_open;
            } else {
                applicationContext = ChatFraUplive.this.act.getApplicationContext();
                resId = com.cmcm.shorts.R.string.blur_close;
            }
            Toast.makeText(applicationContext, resId, Toast.LENGTH_SHORT).show();
            if (ChatFraUplive.this.isViewTokenValid(view) && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Resets zoom to 1.0 on a camera switch, so the next pinch starts from no zoom.
     */
    final class CameraSwitchClickListener implements View.OnClickListener {
        PopupWindow popupWindow;

        public CameraSwitchClickListener(PopupWindow window) {
            popupWindow = window;
        }

        @Override
        public final void onClick(View view) {
            ChatFraUplive.this.zoomScale = 1.0F;
            if (ChatFraUplive.this.callBack != null) {
                ChatFraUpliveCallBack back = ChatFraUplive.this.callBack;
                ChatFraUpliveCallBack zoomBack = ChatFraUplive.this.callBack;
                float scale = ChatFraUplive.this.zoomScale;
            }
            if (ChatFraUplive.this.isViewTokenValid(view) && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }
}
