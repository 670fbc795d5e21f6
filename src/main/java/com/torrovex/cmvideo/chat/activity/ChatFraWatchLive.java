/*
 * Runs the chat overlay for a live or playback video. It inflates the chat layout and fills the
 * chat list with local and cloud announcements. It hosts the message input and share child
 * fragments, and it opens or closes the input panel from touches, taps, back presses and keyboard
 * or emoji events. Input state passes through setInputVisible, setInputState and
 * updateInputVisibility, and the shared isPraiseEnabled flag records whether the panel is open. In
 * portrait a global layout listener watches the root height to switch the input between keyboard
 * and text mode. For trivia videos it creates one TriviaLiveController whose callbacks update
 * lives, the viewer figure and chat announcements. onCreate must run before onViewCreated, because
 * the view setup dereferences hostActivity.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.animation.Animator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.IPlayerFragment;
import com.cmcm.cmlive.activity.fragment.WatchShareFragment;
import com.cmcm.game.trivia.controller.TriviaConfigureController;
import com.cmcm.game.trivia.controller.TriviaGameController;
import com.cmcm.game.trivia.controller.TriviaLiveController;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.trivia.message.GuessShareMsgContent;
import com.cmcm.game.trivia.view.TriviaGameFragment;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.dialog.ThanksgivingDialog;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.ContentFilter;
import com.cmcm.util.PermissionUtil;
import com.cmcm.util.UIUtil;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.GiftAnimator;
import com.torrovex.cmvideo.chat.emoji.MsgInputFragment;
import com.torrovex.cmvideo.chat.gift.GiftShowItemBean;
import com.torrovex.cmvideo.chat.manager.entry.IEntryManager;
import com.torrovex.cmvideo.chat.msgcontent.AnnounceMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.BonusMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GlobalForbidMsgContent;
import com.torrovex.cmvideo.chat.recycler.HeadIcon;
import com.torrovex.cmvideo.chat.util.CRLog;
import com.torrovex.cmvideo.chat.util.ChatInfocUtil;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.torrovex.cmvideo.chat.util.LiveNewsUtil;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog;
import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;
import com.torrovex.cmvideo.chat.view.PraiseView;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;
import com.torrovex.money.util.FestivalInfoManager;
import com.torrovex.money.util.KCoinInfo;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.MessageContent;

import java.util.List;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Many of the implemented callbacks have empty bodies here, so the only listener methods that act
 * are the ones with statements. The fragment registers itself as the input fragment's keyboard and
 * send listener in onViewCreated.
 */
public class ChatFraWatchLive extends ChatFraCM implements
        View.OnClickListener,
        GiftAnimator.GiftAnimatorInterface,
        CustomFrameLayout.CustomRelativeInterface,
        MsgInputFragment.KeyboardStatusListener, CaptureShareDialog.ShareCallback, PraiseView.PraiseCallBack {


    private View rootView;
    private CustomFrameLayout frameLayout;

    private View layoutChat;
    private View videoBackIcon;
    private TextView lifeText;
    private View lifeIcon;
    private TextView personText;
    private View shareIcon;
    /**
     * Set in onGiftStart for the first castle gift during an active festival, then read and
     * cleared in onGiftEnd so the thanksgiving dialog appears once per such gift.
     */
    private Boolean festivalPending = false;
    private Boolean pendingFlag = false;
    /**
     * True from onEmojiPanelOpened until onEmojiPanelClosed. isInputShown returns it, and onPause
     * uses it to close the input before the fragment pauses.
     */
    private boolean inputHidden = false;
    /**
     * Stamped by setInputVisible(true). The touch listener ignores touches until 1000 ms have
     * passed since this time, so the tap that opened the input does not immediately toggle it
     * again.
     */
    long lastSendTime = 0;
    /**
     * While true, the touch listener skips all toggle logic and handleBackPress consumes the back
     * key.
     */
    boolean blockTouch = false;
    private ServiceConfigManager serviceConfig;
    /**
     * Created at most once by initTrivia, joined at the end of onViewCreated, destroyed by
     * onPlayerStart and left by onDestroy.
     */
    protected TriviaLiveController triviaController = null;
    private ViewGroup bottomContainer = null;
    private TextView shareCountText = null;
    private View countdownView = null;
    private boolean triviaShowing = false;
    private int pendingCount = 0;
    private boolean triviaEnded = false;
    private boolean triviaFinished = false;
    /**
     * Forwards to onChatStopped, which has an empty body in this class.
     */
    private ILevelGiftCallback levelGiftCallback = new ILevelGiftCallback() {
        @Override
        public void onLevelGiftDone() {
            onChatStopped();
        }
    };

    /**
     * Bound to the main looper. handleMessage ignores every message, so the handler is used only
     * for postDelayed runnables: cloud announcements and trivia count updates. onDestroy removes
     * all of them, so none run after destruction.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    private String[] news;
    private ArrayList<LiveNewsUtil.CloudAnnounce> cloudAnnounces;
    protected IEntryManager entryManager;
    /**
     * Copied from hostActivity in onCreate. It is the context for the trivia controller, the
     * thanksgiving, admin and permission dialogs, and the IPlayerFragment checks.
     */
    private BaseActivity baseActivity;
    BaseActivity hostActivity;
    ThanksgivingDialog thanksDialog;
    boolean landscape;
    View landscapeBar;
    View portraitBar;
    ImageView fullScreenButton;
    View audienceView;
    View audienceNick;
    boolean hasAudience;
    boolean uiVisible = true;
    // 2 once the chat guide has been seen
    int guideState;
    boolean fallbackShown;
    boolean shareRequested;
    Bitmap screenshotBitmap;
    Animator animHelper;
    BottomHelper bottomHelper;
    Pausable pauseHelper;
    Resumable resumeHelper;
    Resettable statsTracker;
    /**
     * Only cleared in onDestroy here.
     */
    List<MessageContent> messageCache;

    /**
     * onConfigurationChanged hides it in landscape, and onDestroy releases it and then drops the
     * reference.
     */
    interface BottomHelper {
        void setShowing(boolean showing);

        void release();
    }

    /**
     * Paused when the emoji panel opens.
     */
    interface Pausable {
        void pause();
    }

    /**
     * Resumed from onResume when set.
     */
    interface Resumable {
        void resume();
    }

    /**
     * Reset when the emoji panel opens.
     */
    interface Resettable {
        void reset();
    }
    ViewTreeObserver viewTreeObserver;
    private WatchShareFragment shareFragment;
    private View rightBtnGroupLand;
    // last measured height of the root view; 0 until the first layout pass
    private int lastHeight = 0;

    private static String TAG = "ChatFraWatchLive";
    /**
     * Time of the last toggle triggered by a touch; the touch listener allows at most one toggle
     * per 1500 ms.
     */
    long lastToggleTime = 0;
    /**
     * While true, both the touch listener and toggleInputPanel do nothing; toggleInputPanel clears
     * it after every toggle it performs.
     */
    boolean pendingToggle = false;
    /**
     * In live, non-playback mode, only an ACTION_DOWN inside this rectangle is passed on (the
     * listener returns false); every other event is consumed. When it is null, every event is
     * consumed.
     */
    public Rect touchRect;

    /**
     * Called on destroy and when switching to landscape, because keyboard detection by height only
     * applies in portrait.
     */
    private void removeLayoutListener() {
        if (rootView != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Detects the soft keyboard from changes in root height. Example: with screenHeight 1920 the
     * threshold is 320 px. A drop from 1800 to 1100 (dist 700) counts as the keyboard opening and
     * calls setKeyboardMode, and growing back to 1800 calls resetToTextMode. Changes of 320 px or
     * less, and any change while viewMode is not MODE_VISIBLE, only update lastHeight.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int newHeight = rootView.getHeight();
            if (newHeight != lastHeight) {
                // Don't monitor change on start
                if (lastHeight > 0) {

                    // A height change must exceed one sixth of the screen height to count as the
                    // keyboard appearing or disappearing.
                    int show = BloodEyeApplication.screenHeight / 6;
                    int dist = Math.abs(newHeight - lastHeight);
                    // True when the root shrank, which is read as the keyboard opening.
                    boolean status = (newHeight < lastHeight);
                    if (dist > show && viewMode == ChatFraBase.MODE_VISIBLE) {
                        if (msgInputFragment != null) {
                            if (!status) {
                                msgInputFragment.resetToTextMode();
                            } else {
                                msgInputFragment.setKeyboardMode();
                            }
                        }
                    }
                }

                // Updated even for small changes, so each comparison is against the latest height
                // rather than the first one.
                lastHeight = newHeight;
            }
        }
    };

    /**
     * Formats the number with UIUtil.formatNumber. It does nothing until onViewCreated has found
     * personText. The trivia onRoundChanged callback also routes the round number here.
     */
    private void setWatchPerson(int watchPerson) {
        if (personText == null) {
            return;
        }

        String watchLivePerson = UIUtil.formatNumber(watchPerson);
        personText.setText(watchLivePerson);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // act is inherited; baseActivity is only assigned when the host is present, so it stays
        // null otherwise.
        hostActivity = act;
        if (hostActivity != null) {
            baseActivity = hostActivity;
        }

        // Kept so that onDestroy can clear the first-watch preference.
        serviceConfig = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and reused, so a later onCreateView returns the same view tree
        // and its child lookups stay valid.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.chat_fra_live, container, false);
        viewTreeObserver = rootView.getViewTreeObserver();
        // Starts keyboard-height monitoring immediately; onConfigurationChanged removes or re-adds
        // it by orientation.
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        frameLayout = (CustomFrameLayout) rootView.findViewById(R.id.chat_fragment_layout);
        frameLayout.setCustomRelativeLayoutInterface(this);
        // Only playback or live sessions get the touch handling; other modes leave touches to the
        // default views.
        if (isPlayback || isLiveMode) {
            frameLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A logged-out user is sent to login, and false is returned so the touch still
                    // reaches the views below.
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // Touches are ignored for 1000 ms after setInputVisible(true) stamps
                        // lastSendTime, and also while blockTouch or pendingToggle is set.
                        if (isLiveMode && !pendingToggle &&
                                System.currentTimeMillis() - lastSendTime >= 1000
                                && !blockTouch) {
                            // While the input panel is open, every event is consumed. Only an UP
                            // or CANCEL toggles the panel, and only if more than 1500 ms have
                            // passed since the last toggle. Example: UP at t=0 toggles, UP at
                            // t=1000 is swallowed, UP at t=1600 toggles again.
                            if (isPraiseEnabled) {
                                if (event.getAction() == MotionEvent.ACTION_UP ||
                                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    if (System.currentTimeMillis() - lastToggleTime > 1500) {
                                        lastToggleTime = System.currentTimeMillis();
                                        toggleInputPanel();
                                    } else {
                                        return true;
                                    }
                                }
                                return true;
                            }

                            // In live mode this consumes all events except an ACTION_DOWN inside
                            // touchRect. Playback mode falls through and returns false.
                            if (!isPlayback && (touchRect == null || !touchRect.contains((int) event.getX(), (int) event.getY()) || event.getAction() != MotionEvent.ACTION_DOWN)) {
                                return true;
                            }
                        }
                    } else {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
                        return false;
                    }
                    return false;
                }
            });
        }

        topicTipView = (TextView) rootView.findViewById(R.id.topic_tip);
        videoBackIcon = rootView.findViewById(R.id.video_back_ico);
        videoBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the player only when the host is a CMVideoPlayerActivity; other hosts
                // ignore the click.
                if (getActivity() != null && getActivity() instanceof CMVideoPlayerActivity) {
                    ((CMVideoPlayerActivity) getActivity()).resetPlayer();
                }
            }
        });
        lifeText = (TextView) rootView.findViewById(R.id.tv_life);
        lifeIcon = rootView.findViewById(R.id.v_life_icon);
        personText = (TextView) rootView.findViewById(R.id.tv_person);
        shareIcon = rootView.findViewById(R.id.iv_share);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //inflate bottom bar
        ViewStub bottomViewStub = (ViewStub) rootView.findViewById(R.id.chat_watch_live_bottom_id);
        // The null check skips inflation when the stub is not found, for example once it has been
        // replaced by its layout.
        if (bottomViewStub != null)
            bottomViewStub.inflate();

        layoutChat = rootView.findViewById(R.id.layout_chat);
        layoutChat.setOnClickListener(this);
        chatMsgLayout = (ChatMsgFrameLayout) rootView.findViewById(R.id.chat_fra_scroll);

        // The controller must exist before bindView. minItemCount is then set to 8 on it.
        initChatListController();
        chatListController.bindView(chatMsgLayout);
        chatListController.minItemCount = 8;

        news = LiveNewsUtil.getNewsContents();
        cloudAnnounces = LiveNewsUtil.getCloudAnnounces();
        if (news != null) {
            // Static news entries are shown at once with type "0", and entries equal to "no news"
            // are skipped.
            for (int i = 0; i < news.length; i++) {
                // don't show empty news
                String content = news[i];
                if ("no news".equals(content)) {
                    continue;
                }
                AnnounceMsgContent messageContent = new AnnounceMsgContent(content, "0");
                showMessage(messageContent);
            }
        }

        if (cloudAnnounces != null) {
            // Cloud announcements marked masterOnly are skipped. Each of the others is shown with
            // type "3" after its delay in seconds. Example: a delay of 5 posts after 5000 ms,
            // unless onDestroy clears the handler first.
            for (int i = 0; i < cloudAnnounces.size(); i++) {
                LiveNewsUtil.CloudAnnounce announce = cloudAnnounces.get(i);
                if (announce.masterOnly) {
                    continue;
                }
                // Copied into a final local so the delayed runnable shows the text of its own
                // announcement.
                final String content = announce.content;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnnounceMsgContent messageContent = new AnnounceMsgContent(content, "3");
                        showMessage(messageContent);
                    }
                }, announce.delay * 1000);
            }
        }

        msgInputFragment = new MsgInputFragment();
        // Configured before being attached and committed, so the input fragment sees chat mode,
        // playback flag, lock and video settings when it starts.
        msgInputFragment.chatMode = 1;
        msgInputFragment.playbackMode = isPlayback;
        msgInputFragment.exclusiveLock = exclusiveLock;
        if (videoInfo != null) {
            msgInputFragment.danmakuType = videoInfo.isOfficalLive;
            msgInputFragment.languageKey = videoInfo.mArea;
        }

        msgInputFragment.attachChatViews(this, frameLayout, isLiveMode);
        if (msgInputFragment != null && vid != null) {
            // contextKey is only set when a video id is known.
            msgInputFragment.contextKey = vid;
        }

        // Receiving keyboard and send events here drives onEmojiPanelOpened/Closed and onClick for
        // the send button.
        msgInputFragment.keyboardStatusListener = this;
        msgInputFragment.sendListener = this;

        // Taken from the weak_chat_guide preference; onEmojiPanelOpened also sets it to 2.
        if (ServiceConfigManager.getInstance(BloodEyeApplication.getInstance())
                .getBooleanPref("weak_chat_guide", false)) {
            guideState = 2;
        } else {
            guideState = 0;
        }

        shareFragment = new WatchShareFragment();
        // Both child fragments are committed only while the host is alive, the follow view is not
        // requested and this fragment is attached. Only in that case is the input container looked
        // up and hidden.
        if (!hostActivity.isFinish2() && !hostActivity.isFinishing() && !hostActivity.isDestroyed() && !shouldShowFollow && isAdded()) {
            getChildFragmentManager().beginTransaction().replace(R.id.input_view_container, msgInputFragment).commit();
            getChildFragmentManager().beginTransaction().replace(R.id.share_for_watchlive_container, shareFragment).commit();
            inputContainer = rootView.findViewById(R.id.input_view_container);
            inputContainer.setVisibility(View.GONE);
        }

        if (videoInfo != null) {
            final int lifeValue = videoInfo.triviaLife;
            if (lifeText != null && lifeIcon != null) {
                // A positive life count selects the icon and shows the number. Zero or a negative
                // count unselects the icon and always shows 0.
                if (lifeValue > 0) {
                    lifeIcon.setSelected(true);
                    lifeText.setText(getContext().getString(R.string.trivia_life, lifeValue));
                } else {
                    lifeIcon.setSelected(false);
                    lifeText.setText(getContext().getString(R.string.trivia_life, 0));
                }
            }

            final int watchPerson = videoInfo.watchLivePerson;
            setWatchPerson(watchPerson);
        }

        // Game views and the template game are set up before initTrivia. joinGame only runs if
        // initTrivia created a controller, which it does only for trivia videos.
        initGameViews(rootView, isPlayback);
        initTempletGame();
        initTrivia();

        if (triviaController != null) {
            triviaController.joinGame();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Layout only changes when setLandscapeMode(true) was called earlier and the chat list
        // exists; otherwise the method returns after the superclass call.
        super.onConfigurationChanged(newConfig);

        if (chatMsgLayout == null) {
            return;
        }

        if (!landscape) {
            return;
        }

        // Landscape uses a 282x138 dp chat box beside the video, hides the portrait bar and bottom
        // bar, and shows the landscape button group and input container. rightBtnGroupLand comes
        // from setLandscapeMode.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // for landscape mode, shrink chat window
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatMsgLayout.getLayoutParams();
            params.height = DimenUtils.dpToPx(138.0F);
            params.width = DimenUtils.dpToPx(282.0F);
            chatMsgLayout.setLayoutParams(params);

            if (fullScreenButton != null)
                fullScreenButton.setImageResource(R.drawable.full_screen_off_icon);
            if (bottomHelper != null)
                bottomHelper.setShowing(false);
            if (landscapeBar != null)
                landscapeBar.setVisibility(View.GONE);

            // monitor layout change only in portrait mode
            removeLayoutListener();
            rightBtnGroupLand.setVisibility(View.VISIBLE);
            inputContainer.setVisibility(View.VISIBLE);
            if (portraitBar != null)
                portraitBar.setVisibility(View.GONE);
        } else {
            // for portrait mode, full-width chat window
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatMsgLayout.getLayoutParams();
            params.height = DimenUtils.dpToPx(138.0F);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            chatMsgLayout.setLayoutParams(params);

            if (fullScreenButton != null)
                fullScreenButton.setImageResource(R.drawable.full_screen_on_icon);
            if (landscapeBar != null)
                landscapeBar.setVisibility(View.VISIBLE);

            updateInputVisibility(false);
            rightBtnGroupLand.setVisibility(View.GONE);
            if (portraitBar != null)
                portraitBar.setVisibility(View.VISIBLE);

            // monitor layout change only in portrait mode
            if (rootView != null)
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public final void applyVideoInfo(VideoDataInfo videoInfo) {
        super.applyVideoInfo(videoInfo);
        bindTopBar(rootView, this);
        initTrivia();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps only the lower 16 bits of the request code before forwarding it to the share
        // fragment. Example: 0x10065 becomes 0x65.
        if (shareFragment != null) shareFragment.onActivityResult(requestCode & 0xffff, resultCode, data);
    }

    /**
     * Flips the input panel: closes it when isPraiseEnabled is true and opens it otherwise. Both
     * branches of the divider check do the same. It requires live mode and login, refreshes the
     * session, and refuses to open (not to close) while speaking is forbidden.
     */
    final void toggleInputPanel() {
        if (pendingToggle) return;

        if (!isLiveMode) return;
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 5);
            return;
        } else {
            SessionManager.getInstance().requestSession();
        }
        if (forbidSpeak && !isPraiseEnabled) {
            CustomToast.show(hostActivity, getResources().getString(R.string.chat_forbid_me_talk), 1000);
            return;
        }

        if (chatListController.isDelayedDividerPending) {
            if (isPraiseEnabled) {
                setInputVisible(false);
            } else {
                setInputVisible(true);
            }
            pendingToggle = false;
            return;
        } else {
            if (isPraiseEnabled) {
                setInputVisible(false);
            } else {
                setInputVisible(true);
            }
            pendingToggle = false;
        }

    }

    /**
     * Passes the open or closed state to the chat list as a delayed divider state change.
     */
    private void setInputEnabled(Boolean enabled) {
        if (chatListController != null) {
            chatListController.setDividerStateDelayed(enabled);
        }
    }

    /**
     * No effect in MODE_HIDDEN. The input container is visible only when showInput and
     * isPraiseEnabled are both true. layoutChat turns INVISIBLE rather than GONE, so it keeps its
     * space while the input is shown.
     */
    private void updateInputVisibility(boolean showInput) {
        if (viewMode == MODE_HIDDEN) {
            return;
        }

        if (inputContainer != null) {
            inputContainer.setVisibility((showInput && isPraiseEnabled) ? View.VISIBLE : View.GONE);
        }

        if (layoutChat != null) {
            layoutChat.setVisibility(showInput ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the input on pause if the emoji panel is still open, so the keyboard does not
        // stay up in the background.
        if (inputHidden) {
            setInputVisible(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeHelper != null)
            resumeHelper.resume();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels any running animation so it does not touch views after the fragment leaves its
        // activity.
        if (animHelper != null) {
            animHelper.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed first, so delayed announcements and trivia updates cannot run against the
        // destroyed view.
        mainHandler.removeCallbacksAndMessages(null);

        if (praiseView != null) {
            praiseView.setActive(false);
        }

        if (giftAnimator != null) {
            giftAnimator.release();
        }

        // Clears the first-watch flag once any watch session ends.
        serviceConfig.setBooleanPref("user_first_watch_live", false);
        if (chatListController != null) {
            chatListController.stop();
            chatListController.release();
        }

        if (bottomHelper != null) {
            bottomHelper.release();
            bottomHelper = null;
        }

        EventBus.getDefault().unregister(this);

        if (messageCache != null) {
            messageCache.clear();
        }

        // Resets the shared filter's pending message, last input, time and state, so the next chat
        // session's repeat and interval checks do not use this session's input.
        ContentFilter filter = ContentFilter.getInstance();
        filter.handler.removeMessages(1);
        filter.lastInput = null;
        filter.lastInputTime = 0L;
        filter.state = 0;
        removeLayoutListener();

        if (animHelper != null)
            animHelper.cancel();

        if (triviaController != null) {
            // Leaves the trivia game, and onPlayerStart then destroys the controller.
            triviaController.leaveGame();
        }

        onPlayerStart();
    }

    @Override
    public final void setInputVisible(boolean show) {
        if (msgInputFragment == null) {
            return;
        }
        // Opening shows the keyboard, marks the chat divider state and stamps lastSendTime.
        // Closing does the reverse. In both cases setInputState then stores the state in
        // isPraiseEnabled and updates visibility.
        if (show) {
            msgInputFragment.showKeyboard();
            setInputEnabled(true);
            // touches on the chat layout are ignored for 1000 ms after opening
            this.lastSendTime = System.currentTimeMillis();
        } else {
            msgInputFragment.hideKeyboard();
            setInputEnabled(false);
        }
        setInputState(show);
    }

    @Override
    public void onEmojiPanelOpened() {
        setInputState(true);
        uiVisible = false;
        if (audienceView != null) {
            audienceView.setVisibility(View.GONE);
        }
        if (hasAudience) {
            audienceNick.setVisibility(View.GONE);
        }
        if (statsTracker != null)
            statsTracker.reset();

        if (pauseHelper != null) {
            pauseHelper.pause();
        }
        guideState = 2;
        inputHidden = true;
    }

    @Override
    public void onEmojiPanelClosed() {
        setInputState(false);
        uiVisible = true;
        if (audienceView != null) {
            audienceView.setVisibility(View.VISIBLE);
        }
        if (hasAudience) {
            audienceNick.setVisibility(View.VISIBLE);
        }

        inputHidden = false;
    }

    /**
     * Returns true while the emoji panel is open.
     */
    public boolean isInputShown() {
        return inputHidden;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_guide_banner:
                if (callBack != null) {
                    callBack.onBannerShown(true);
                }
                break;
            case R.id.layout_chat:
                Boolean output;
                // A tap on the chat area shows the keyboard when the panel is closed and hides it
                // when open. Unlike setInputVisible, isPraiseEnabled is not changed here.
                if (!isPraiseEnabled) {
                    msgInputFragment.showKeyboard();
                    output = true;
                } else {
                    msgInputFragment.hideKeyboard();
                    output = false;
                }

                setInputEnabled(output);
                break;
            case R.id.send_button:
                // Send checks run in order: speak ban, link ban (which also closes the input),
                // login, Japanese whitespace handling, send interval, repeated text, then the
                // sensitive-word check.
                KewlLiveLogger.log(TAG + ":onSendClick uid: " + AccountManager.getInstance().getUid() + " vid: " + vid);
                // 禁言
                if (forbidSpeak) {
                    CustomToast.show(hostActivity, R.string.chat_forbid_me_talk, 1000);
                    return;
                }
                if (forbidLink) {
                    CustomToast.show(hostActivity, R.string.admin_forbid_user, 1000);
                    setInputVisible(false);
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 8);
                    return;
                }
                String content = msgInputFragment.getInputText();
                // For Japan, input made only of ideographic spaces (U+3000) is dropped. Example:
                // two U+3000 characters leave t empty and nothing is sent. Other input is
                // reformatted with StringUtil.formatText.
                if (GlobalEnv.isJapan(GlobalEnv.getCountryCode())) {
                    String t = content.replaceAll("\u3000", "");
                    if(TextUtils.isEmpty(t)) {
                        break;
                    }
                    t = StringUtil.formatText(content);
                    content = t;
                }
                if (!TextUtils.isEmpty(content)) {
                    // A send that is too soon, or that repeats earlier text, shows only a local
                    // notice in the chat list and sends nothing.
                    if (!ContentFilter.getInstance().isIntervalElapsed()) {
                        content = getString(R.string.send_repeat_tip);
                        GlobalForbidMsgContent messageContent = new GlobalForbidMsgContent(0, content, null, null, null, 0);
                        showMessage(messageContent);
                        return;
                    }
                    if (!ContentFilter.getInstance().checkRepeat(content)) {
                        content = getString(R.string.same_content_tip);
                        GlobalForbidMsgContent messageContent = new GlobalForbidMsgContent(0, content, null, null, null, 0);
                        showMessage(messageContent);
                        return;
                    }
                    // The matched flag is sent along with the text, so a flagged message is still
                    // posted, with the flag set.
                    boolean contains = WordChecker.getInstance().isMatch(content, hostUid, false);
                    KewlLiveLogger.log(TAG + ":containsSensitiveWord badContent: " + contains + " uid: " + AccountManager.getInstance().getUid() + " vid: " + vid + " " + content);
                    EventBus.getDefault().post(new IMStateMachine.PlainText(content, contains));
                    ChatInfocUtil.sendShortsLive(vid);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public final void onGuardDialogClosed() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public final void setLandscapeMode(boolean landscapeMode) {
        // The flag is always stored. The right button group is inflated only once, and only when
        // the root exists and landscape is on; it starts INVISIBLE until onConfigurationChanged
        // shows it.
        this.landscape = landscapeMode;
        if (rootView != null && landscape) {
            if (rightBtnGroupLand != null) {
                return;
            }

            ViewStub viewStub =
                    (ViewStub) rootView.findViewById(R.id.stub_right_btn_group_land);
            rightBtnGroupLand = viewStub.inflate();
            rightBtnGroupLand.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when the back key is consumed: while touches are blocked, or in live mode when
     * the open input panel is closed instead.
     */
    public final boolean handleBackPress() {
        CRLog.log();
        if (blockTouch) {
            return true;
        }

        if (isLiveMode) {
            if (isPraiseEnabled) {
                toggleInputPanel();
                return true;
            }
        }

        return false;
    }

    private void setInputState(boolean isOpen) {
        // isPraiseEnabled serves as the open/closed record read by the touch listener,
        // toggleInputPanel and handleBackPress.
        if (isPraiseEnabled != isOpen) isPraiseEnabled = isOpen;
        updateInputVisibility(isPraiseEnabled);
    }

    @Override
    public final void refreshContent() {
        // Dialogs are released before the input is closed and any animation is stopped.
        releaseDialogs();
        setInputVisible(false);
        if (animHelper != null)
            animHelper.cancel();
    }

    @Override
    public final void onShareRequested(String screenshotPath) {
        // Only records the path and reports a share event with kid 2 when the share fragment
        // exists; the dialogs are released first.
        if (shareFragment != null) {
            shareRequested = true;
            sharePath = screenshotPath;
            releaseDialogs();
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_share_screenshot2");
            tracer.set("kid", 2).report();
        }
    }

    @Override
    public final void onBitmapReleased() {
        // Both this callback and onShowFallback drop the screenshot reference and mark the
        // fallback as shown.
        screenshotBitmap = null;
        fallbackShown = true;
    }

    @Override
    public final void onShowFallback() {
        screenshotBitmap = null;
        fallbackShown = true;
    }

    @Override
    public final void onPraiseCountChanged(long count) {
        if (praiseTopCount != null) {
            // Formatted with formatCount; does nothing before praiseTopCount exists.
            praiseTopCount.setText(formatCount(count));
        }
    }

    @Override
    public final void onHostReady() {
        if (rootView != null) {
            // Makes the whole chat overlay fully opaque again.
            rootView.setAlpha(1.0f);
        }
    }

    public final MsgInputFragment getInputFragment() {
        return msgInputFragment;
    }

    @Override
    public final void onShopClick(String specialUrl) {
        openAnnounceLink(specialUrl);
    }

    @Override
    public final void onUserClick(String uid, String nickName) {
        super.onUserAction(uid, nickName);
    }

    @Override
    public final void onGiftEnd(boolean show, int combo) {
        // Shows the thanksgiving dialog once, with an empty title, for a castle gift flagged in
        // onGiftStart. The full-screen button, disabled while a gift plays, is re-enabled either
        // way.
        if (festivalPending) {
            String festivalTitle = "";
            thanksDialog = new ThanksgivingDialog(baseActivity, false, festivalTitle, exclusiveLock);
            FestivalInfoManager.getInstance().showDialogIfActive(combo, show, thanksDialog, false);
            festivalPending = false;
        }
        if (fullScreenButton != null) fullScreenButton.setEnabled(true);
    }

    @Override
    public final void onGiftStart(boolean show, int giftId) {
        // Gift id 1004 is treated as the castle gift. When it is shown during an active festival,
        // the first-castle flag is read and then cleared, so only the first castle sets
        // festivalPending.
        final int CASTLE_GIFT = 1004;
        if (giftId == CASTLE_GIFT && FestivalInfoManager.getInstance().active && show) {
            festivalPending = ConfigManager.getInstance().isFirstCastle(false);
            if (festivalPending) {
                ConfigManager.getInstance().setFirstCastle(false);
                ConfigManager.getInstance().setDanmakuThink(true);
            }
        }
        // Blocks switching to full screen while a gift animation runs; onGiftEnd enables it again.
        if (fullScreenButton != null) fullScreenButton.setEnabled(false);
    }

    @Override
    public void onProgress(int current, int total, int combo) {
    }

    public final void onComboProgress(int current, int total, int combo) {
    }

    @Override
    public final void onBonus(BonusMsgContent bc) {
        super.onBonus(bc);
        // A bonus closes the input after the base handling.
        setInputVisible(false);
    }

    @Override
    public void onGiftShow(GiftShowItemBean item) {
    }

    @Override
    public int onReceive(LetterSysMsgContent msg) {
        // Always returns 2, including for null. Only type 3 with a visible system level-up acts,
        // and showLevelUp is posted to the main thread.
        if (msg == null) return 2;
        int what = msg.type;
        switch (what) {
            case 3:
                LevelUpMsgBean data = LevelUpMsgBean.parse(msg.extra);
                if (data != null && data.isSystemMessage() && data.isLevelUpVisible()) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLevelUp(data.level, data.curExp, data.levelStartExp, data.nextExp);
                        }
                    });
                }
                break;
            default:
                break;
        }
        return 2;
    }

    public final void showAnnouncement(String content, int level) {
        // Forwards to the callback only when one is set.
        if (callBack != null) {
            callBack.onAnchorInfo(content, level);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Shows the permission dialog (code 291) for every request code except 7. For code 7 it
        // shows only when PermissionUtil.hasAnyPermission is true.
        if (requestCode != 7 || PermissionUtil.hasAnyPermission(permissions)) {
            PermissionUtil.showPermissionDialog(baseActivity, permissions, false, 291);
        }
    }

    @Override
    public final void updateAdminState(boolean forbidden) {
        // Builds and shows a new admin hint dialog on each call.
        DialogUtils.createAdminHintDialog(baseActivity, forbidden).show();
    }

    @Override
    public void onCountdown(int current) {
    }

    @Override
    public void onChatStopped() {
    }

    @Override
    protected void removeGameFloat() {
    }

    @Override
    public final void dismissPopups() {

    }

    @Override
    public void onDying() {
        super.onDying();
    }

    @Override
    public final void onChatReady() {

    }

    private android.app.Dialog multiMediaPanel;

    /** The panel a multimedia message is sent from; it closes once the message is sent. */
    public android.app.Dialog getMultiMediaPanel() {
        // The dialog is created on the first call with the activity current at that time, and
        // later calls return the same instance.
        if (multiMediaPanel == null) {
            multiMediaPanel = new android.app.Dialog(getActivity());
        }
        return multiMediaPanel;
    }

    @Override
    public final void setStopped(boolean stop) {
        super.setStopped(stop);
    }

    @Override
    protected final void initMessageList() {
    }

    @Override
    public void onKeyboardHeightChanged(int keyboardHeight) {
    }

    public final void onStatusChanged(int status) {
    }

    @Override
    public final void setTopFansAbove(int selfUid, boolean prefOpen) {

    }

    @Override
    public final void onGiftMessage(GiftMsgContent giftMsg, String giftCount, String totalGold) {

    }

    @Override
    public final void onGiftMessage(MessageContent content) {

    }

    @Override
    public final void showHeadIcon(HeadIcon hi, boolean mine) {
    }

    @Override
    public int onReceive(GroupMsg gm) {
        return 2;
    }

    @Override
    public void onCoinsUpdated(KCoinInfo info) {

    }

    @Override
    public int onReceive(LetterMsg msg) {
        return 2;
    }

    @Override
    public void onActiveChanged(boolean isActive) {
    }

    @Override
    public int onReceive(BaseNotificationMsgContent msg) {
        return 2;
    }

    @Override
    public void onReceiveGreetResp(UserInfo info, SendLetterMessage message) {
    }

    @Override
    public void onLevelChanged(int level) {

    }

    private void initTrivia() {
        // Runs only for trivia videos with an existing root. The class-level lock ensures that
        // only one controller is ever created, even if onViewCreated and applyVideoInfo overlap.
        if (!isTriviaLive()) return;
        if (rootView == null) {
            return;
        }
        synchronized (TriviaLiveController.class) {
            if (triviaController != null) {
                return;
            }

            triviaController = new TriviaLiveController(baseActivity, (ViewGroup) rootView, getChildFragmentManager(), new LiveInfo());
        }

        if (null != baseActivity && baseActivity instanceof IPlayerFragment) {
            CMVideoPlayerFragment cmVideoPlayerFragment = ((IPlayerFragment) baseActivity).getPlayerFragment();
            // Play caching is enabled when the source is empty or has no parseable host. Example:
            // a source with a scheme java.net.URL does not know throws MalformedURLException, so
            // host stays empty and caching is enabled.
            if (!TextUtils.isEmpty(videoInfo.videosrc)) {
                String host = "";
                try {
                    URL url = new URL(videoInfo.videosrc);
                    host = url.getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(host)) {
                    cmVideoPlayerFragment.enablePlayCache();
                }
            } else {
                cmVideoPlayerFragment.enablePlayCache();
            }
        }

        triviaController.callback = new TriviaConfigureController.OnLiveTriviaCallback() {
            @Override
            public void onRoundChanged(int round) {
                // The round number is shown in the viewer count text.
                setWatchPerson(round);
            }

            @Override
            public void onCountChanged(final int state, final int count) {
                // Any nonzero state makes the background transparent at once. The chat updates
                // follow 1000 ms later through mainHandler, which onDestroy clears.
                if (null != baseActivity && state != 0 && baseActivity instanceof IPlayerFragment) {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A nonzero state marks trivia finished. State 0 clears the mark and shows
                        // the entries. State 2 picks the second share announcement, and every
                        // other state picks the first.
                        if (state != 0) {
                            triviaFinished = true;
                        } else {
                            triviaFinished = false;
                            if (entryManager != null) {
                                entryManager.showEntries();
                            }
                        }
                        if (null != baseActivity && state == 2) {
                            showMessage(new AnnounceMsgContent(BloodEyeApplication.getInstance().getString(R.string.trivia_live_share_2), "2"));
                        } else {
                            showMessage(new AnnounceMsgContent(BloodEyeApplication.getInstance().getString(R.string.trivia_live_share_1), "2"));
                        }

                        GuessShareMsgContent messageContent = new GuessShareMsgContent();
                        messageContent.shareTxt = BloodEyeApplication.getInstance().getString(R.string.trivia_live_share_4);
                        messageContent.tipTxt = BloodEyeApplication.getInstance().getString(R.string.trivia_mypage_invite);
                        messageContent.shareFrome = 1;
                        showMessage(messageContent);

                        if (shareCountText != null) {
                            // A negative count hides the share counter; otherwise it shows "+"
                            // with the formatted count.
                            if (count < 0) {
                                shareCountText.setVisibility(View.GONE);
                            } else {
                                shareCountText.setText("+" + ShareUVAnimation.formatCount(count));
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onAnswerResult(final int life, boolean isWin) {
                // Each answer result pushes the remaining lives into the controller config and
                // labels.
                updateTriviaLife(life);
            }

            @Override
            public void onTopWinners(TriviaTopWinnersBo topWinnersBo) {
                if (topWinnersBo == null)
                    return;
                HeadIcon headIcon = new HeadIcon(topWinnersBo.uid, topWinnersBo.nickname, topWinnersBo.face, null, 2, 0);
                // The winner's icon is shown as mine when the uid equals the logged-in user's uid.
                boolean isMe = TextUtils.equals(topWinnersBo.uid, AccountManager.getInstance().getUid());
                showHeadIcon(headIcon, isMe);
            }

            @Override
            public void onStateChanged(boolean show) {

            }

            @Override
            public void onClose() {
            }

            @Override
            public void onBegin() {
                // Start of the game: the background turns transparent for player hosts, trivia is
                // marked, and the entries are shown.
                if (null != baseActivity && baseActivity instanceof IPlayerFragment) {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
                triviaFinished = true;
                if (entryManager != null) {
                    entryManager.showEntries();
                }
            }

            @Override
            public void onEnd() {
                // End of the game destroys the controller through onPlayerStart.
                onPlayerStart();
            }

            @Override
            public void onFinalResult(boolean isSuccess) {
            }

            @Override
            public void onRetry() {
            }

            @Override
            public void onDismiss() {
            }
        };
    }

    /**
     * True only when video info exists and its trivia field is exactly 1.
     */
    private boolean isTriviaLive() {
        if (this.videoInfo != null) {
            if (this.videoInfo.trivia == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onPlayerStart() {
        // The field keeps its reference after destroy, so a later initTrivia returns early without
        // building a new controller.
        if (triviaController != null) {
            triviaController.destroy();
        }
    }

    @Override
    public void showUserInfo(Pair<String, String> pair, boolean b) {

    }

    @Override
    public final void setPlayerDelegate(ChatFraCM.CMVideoPlayerFraDelegate delegate) {

    }

    public interface ILevelGiftCallback {
        void onLevelGiftDone();
    }

    public interface BuyVIPInterface {
        String getVipDesc();

        String getVipTitle();
    }

    /**
     * Writes the life into the controller's configureBo. The game fragment's label then shows
     * gameController.config.currentlife prefixed with "+", not the argument directly.
     */
    public final void updateTriviaLife(int life) {
        // The share counter shows the argument directly, while the game fragment's heart label
        // reads the config value below.
        if (shareCountText != null) {
            shareCountText.setText("+" + ShareUVAnimation.formatCount(life));
        }
        if (this.triviaController != null) {
            TriviaLiveController controller = this.triviaController;
            // Each level of the controller chain is null-checked, so calls before the game or its
            // fragment exists only update what is present.
            if (controller.configureBo != null) {
                controller.configureBo.currentlife = life;
            }
            if (controller.game != null) {
                TriviaGameController gameController = controller.game;
                if (gameController.gameFragment != null) {
                    TriviaGameFragment gameFragment = gameController.gameFragment;
                    int currentLife = gameController.config.currentlife;
                    if (gameFragment.heartNum != null) {
                        gameFragment.heartNum.setText("+".concat(String.valueOf(currentLife)));
                    }
                }
            }
        }
    }

    public interface BuyGoldInterface {
    }

    public interface GuideGiftInterface {
    }

    public interface IAnimCallback {

    }

    public interface IHalloweenCallback {
        boolean isHalloweenActive();

        int getHalloweenStage();

        int getHalloweenCount();

        boolean isHalloweenEnded();

    }
}
