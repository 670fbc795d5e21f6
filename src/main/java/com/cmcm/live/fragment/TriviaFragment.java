/*
 * Hosts the watch screen of a live trivia game. It inflates the layout and registers a chat
 * presenter and itself as routes on an IMPresenter. It also creates a TriviaLiveController whose
 * callbacks drive the life counter, the player count, the backgrounds and the login prompt. The
 * caller must set liveInfo before the view is created; without it no IM presenter or controller is
 * made. On view creation the controller's configuration picks between a countdown view, a
 * late-join dialog or starting the game, and joinGame follows. Room messages that are not plain
 * text are re-posted on EventBus and return to the onEventMainThread handlers.
 */
package com.cmcm.live.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.game.trivia.controller.TriviaConfigureController;
import com.cmcm.game.trivia.controller.TriviaLiveController;
import com.cmcm.game.trivia.controller.TriviaLiveController$6;
import com.cmcm.game.trivia.controller.TriviaLiveController$7;
import com.cmcm.game.trivia.controller.TriviaLiveController$8;
import com.cmcm.game.trivia.controller.TriviaLiveController$9;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.trivia.data.UserGameInfo;
import com.cmcm.game.trivia.message.TriviaLiveEndContent;
import com.cmcm.game.trivia.message.TriviaPeopleCountContent;
import com.cmcm.game.trivia.message.TriviaUserInviteContent;
import com.cmcm.game.trivia.view.TriviaCountDownTimeLayout;
import com.cmcm.game.trivia.view.TriviaShareDialogFragment;
import com.cmcm.live.activity.CMWatchLiveActivity;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.live.callback.IChatDisplay;
import com.cmcm.live.dialog.TriviaInputDialog;
import com.cmcm.live.im.IMPresenter;
import com.cmcm.live.im.SendMessageCallback;
import com.cmcm.live.im.IMRoute;
import com.cmcm.live.presenter.TriviaChatPresenter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.ContentFilter;
import com.cmcm.util.UIUtil;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.IMManager;
import com.torrovex.cmvideo.chat.activity.CMRecyclerView;
import com.torrovex.cmvideo.chat.manager.dialog.MemoryDialog;
import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;
import com.torrovex.cmvideo.chat.wordcheck.WordChecker;

import de.greenrobot.event.EventBus;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

/**
 * Serves as the click listener for the life, share, chat and login views, as the input dialog's
 * listener, and as an IMRoute registered next to the chat presenter, so it receives each room
 * message.
 */
public class TriviaFragment extends BaseFra implements View.OnClickListener, IChatDisplay, TriviaInputDialog.OnInputListener, IMRoute {
    private TriviaChatPresenter chatPresenter;
    private CMRecyclerView chatList;
    TextView lifeText;
    private IMPresenter imPresenter;
    private TextView newMsgText;
    private ChatMsgFrameLayout chatFrame;
    private View shareButton;
    private TextView personCountText;
    private View chatLayout;
    private View fragmentView;
    private View divider;
    RelativeLayout loginLayout;
    private TextView loginText;
    TriviaInputDialog inputDialog;
    /**
     * Set to 2 when the configuration says the game has started and 1 otherwise; stays 0 when
     * liveInfo or its configuration is missing.
     */
    private int triviaState;
    private TriviaShareDialogFragment shareDialog;
    View triviaBg;
    View blueBg;
    MyAlertDialog exitDialog;
    /**
     * Must be assigned by the caller before onViewCreated; newInstance leaves it null, and several
     * methods, such as share, read it without a null check.
     */
    public LiveInfo liveInfo;
    private View lifeIcon;
    /**
     * Stays null when liveInfo is missing or isTrivia is false; once created, later view creations
     * reuse it.
     */
    protected TriviaLiveController liveController = null;
    /**
     * Its handleMessage does nothing; it is only used to post Runnables, so controller callbacks
     * update views on the main looper whatever thread calls them.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
        }
    };
    private View backButton;

    /**
     * The arguments bundle is empty; liveInfo reaches the fragment by assigning the field after
     * construction.
     */
    public static TriviaFragment newInstance() {
        TriviaFragment fragment = new TriviaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept in fragmentView because onViewCreated looks up every child through it
        // and hands it to the controller as its container.
        fragmentView = inflater.inflate(R.layout.fragment_watch, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This registration pairs with the unregister in onDestroy; EventBus finds the
        // onEventMainThread methods below as handlers on this object.
        EventBus.getDefault().register(this);
        if (liveInfo != null) {
            // The presenter is keyed by video id and chat system and is built only when liveInfo
            // is already set.
            imPresenter = new IMPresenter(liveInfo.vid, liveInfo.chatSystem);
        }
        triviaBg = fragmentView.findViewById(R.id.trivia_bg);
        blueBg = fragmentView.findViewById(R.id.trivia_blue_bg);
        backButton = fragmentView.findViewById(R.id.video_back_ico);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                confirmExit();
                // A back press reports a click with logs 2 and button 12 after confirmExit has
                // either shown the dialog or finished the activity.
                trackLifeClick(2, 12);
            }
        });
        lifeText = (TextView) fragmentView.findViewById(R.id.tv_life);
        lifeText.setOnClickListener(this);
        lifeIcon = fragmentView.findViewById(R.id.v_life_icon);
        lifeIcon.setOnClickListener(this);
        personCountText = (TextView) fragmentView.findViewById(R.id.tv_person);
        shareButton = fragmentView.findViewById(R.id.iv_share);
        shareButton.setOnClickListener(this);
        chatLayout = fragmentView.findViewById(R.id.layout_chat);
        chatLayout.setOnClickListener(this);
        divider = fragmentView.findViewById(R.id.div);
        chatList = (CMRecyclerView) fragmentView.findViewById(R.id.rlistview);
        newMsgText = (TextView) fragmentView.findViewById(R.id.tv_new_msg);
        loginLayout = (RelativeLayout) fragmentView.findViewById(R.id.trivia_login_layout);
        loginText = (TextView) fragmentView.findViewById(R.id.trivia_watch_login);
        loginText.setOnClickListener(this);
        // The chat presenter renders into the list and the new-message label and receives this
        // fragment as its IChatDisplay.
        chatPresenter = new TriviaChatPresenter(chatList, newMsgText, this);
        // Both routes are registered, so each room message reaches the chat presenter and this
        // fragment's onMessage.
        if (imPresenter != null) {
            imPresenter.addRoute(chatPresenter);
            imPresenter.addRoute(this);
        }
        chatFrame = (ChatMsgFrameLayout) fragmentView.findViewById(R.id.chat_fra_scroll);
        if (liveInfo != null && liveInfo.triviaConfigureBo != null) {
            // The icon shows as joined only when the game has not started and the user has a life
            // left. For example, hasStart false with currentlife 1 gives true, and currentlife 0
            // gives false.
            updateLife(liveInfo.triviaLife, liveInfo != null && liveInfo.triviaConfigureBo != null && !liveInfo.triviaConfigureBo.hasStart && liveInfo.triviaConfigureBo.currentlife > 0);
            setPersonCount(liveInfo.watchPeopleCount);
        }
        // A null liveInfo counts as no trivia, which skips the whole controller setup.
        boolean hasTrivia = liveInfo == null ? false : liveInfo.isTrivia();
        // The label lets an existing controller leave this block and go straight to joinGame,
        // skipping the callback wiring and the start logic.
        controllerSetup:
        if (hasTrivia && fragmentView != null) {
            synchronized (TriviaLiveController.class) {
                // An already created controller is reused without setting it up again.
                if (liveController != null) {
                    break controllerSetup;
                }
                VideoDataInfo info = new VideoDataInfo();
                info.triviaLife = liveInfo.triviaLife;
                info.trivia = liveInfo.trivia;
                info.jumpDownTime = liveInfo.jumpDownTime;
                info.watchLivePerson = liveInfo.watchPeopleCount;
                info.vid = liveInfo.vid;
                // The controller takes the activity, the fragment root as container and the child
                // fragment manager, so the host activity must be a BaseActivity.
                liveController = new TriviaLiveController((BaseActivity) getActivity(), (ViewGroup) fragmentView, getChildFragmentManager(), liveInfo);
            }
            // Callbacks that touch views post to mainHandler. onMessage, onRetry, onDismiss and
            // onClose run on whatever thread the controller calls them from.
            liveController.callback = new TriviaConfigureController.OnLiveTriviaCallback() {
                @Override
                public final void onBegin() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (getActivity() != null && getActivity() instanceof CMWatchLiveActivity) {
                                ((CMWatchLiveActivity) getActivity()).enableSound();
                            }
                        }
                    });
                }

                @Override
                public final void onAnswerResult(final int life, final boolean isJoin) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            updateLife(life, isJoin);
                        }
                    });
                }

                @Override
                public final void onMessage(String code) {
                    // Stores the invite code, which showShareDialog later passes to the dialog as
                    // inviteCode.
                    liveInfo.code = code;
                }

                @Override
                public final void onStateChanged(final boolean isBegin) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // When the game begins, the chat input closes and the login prompt is
                            // hidden so neither covers play. When it stops, only the trivia
                            // background is hidden.
                            if (isBegin) {
                                if (inputDialog != null) {
                                    inputDialog.dismiss();
                                }
                                if (triviaBg != null) {
                                    triviaBg.setVisibility(isBegin ? View.VISIBLE : View.GONE);
                                }
                                loginLayout.setVisibility(View.GONE);
                            } else if (triviaBg != null) {
                                triviaBg.setVisibility(isBegin ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
                }

                @Override
                public final void onRoundChanged(final int count) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            setPersonCount(count);
                        }
                    });
                }

                @Override
                public final void onEnd() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Ending the game destroys the controller but leaves the activity
                            // open.
                            closeLiveActivity();
                        }
                    });
                }

                @Override
                public final void onFinalResult(final boolean isReEnter) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (blueBg != null) {
                                blueBg.setVisibility(isReEnter ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
                }

                @Override
                public final void onRetry() {
                    // Only logged-out users see the login prompt; for logged-in users nothing
                    // changes.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        loginLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public final void onCountChanged(final int anInt, final int life) {
                    // Sound is enabled for state 1 (not started, no countdown shown) and state 2
                    // (joined late). It is not enabled for state 0, which the countdown path
                    // sends.
                    if (anInt != 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (getActivity() != null && getActivity() instanceof CMWatchLiveActivity) {
                                    ((CMWatchLiveActivity) getActivity()).enableSound();
                                }
                            }
                        });
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // The life label is refreshed for every state, using the trivia_life
                            // format with the life passed in.
                            lifeText.setText(getContext().getString(R.string.trivia_life, life));
                        }
                    });
                }

                @Override
                public final void onTopWinners(TriviaTopWinnersBo bo) {
                }

                @Override
                public final void onDismiss() {
                    // The controller's dismiss callback finishes the host activity when it is a
                    // CMWatchLiveActivity.
                    finishLiveActivity();
                }

                @Override
                public final void onClose() {
                    // A close from the controller starts the share flow, which may first query the
                    // share URL.
                    share();
                }
            };
            TriviaLiveController controller = liveController;
            // The start logic runs only while the activity is alive and the controller is not
            // destroyed; otherwise no countdown, dialog or gameBegin happens.
            if (controller.activity != null && !controller.activity.isFinish2() && !controller.activity.isDestroyed() && !controller.destroyed) {
                // countdown is the gap between the next start time and the server time. For
                // example, nexttime 1000 and server_time 940 give 60, so the countdown shows; 0 or
                // less means the start has passed.
                controller.countdown = controller.configureBo.nexttime - controller.configureBo.server_time;
                // jumpDownTime true skips the countdown even when time remains and takes the else
                // branch.
                if (controller.countdown > 0L && !controller.liveInfo.jumpDownTime) {
                    // The game has not started yet: show the countdown with the next reward.
                    controller.countDownView = new TriviaCountDownTimeLayout(controller.activity);
                    TriviaCountDownTimeLayout countDownView = controller.countDownView;
                    String nextMoney = controller.configureBo.nextmoney;
                    int moneyUnit = controller.configureBo.money_unit;
                    String moneyUnitText = controller.configureBo.money_unit_text;
                    countDownView.rewardAmount = nextMoney;
                    if (countDownView.describeText != null) {
                        TextView rewardText;
                        BloodEyeApplication application;
                        Object[] formatArgs;
                        // With money_unit 0, the unit text is joined directly to formatCompact's
                        // result. Any other unit puts a space before formatTrimmedDecimal's result.
                        if (moneyUnit == 0) {
                            rewardText = countDownView.describeText;
                            application = BloodEyeApplication.getInstance();
                            formatArgs = new Object[]{moneyUnitText + StringUtil.formatCompact(nextMoney, 0)};
                        } else {
                            rewardText = countDownView.describeText;
                            application = BloodEyeApplication.getInstance();
                            formatArgs = new Object[]{moneyUnitText + " " + StringUtil.formatTrimmedDecimal(nextMoney)};
                        }
                        rewardText.setText(application.getString(R.string.trivia_play_reward, formatArgs));
                    }
                    // Index 0 places the countdown beneath the container's existing children, so
                    // views already in the container are drawn above it.
                    controller.container.addView(controller.countDownView, 0);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    controller.countDownView.setLayoutParams(params);
                    controller.countDownView.setBackgroundColor(Color.parseColor("#491CEE"));
                    controller.countDownView.setTime(controller.configureBo.nexttime - controller.configureBo.server_time);
                    // The countdown ticking and sound setup start only after the view is attached
                    // and its time set.
                    controller.tickCountdown();
                    controller.initSoundPlay();
                    if (controller.callback != null) {
                        // State 0 makes the callback update the life label without enabling sound.
                        controller.callback.onCountChanged(0, controller.configureBo.currentlife);
                    }
                } else {
                    // A started game takes the late path. A game that has not started but has no
                    // countdown, or has jumpDownTime set, reports state 1.
                    if (controller.configureBo.hasStart) {
                        // Joined after the start: tell the user they are late.
                        if (controller.dialog == null && !controller.activity.isFinish2() && !controller.activity.isDestroyed() && !controller.activity.isFinishing() && !controller.destroyed) {
                            controller.dialog = new MemoryDialog(controller.activity);
                            controller.dialog.setCanceledOnTouchOutside(false);
                            // The platform requires window features to be
                            // requested before setContentView.
                            controller.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            controller.dialog.setContentView(R.layout.dialog_triviagame_late);
                            Window window = controller.dialog.getWindow();
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            // The width is fixed at 288dp and the height
                            // wraps its content.
                            window.setGravity(Gravity.CENTER);
                            attributes.width = DimenUtils.dp2px(288.0F);
                            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(attributes);
                            controller.dialog.setOnDismissListener(new TriviaLiveController$6(controller));
                            controller.dialog.setCanceledOnTouchOutside(true);
                            controller.dialog.show();
                            // reportLate(1) runs only when the dialog was actually built and shown
                            // in this call.
                            controller.reportLate(1);
                            // The close, share and cancel buttons come from
                            // dialog_triviagame_late, so these lookups depend on that layout
                            // holding their ids.
                            controller.dialog.findViewById(R.id.trivia_later_close)
                                    .setOnClickListener(new TriviaLiveController$7(controller));
                            controller.dialog.findViewById(R.id.later_dialog_bottom_share)
                                    .setOnClickListener(new TriviaLiveController$8(controller));
                            controller.dialog.findViewById(R.id.later_dialog_bottom_cancel)
                                    .setOnClickListener(new TriviaLiveController$9(controller));
                        }
                        if (controller.callback != null) {
                            controller.callback.onCountChanged(2, controller.configureBo.currentlife);
                        }
                    } else if (controller.callback != null) {
                        controller.callback.onCountChanged(1, controller.configureBo.currentlife);
                    }
                    // gameBegin gets true when the game has not started yet and false for a late
                    // join.
                    controller.gameBegin(!controller.configureBo.hasStart);
                }
                // Runs after either branch whenever the game has not started, which shows the
                // login prompt to logged-out users before play.
                if (controller.callback != null && !controller.configureBo.hasStart) {
                    controller.callback.onRetry();
                }
            }
        }
        // joinGame runs on every view creation that has a controller, including when an existing
        // controller is reused.
        if (liveController != null) {
            liveController.joinGame();
        }
        if (liveInfo != null && liveInfo.triviaConfigureBo != null) {
            triviaState = liveInfo.triviaConfigureBo.hasStart ? 2 : 1;
        }
        // View creation reports action 1, then one logs-1 record for each of share (8), life (9)
        // and chat (11), the same button codes that clicks use.
        trackAction(1);
        trackLifeClick(1, 8);
        trackLifeClick(1, 9);
        trackLifeClick(1, 11);
    }

    /**
     * Reports a play event with the given action code. types is 0 without a controller, 1 when
     * there is no game or it is joinable, and 2 otherwise. Actions used are 1 view, 2 life, 3
     * share, 4 clear chat, 5 chat, 6 send success and 8 login prompt. Unlike trackLifeClick, it
     * flushes right after reporting.
     */
    private void trackAction(int action) {
        if (liveInfo == null) {
            return;
        }

        int types = 0;
        if (liveController != null) {
            if (liveController.game == null || liveController.isJoinable()) {
                types = 1;
            } else {
                types = 2;
            }
        }
        new BaseTracerImpl("shorts_trivia_play")
                .set("vid", liveInfo.vid)
                .set("questionid", liveController == null ? "" : liveController.currentQuestionId())
                .set("action", action)
                .set("types", types)
                .set("logintype2", AccountManager.getInstance().isLoggedIn() ? 1 : 2)
                .report().flush();
    }

    /**
     * Reports nothing when the user id is empty or liveInfo is null. logcount 1 marks a view at
     * creation and 2 a click; button is 8 share, 9 life, 11 chat or 12 back.
     */
    public final void trackLifeClick(int logcount, int button) {
        if (!TextUtils.isEmpty(AccountManager.getInstance().getUid()) && liveInfo != null) {
            new BaseTracerImpl("shorts_trivia_hl")
                    .set("userid2", AccountManager.getInstance().getUid())
                    .set("source", "1")
                    .set("page", "2")
                    .set("logs", logcount)
                    .set("button", button)
                    .set("lifes", liveInfo.triviaLife)
                    .set("userid3", liveInfo.hostUid)
                    .set("liveid2", liveInfo.vid)
                    .report();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order: stop events, leave the game, destroy the controller, then
        // quit the chat room, drop all routes and cancel any pending join task so it cannot run
        // after the fragment is gone.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (liveController != null) {
            liveController.leaveGame();
        }
        closeLiveActivity();
        if (imPresenter != null) {
            final IMPresenter presenter = imPresenter;
            if (presenter.imManager != null) {
                // A null callback is passed, so the outcome of leaving the room is not observed
                // here.
                presenter.imManager.quitChatRoom2(presenter.roomId, null);
            }
            presenter.routes.clear();
            presenter.handler.removeCallbacks(presenter.joinRoomTask);
        }
    }

    /**
     * Both the life label and the icon must be bound, or nothing is updated; isJoin sets the
     * icon's selected state.
     */
    private void updateLife(int life, boolean isJoin) {
        if (lifeText != null) {
            if (lifeIcon == null) {
                return;
            }
            lifeIcon.setSelected(isJoin);
            lifeText.setText(getContext().getString(R.string.trivia_life, life));
        }
    }

    /**
     * Called from the controller's round callback and from people-count events; does nothing
     * before the label is bound.
     */
    final void setPersonCount(int count) {
        if (personCountText == null) {
            return;
        }
        personCountText.setText(UIUtil.formatCount(count));
    }

    /**
     * Only destroys the controller; finishLiveActivity finishes the activity. It runs from the end
     * callback and from onDestroy, so destroy can be reached twice for one controller.
     */
    public final void closeLiveActivity() {
        if (liveController != null) {
            liveController.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click from a logged-out user, including on the login link itself, is reported as
        // action 8 and opens the login screen instead of the clicked feature.
        if (!AccountManager.getInstance().isLoggedIn()) {
            trackAction(8);
            LoginMainActivity.startWithParam(getContext(), 0, 18);
            return;
        }
        switch (v.getId()) {
            case R.id.iv_share:
                share();
                trackLifeClick(2, 8);
                trackAction(3);
                return;
            case R.id.layout_chat:
                trackAction(5);
                trackLifeClick(2, 11);
                // The input dialog is created once and reused, with this fragment as listener, so
                // submitted text comes back through onSubmit.
                if (inputDialog == null) {
                    inputDialog = new TriviaInputDialog(getContext());
                    inputDialog.listener = this;
                }
                inputDialog.show();
                return;
            case R.id.tv_life:
            case R.id.v_life_icon:
                trackAction(2);
                share();
                trackLifeClick(2, 9);
                return;
            default:
                return;
        }
    }

    /**
     * With a share URL already known the dialog opens at once. Otherwise the user game info is
     * queried with the configured money unit, and queryCallback opens the dialog when the URL
     * arrives.
     */
    public final void share() {
        if (!TextUtils.isEmpty(liveInfo.share_url)) {
            showShareDialog();
        } else {
            TriviaConfigureController.queryUserGameInfo(liveInfo.triviaConfigureBo.money_unit, queryCallback);
        }
    }

    public final void showShareDialog() {
        if (!(liveInfo == null || TextUtils.isEmpty(liveInfo.share_url))) {
            VideoDataInfo videoDataInfo = new VideoDataInfo();
            videoDataInfo.shareUrl = liveInfo.share_url;
            videoDataInfo.hasTwoText = true;
            // The title and preview image come from the share URL's title and pic query
            // parameters; a missing parameter gives null.
            Uri uri = Uri.parse(videoDataInfo.shareUrl);
            videoDataInfo.title = uri.getQueryParameter("title");
            videoDataInfo.captureUrl = uri.getQueryParameter("pic");
            // A dialog that is still attached is left as it is, so repeated taps do not stack
            // dialogs.
            if (shareDialog != null && shareDialog.isAdded()) {
                return;
            }
            if (shareDialog == null) {
                shareDialog = TriviaShareDialogFragment.newInstance(537);
            } else {
                // A detached leftover instance is removed from the child manager before it is
                // shown again under the same tag.
                getChildFragmentManager().beginTransaction().remove(shareDialog).commitAllowingStateLoss();
            }
            shareDialog.shareType = 537;
            shareDialog.shareSource = 0;
            shareDialog.videoInfo = videoDataInfo;
            shareDialog.show(getChildFragmentManager(), "ShareDialog");
            shareDialog.inviteCode = liveInfo.code;
            shareDialog.gameRound = liveInfo.triviaConfigureBo.money_unit;
            shareDialog.shareMode = 2;
        }
    }

    /**
     * Passes the message to every route's onContent first. It is then sent only if the IM link is
     * up and the text passes the interval, repeat and sensitive-word checks; a rejected message is
     * only logged.
     */
    @Override
    public final void onSubmit(String msg) {
        if (imPresenter != null) {
            IMPresenter presenter = imPresenter;
            String uid = AccountManager.getInstance().getUid();
            String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
            // Nothing happens when the room id, nickname or text is empty, or when the user id is
            // empty.
            if (!TextUtils.isEmpty(presenter.roomId) && !TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(msg)) {
                if (TextUtils.isEmpty(uid)) {
                    return;
                }
                TextMessage message = TextMessage.obtain(msg);
                message.setUserInfo(new UserInfo(uid, nickName, null));
                if (presenter.routes != null) {
                    for (IMRoute route : presenter.routes) {
                        // Routes see the message before the connection and filter checks run.
                        route.onContent(message);
                    }
                }
                if (presenter.imManager != null) {
                    // When disconnected, a reconnect is started and this message is not sent.
                    if (!presenter.imManager.isConnected()) {
                        IMManager.connect(presenter.imManager);
                        return;
                    }
                    String log;
                    // The checks run in order: send interval, then repeated content, then
                    // sensitive words. The first failure chooses the log text.
                    if (!ContentFilter.getInstance().isIntervalElapsed()) {
                        log = "filter fail \u6d88\u606f\u95f4\u9694\u5c0f\u4e8e3s";
                    } else if (!ContentFilter.getInstance().checkRepeat(msg)) {
                        log = "filter fail 10s\u5185\u6761\u8fde\u7eed\u76f8\u540c\u7684\u5185\u5bb9";
                    } else {
                        // isMatch true means a sensitive word was found, so only a non-matching
                        // message is sent, with a SendMessageCallback built on the presenter.
                        if (!WordChecker.getInstance().isMatch(msg, "", true)) {
                            presenter.imManager.sendMessage2(Conversation.ConversationType.CHATROOM, presenter.roomId, message, null, null,
                                    new SendMessageCallback(presenter));
                            return;
                        }
                        log = "filter fail SensitiveWord ";
                    }
                    LogHelper.d("devtest_im", log);
                }
            }
        }
    }

    @Override
    public final void onShow() {
        if (chatLayout != null) {
            chatLayout.setVisibility(View.GONE);
        }
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDismiss() {
        if (chatLayout != null) {
            chatLayout.setVisibility(View.VISIBLE);
        }
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(TriviaLiveEndContent content) {
        // The event arrives through onMessage's EventBus post; only an end message for this video
        // finishes the activity.
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && liveInfo != null && liveInfo.vid != null && liveInfo.vid.equals(content.getVid())) {
            ((BaseActivity) getActivity()).finishActWithAnim();
            LogHelper.d("devtest_rongyun", "triviaLiveEndContent");
        }
    }

    public void onEventMainThread(TriviaUserInviteContent content) {
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // An invite makes the controller query the configuration again; the current life
            // carried in the content is only logged.
            liveController.queryConfigure();
            LogHelper.d("devtest_rongyun", "triviaUserInviteContent life " + content.getCurrent_life());
        }
    }

    public void onEventMainThread(TriviaPeopleCountContent content) {
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // The count arrives as a string; a non-numeric value is caught and the label keeps its
            // old text.
            try {
                int num = Integer.parseInt(content.getPeopleCount());
                setPersonCount(num);
                LogHelper.d("devtest_rongyun", "triviaPeopleCountContent num " + num);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventMainThread(ILoginRunner.LogoutMsg msg) {
        // Logging out finishes the watch activity.
        finishLiveActivity();
    }

    public void onEventMainThread(LoginTransferPresenter.LoginSuccess success) {
        // After login the prompt is hidden and the configuration is queried again for the
        // logged-in user.
        loginLayout.setVisibility(View.INVISIBLE);
        liveController.queryConfigure();
    }

    @Override
    public final void onMessage(io.rong.imlib.model.Message message) {
        String name = "";
        if (message != null && message.getContent() != null) {
            name = message.getContent().getClass().getSimpleName();
        }
        LogHelper.d("devtest_rongyun", "triviaPeopleCountContent message " + name);
        if (!(message.getContent() instanceof TextMessage)) {
            EventBus.getDefault().post(message.getContent());
        }
    }

    @Override
    public final void onContent(MessageContent content) {
    }

    @Override
    public final void onSendSuccess() {
        trackAction(6);
    }


    final void finishLiveActivity() {
        // Does nothing unless the host is a CMWatchLiveActivity.
        if (getActivity() != null && getActivity() instanceof CMWatchLiveActivity) {
            ((CMWatchLiveActivity) getActivity()).finishActWithAnim();
        }
    }

    @Override
    public final void clearChat() {
        // Clearing the chat only reports action 4.
        trackAction(4);
    }

    public final boolean confirmExit() {
        // While the game is joinable the user must confirm leaving; otherwise the activity
        // finishes at once. Returns true either way.
        if (liveController.isJoinable()) {
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
            builder.setMessage(R.string.trivia_exit_dialog_title);
            builder.setPositiveButton(R.string.trivia_exit_dialog_quit, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    exitDialog.dismiss();
                    exitDialog = null;
                    finishLiveActivity();
                }
            });
            builder.setNegativeButton(R.string.trivia_exit_dialog_stay, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    exitDialog.dismiss();
                    exitDialog = null;
                }
            });
            // Both buttons dismiss the dialog and clear the field, so after a choice the next call
            // builds a new dialog; a dialog closed by an outside touch is kept and shown again.
            if (exitDialog == null) {
                exitDialog = builder.create();
                exitDialog.setCanceledOnTouchOutside(true);
            }
            exitDialog.show();
            return true;
        }
        finishLiveActivity();
        return true;
    }

    private TriviaConfigureController.OnQueryDataCallBack queryCallback = new TriviaConfigureController.OnQueryDataCallBack() {
        @Override
        public final void onUserInfo(final UserGameInfo info) {
            // Posts to MainThreadHandler so the dialog is shown on the main thread; a null info
            // leaves share_url unset and no dialog appears.
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (info != null) {
                        TriviaFragment.this.liveInfo.share_url = info.shareUrl;
                        showShareDialog();
                    }
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareDialog != null) {
            // Keeps only the low 16 bits of the request code before forwarding, for example 65541
            // (0x10005) becomes 5.
            shareDialog.onActivityResult(65535 & requestCode, resultCode, data);
        }
    }
}
