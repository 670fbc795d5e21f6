/*
 * Runs the trivia game home screen: the player's prize tip, rank, invite code, lives and balance,
 * up to three upcoming screenings, and an entry into the live game stream. onResume asks
 * TriviaConfigureController for the configuration and the screenings. The shared queryCallback
 * wraps each result in a Message for the handler, which updates the views and re-sends delayed
 * retry messages every 10 seconds, so the page keeps polling until onPause clears the queue. When
 * the configuration carries a vid, scheduleRefresh requests video info; a stream url then opens
 * the live page, and liveStarted stops a second launch. Sharing, buying lives and the balance,
 * rank and help web pages open from onClick as dialogs or fragments.
 */
package com.cmcm.game.trivia.view;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.event.FinishActivityEvent;
import com.cmcm.game.trivia.controller.TriviaConfigureController;
import com.cmcm.game.trivia.data.BuyListBean;
import com.cmcm.game.trivia.data.TriviaConfigureBo;
import com.cmcm.game.trivia.data.TriviaScreenBean;
import com.cmcm.game.trivia.data.UserGameInfo;
import com.cmcm.game.trivia.data.VideoInfoBean;
import com.cmcm.game.trivia.message.BaseTriviaMessage;
import com.cmcm.game.trivia.message.BuyConfirmMessage;
import com.cmcm.game.trivia.message.BuyLivesListMessage;
import com.cmcm.game.trivia.message.TriviaUserInviteContent;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.live.activity.CMWatchLiveActivity;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.NetworkUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Besides the lifecycle callbacks, onClick handles every tappable row and button that onCreate
 * wires to this activity.
 */
public class PersonlTriviaActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout extraLivesLayout;
    private RelativeLayout enterCodeLayout;
    private TextView tipMoneyText;
    private TextView currentMoneyText;
    private TextView currentRankText;
    private TextView inviteCodeText;
    private TextView currentLifeText;
    private ImageView backButton;
    private TextView inviteButton;
    private ImageView questionButton;
    private LinearLayout rankLayout;
    private RoundImageView coverImage;
    private LinearLayout balanceLayout;
    private FrameLayout h5Layout;
    LinearLayout liveEnterLayout;
    RelativeLayout comeSoonLayout;
    LinearLayout screenList;
    private TextView week1Text;
    private TextView time1Text;
    LinearLayout firstScreenLayout;
    private TextView money1Text;
    TextView comeSoonText;
    private TextView week2Text;
    private TextView time2Text;
    LinearLayout time2Layout;
    private TextView money2Text;
    private TextView week3Text;
    private TextView time3Text;
    LinearLayout time3Layout;
    private TextView money3Text;
    private LinearLayout loginLayout;
    private LinearLayout codeLayout;
    private TextView loginButton;
    private View topLine;
    private ImageView moneyIconImage;
    private TextView cocTitle;
    TextView nextTimeText;

    private TriviaShareDialogFragment shareDialog;
    private TriviaWebViewFragment webViewFragment = null;

    BuyLivesDialog buyLivesDialog;

    private String vid = null;// current vid
    TriviaConfigureBo configureBo = null;
    VideoInfoBean videoInfo;// info of current vid

    /**
     * While true, scheduleRefresh keeps polling the configuration through msgRetryVideo instead of
     * requesting video info right away.
     */
    private boolean refreshPending = false;// set on return from the live page, cleared when the vid changes
    private boolean paused = false;// page is paused
    private boolean sharePending = false;// share is pending
    boolean liveStarted = false;// live page is started
    private boolean stopped = false;// page is stopped
    /**
     * Reset to true by onResume and cleared when a non-null user info result arrives; while it
     * stays true for a logged-in user, each configuration result requests user info again.
     */
    private boolean needsUserInfo = true;
    /**
     * onClick passes 2 for the invite button and 1 for the extra-lives row; the value is handed to
     * showShareDialog as the share mode.
     */
    private int pendingShareType = 1;// share type of pending share

    /**
     * The one delay used for every retry message below, so each polling loop repeats every 10
     * seconds.
     */
    private final int queryDelayMillis = 10 * 1000;
    /**
     * Message codes for the handler. msgConfig, msgVideo, msgUserInfo and msgScreens carry
     * controller results; the rest are delayed retry triggers.
     */
    private final int msgConfig = 1;
    private final int msgVideo = 2;
    private final int msgRetryVideo = 3;
    private final int msgRetryNoVid = 4;
    private final int msgUserInfo = 6;
    private final int msgRetryConfig = 7;
    private final int msgScreens = 8;
    private final int msgRetryScreens = 9;

    /**
     * Stream url copied from videoInfo.liveUrl; startLive refuses to run while it is empty.
     */
    String videoPath = null;
    UserGameInfo userGameInfo = null;

    /**
     * onBackPressed checks this flag to decide whether back goes to the web fragment or to the
     * activity.
     */
    private boolean h5Showing = false;
    /**
     * Latest screenings list from msgScreens; it stays null until the first result, and
     * refreshScreenList returns early while it is null.
     */
    private List<TriviaScreenBean> screenList1 = null;
    /**
     * Shared by the invite and extra-lives taps, so a tap on either within 500 ms of the last
     * accepted one is dropped.
     */
    private long lastClickTime = 0;

    /**
     * Starts the activity, then reports a show event with the caller's source and logintype2 set
     * to 1 for a logged-in user or 2 for a guest.
     */
    public static void launch(Context context, int source) {
        Intent intent = new Intent(context, PersonlTriviaActivity.class);
        context.startActivity(intent);
        int id = AccountManager.getInstance().isLoggedIn() ? 1 : 2;
        new BaseTracerImpl("shorts_trivia_show").put("source", source).put("logintype2", id).addCommonInfo().report();
    }

    /**
     * Only builds the intent through the BaseActivity helper; the caller decides when to start it.
     */
    public static Intent getLaunchIntent(Context c) {
        Intent intent = getBaseIntent(c, PersonlTriviaActivity.class, (byte) 7);
        return intent;
    }

    /**
     * Created as a field while the activity is constructed, so it uses that thread's looper. Every
     * controller result passes through here before any view is touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case msgConfig:
                    // The configuration is stored before the null check, so a failed query also
                    // clears the previous configuration.
                    configureBo = (TriviaConfigureBo) msg.obj;
                    PersonlTriviaActivity actividad = PersonlTriviaActivity.this;
                    if (actividad.configureBo != null) {
                        // When the live vid changes, refreshPending is dropped so that
                        // scheduleRefresh queries the new vid's video info at once instead of
                        // polling.
                        if (actividad.vid != null && !actividad.vid.equals(actividad.configureBo.vid)) {
                            actividad.refreshPending = false;
                        }

                        actividad.vid = actividad.configureBo.vid;

                        // Runs before the views are filled, so the next poll or the video-info
                        // request is in flight whatever happens below.
                        actividad.scheduleRefresh();

                        // money tip, rank, invite code and lives
                        if (actividad.configureBo.money_unit == 0) {
                            actividad.tipMoneyText.setText(actividad.configureBo.money_unit_text
                                    + StringUtil.formatTwoDecimals(actividad.configureBo.nextmoney));
                        } else {
                            actividad.tipMoneyText.setText(actividad.configureBo.money_unit_text + " "
                                    + StringUtil.formatInteger(actividad.configureBo.nextmoney));
                        }
                        // A negative rank is treated as having no rank and shows "-".
                        if (actividad.configureBo.currentrank >= 0) {
                            actividad.currentRankText.setText("" + actividad.configureBo.currentrank);
                        } else {
                            actividad.currentRankText.setText("-");
                        }
                        if (!TextUtils.isEmpty(actividad.configureBo.invitecode)) {
                            actividad.inviteCodeText.setText(actividad.configureBo.invitecode);
                        } else {
                            actividad.inviteCodeText.setText("-");
                        }
                        actividad.currentLifeText.setText("" + actividad.configureBo.currentlife);
                        // is_input 0 shows the enter-code row and hides the invite button; any
                        // other value does the opposite.
                        if (actividad.configureBo.is_input == 0) {
                            actividad.enterCodeLayout.setVisibility(View.VISIBLE);
                            actividad.inviteButton.setVisibility(View.GONE);
                        } else {
                            actividad.enterCodeLayout.setVisibility(View.GONE);
                            actividad.inviteButton.setVisibility(View.VISIBLE);
                        }

                        // Chooses among three layouts: a known list goes to refreshScreenList; no
                        // list but a live vid shows only the "now" entry in one centered column;
                        // otherwise the list is hidden and the no-vid text shows.
                        if (actividad.hasScreenings()) {
                            actividad.refreshScreenList();
                        } else if (actividad.configureBo != null
                                && !TextUtils.isEmpty(actividad.configureBo.vid)) {
                            actividad.nextTimeText.setVisibility(View.GONE);
                            actividad.screenList.setVisibility(View.VISIBLE);
                            actividad.firstScreenLayout.setVisibility(View.GONE);
                            actividad.liveEnterLayout.setVisibility(View.VISIBLE);
                            actividad.comeSoonLayout.setVisibility(View.VISIBLE);
                            actividad.time2Layout.setVisibility(View.GONE);
                            actividad.time3Layout.setVisibility(View.GONE);
                            actividad.comeSoonText.setText(getResources().getString(com.cmcm.shorts.R.string.trivia_now));
                            actividad.layoutScreenColumns(1);
                        } else {
                            actividad.nextTimeText.setVisibility(View.VISIBLE);
                            actividad.nextTimeText.setText(getResources().getString(com.cmcm.shorts.R.string.trivia_start_no_vid));
                            actividad.screenList.setVisibility(View.GONE);
                            actividad.comeSoonLayout.setVisibility(View.GONE);
                        }

                        // User info is requested only while it is still needed and the user is
                        // logged in; the returns skip the retry below, which applies only to a
                        // null configuration.
                        if (!needsUserInfo || !AccountManager.getInstance().isLoggedIn()) {
                            return;
                        }
                        actividad.queryConfigByMoneyUnit();
                        return;
                    }
                    // A null configuration is retried after 10 seconds, unless the page is paused;
                    // the existing retry message is removed first so only one stays queued.
                    if (!actividad.paused) {
                        actividad.handler.removeMessages(msgRetryConfig);
                        actividad.handler.sendEmptyMessageDelayed(msgRetryConfig, queryDelayMillis);
                    }
                    break;
                case msgVideo:
                    // Re-enables the buttons that scheduleRefresh disables for guests while video
                    // info is being fetched.
                    setButtonsClickable(true);
                    actividad = PersonlTriviaActivity.this;
                    actividad.videoInfo = (VideoInfoBean) msg.obj;
                    // Without a non-empty liveUrl nothing starts, and the case returns without
                    // tracking.
                    if (actividad.videoInfo != null && !TextUtils.isEmpty(actividad.videoInfo.liveUrl)) {
                        actividad.videoPath = actividad.videoInfo.liveUrl;// get stream url
                        actividad.startLive();// start live now
                        actividad.trackAction("3");
                        break;
                    }
                    return;
                // This case and msgRetryNoVid both re-query the configuration. Its result comes
                // back to msgConfig and scheduleRefresh, which queues the next retry, so the loop
                // runs until the page pauses.
                case msgRetryVideo:
                    actividad = PersonlTriviaActivity.this;
                    if (actividad.paused) {
                        return;
                    }
                    TriviaConfigureController.queryInitCheck(queryCallback);
                    break;
                case msgRetryNoVid:
                    actividad = PersonlTriviaActivity.this;
                    if (actividad.paused) {
                        return;
                    }
                    TriviaConfigureController.queryInitCheck(queryCallback);
                    break;
                    // refresh balance and show a pending share
                case msgUserInfo:
                    actividad = PersonlTriviaActivity.this;
                    // The balance is shown only once both user info and configuration exist,
                    // because the format depends on configureBo.money_unit.
                    actividad.userGameInfo = (UserGameInfo) msg.obj;
                    if (actividad.userGameInfo != null) {
                        actividad.needsUserInfo = false;
                        if (actividad.userGameInfo != null && actividad.configureBo != null) {
                            // Unit 0 hides the icon and title and shows the unit text glued to the
                            // balance with trailing zeros trimmed. Other units show the icon and
                            // unit title, with the balance as an integer.
                            if (actividad.configureBo.money_unit == 0) {
                                actividad.moneyIconImage.setVisibility(View.GONE);
                                actividad.cocTitle.setVisibility(View.GONE);
                                if (TextUtils.isEmpty(actividad.userGameInfo.currentBalance)) {
                                    actividad.currentMoneyText.setText("-");
                                } else {
                                    String textStr = StringUtil.formatLongPart(actividad.userGameInfo.currentBalance);
                                    textStr = StringUtil.trimTrailingZeros(textStr);
                                    actividad.currentMoneyText.setText(actividad.configureBo.money_unit_text + textStr);
                                }
                            } else {
                                actividad.moneyIconImage.setVisibility(View.VISIBLE);
                                actividad.cocTitle.setVisibility(View.VISIBLE);
                                actividad.cocTitle.setText(actividad.configureBo.money_unit_text + " ");
                                if (TextUtils.isEmpty(actividad.userGameInfo.currentBalance)) {
                                    actividad.currentMoneyText.setText("-");
                                } else {
                                    // The unit icon is loaded only when a balance string exists;
                                    // an empty balance leaves the icon visible but not loaded.
                                    ImageLoader loader = ImageLoader.getInstance();
                                    loader.displayImage(actividad.configureBo.money_unit_icon, actividad.moneyIconImage);
                                    String moneyStr = StringUtil.formatInteger(actividad.userGameInfo.currentBalance);

                                    actividad.currentMoneyText.setText(moneyStr);
                                }
                            }
                        }
                        // Completes a share that requestShare deferred: once a share url has
                        // arrived, the dialog opens with the remembered type and the pending flag
                        // clears, so it opens once.
                        if (actividad.sharePending && actividad.userGameInfo.shareUrl != null) {
                            actividad.showShareDialog(actividad.pendingShareType);
                            actividad.sharePending = false;
                            break;
                        }
                    }
                    return;
                case msgRetryConfig:
                    // Unlike the other retry cases, this one does not check paused; onPause
                    // removes queued messages instead.
                    actividad = PersonlTriviaActivity.this;
                    TriviaConfigureController.queryInitCheck(queryCallback);
                    break;
                case msgScreens:
                    // refresh screenings list
                    actividad = PersonlTriviaActivity.this;
                    // Stores the list before choosing the layout, because refreshScreenList reads
                    // screenList1 rather than the message.
                    actividad.screenList1 = (List) msg.obj;
                    if (actividad.screenList1 != null && actividad.screenList1.size() > 0) {
                        actividad.refreshScreenList();
                    } else if (actividad.configureBo != null && !TextUtils.isEmpty(actividad.configureBo.vid)) {
                        actividad.nextTimeText.setVisibility(View.GONE);
                        actividad.screenList.setVisibility(View.VISIBLE);
                        actividad.liveEnterLayout.setVisibility(View.VISIBLE);
                        actividad.firstScreenLayout.setVisibility(View.GONE);
                        actividad.comeSoonLayout.setVisibility(View.VISIBLE);
                        actividad.time2Layout.setVisibility(View.GONE);
                        actividad.time3Layout.setVisibility(View.GONE);
                        actividad.comeSoonText.setText(getResources().getString(com.cmcm.shorts.R.string.trivia_now));
                        actividad.layoutScreenColumns(1);
                    } else {
                        actividad.nextTimeText.setVisibility(View.VISIBLE);
                        actividad.nextTimeText.setText(getResources().getString(com.cmcm.shorts.R.string.trivia_start_no_vid));
                        actividad.screenList.setVisibility(View.GONE);
                        actividad.comeSoonLayout.setVisibility(View.GONE);
                    }
                    // Each screenings result, empty or not, queues the next screenings query 10
                    // seconds later, which keeps the list polling.
                    actividad.handler.removeMessages(msgRetryScreens);
                    actividad.handler.sendEmptyMessageDelayed(msgRetryScreens, queryDelayMillis);
                    break;
                case msgRetryScreens:
                    actividad = PersonlTriviaActivity.this;
                    // Checks stopped, which onPause sets, so a result that lands after pausing
                    // ends the screenings loop here.
                    if (actividad.stopped) {
                        return;
                    }
                    TriviaConfigureController.queryScreenings(queryCallback);
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Every callback only forwards its result to the handler, so the order of view updates follows
     * the order in which the messages are handled.
     */
    private TriviaConfigureController.OnQueryDataCallBack queryCallback = new TriviaConfigureController.OnQueryDataCallBack() {
        @Override
        public final void onConfigure(TriviaConfigureBo configureBo) {
            Message msg = handler.obtainMessage(msgConfig);
            msg.obj = configureBo;
            handler.sendMessage(msg);
        }

        @Override
        public final void onVideoInfo(VideoInfoBean videoInfoBean) {
            // Re-enables the live entry, which onClick disables on tap, before the video result is
            // handled.
            liveEnterLayout.setClickable(true);

            Message msg = handler.obtainMessage(msgVideo);
            msg.obj = videoInfoBean;
            handler.sendMessage(msg);
        }

        @Override
        public final void onUserInfo(UserGameInfo userGameInfo) {
            Message msg = handler.obtainMessage(msgUserInfo);
            msg.obj = userGameInfo;
            handler.sendMessage(msg);
        }

        @Override
        public final void onScreenings(List<TriviaScreenBean> screeningBeanList) {
            Message msg = handler.obtainMessage(msgScreens);
            msg.obj = screeningBeanList;
            handler.sendMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // EventBus registration here is matched by unregister in onDestroy; it delivers the
        // invite, purchase and logout events handled below.
        super.onCreate(savedInstanceState);
        setContentView(com.cmcm.shorts.R.layout.activity_personl_trivia);
        ConfigManager.getInstance().saveBoolean("setting_check_is_show_trivia_guid", false);
        EventBus.getDefault().register(PersonlTriviaActivity.this);
        // Only warns about a missing network; the queries in onResume are still sent.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            String text = getResources().getString(com.cmcm.shorts.R.string.operate_failed);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }

        AccountManager.getInstance().getUid();

        enterCodeLayout = (RelativeLayout) findViewById(com.cmcm.shorts.R.id.rl_enter_code);
        enterCodeLayout.setOnClickListener(this);
        extraLivesLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_extra_lives);
        extraLivesLayout.setOnClickListener(this);

        tipMoneyText = (TextView) findViewById(com.cmcm.shorts.R.id.tip_get_money);
        nextTimeText = (TextView) findViewById(com.cmcm.shorts.R.id.nexttime_tv);
        // Text shadows are added only on screens up to 720 pixels wide.
        if (BloodEyeApplication.screenWidth <= 720L) {
            tipMoneyText.setShadowLayer(5f, 3f, 3f, Color.parseColor("#FFE217"));
            nextTimeText.setShadowLayer(5f, 3f, 3f, Color.parseColor("#FF5201"));
        }
        coverImage = (RoundImageView) findViewById(com.cmcm.shorts.R.id.personal_cover_img);
        currentMoneyText = (TextView) findViewById(com.cmcm.shorts.R.id.current_money);
        currentRankText = (TextView) findViewById(com.cmcm.shorts.R.id.current_rank);
        inviteCodeText = (TextView) findViewById(com.cmcm.shorts.R.id.invite_code);
        inviteCodeText.setOnClickListener(this);
        currentLifeText = (TextView) findViewById(com.cmcm.shorts.R.id.current_life);
        inviteButton = (TextView) findViewById(com.cmcm.shorts.R.id.trival_invate);
        inviteButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(com.cmcm.shorts.R.id.back_btn);
        backButton.setOnClickListener(this);
        balanceLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_balance);
        balanceLayout.setOnClickListener(this);

        questionButton = (ImageView) findViewById(com.cmcm.shorts.R.id.question_btn);
        questionButton.setOnClickListener(this);

        rankLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_rank);
        rankLayout.setOnClickListener(this);
        topLine = findViewById(com.cmcm.shorts.R.id.line_top1);
        h5Layout = (FrameLayout) findViewById(com.cmcm.shorts.R.id.layout_show_h5);
        screenList = (LinearLayout) findViewById(com.cmcm.shorts.R.id.screen_list);
        comeSoonLayout = (RelativeLayout) findViewById(com.cmcm.shorts.R.id.rl_come_soon);
        liveEnterLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.live_enter);
        liveEnterLayout.setOnClickListener(this);
        firstScreenLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.trivai_first);
        comeSoonText = (TextView) findViewById(com.cmcm.shorts.R.id.come_soon_now);
        time2Layout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_time2);
        time3Layout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_time3);

        week1Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_week1);
        time1Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_time1);
        money1Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_money1);

        week2Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_week2);
        time2Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_time2);
        money2Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_money2);

        week3Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_week3);
        time3Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_time3);
        money3Text = (TextView) findViewById(com.cmcm.shorts.R.id.trivia_money3);

        codeLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_code);
        loginLayout = (LinearLayout) findViewById(com.cmcm.shorts.R.id.ll_login);
        loginButton = (TextView) findViewById(com.cmcm.shorts.R.id.login_btn);
        moneyIconImage = (ImageView) findViewById(com.cmcm.shorts.R.id.money_icon);
        cocTitle = (TextView) findViewById(com.cmcm.shorts.R.id.coc_title);

        loginButton.setOnClickListener(this);

        // The balance row and its divider line follow the cloud switch together.
        if (CloudConfigDefine.isBalanceShow()) {
            balanceLayout.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
        }
        // Guests get one of three default avatars; nextInt(3) returns 0, 1 or 2 as the array
        // index. Logged-in avatars load in onResume.
        if (!AccountManager.getInstance().isLoggedIn()) {
            Random random = new Random();
            coverImage.setImageDrawable(getResources().getDrawable(new int[]{com.cmcm.shorts.R.drawable.default_avatar_1,
                    com.cmcm.shorts.R.drawable.default_avatar_2,
                    com.cmcm.shorts.R.drawable.default_avatar_3
            }[random.nextInt(3)])); // init avatar for guest
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing paused and stopped re-enables the retry loops that onPause ended; needsUserInfo
        // forces a fresh user-info request after the next configuration.
        needsUserInfo = true;
        paused = false;
        stopped = false;

        // refresh avatar of the logged-in user
        if (AccountManager.getInstance().isLoggedIn() && !TextUtils.isEmpty(AccountManager.getInstance().getCurrentAccount().headImgUrl)) {
            coverImage.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, com.cmcm.shorts.R.drawable.default_icon);
        }
        // The two queries run in parallel; their results may reach the handler in either order,
        // which is why both msgConfig and msgScreens can lay out the screenings area.
        TriviaConfigureController.queryInitCheck(queryCallback);
        TriviaConfigureController.queryScreenings(queryCallback);

        // Guests see the login row in place of the code row, and their balance shows "-".
        if (!AccountManager.getInstance().isLoggedIn()) {
            currentMoneyText.setText("-");
            loginLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.GONE);

        } else {
            loginLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Both flags are set and every queued message is removed. Results from queries already
        // sent still reach the handler, where the retry cases check these flags.
        stopped = true;
        paused = true;
        cancelMessages();
    }

    @Override
    public void onClick(View v) {
        // Cases that break report their action code through trackAction at the end; cases that
        // return are not reported.
        String action = "";
        switch (v.getId()) {
            case com.cmcm.shorts.R.id.back_btn:
                finish();
                action = "1";
                break;
            // login or no
            case com.cmcm.shorts.R.id.trival_invate:

                // Guests are sent to login and reported as "9". For logged-in users a tap within
                // 500 ms of the last accepted one is ignored. For example, taps at 1000 ms and
                // 1300 ms differ by 300, so the second is dropped.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    trackAction("9");
                    LoginMainActivity.startWithParam(this, 0, 18);
                } else {
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    requestShare(2);
                }
                action = "8";
                break;
            // login or no
            case com.cmcm.shorts.R.id.ll_extra_lives:
                // No configuration returns at once. Units other than 0 fetch the list of lives to
                // buy. Unit 0 sends guests to login and asks logged-in users to share with type 1.
                if (configureBo == null || configureBo.money_unit != 0) {
                    if (configureBo == null) {
                        return;
                    }
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    BuyLivesListMessage buyLivesListMessage = new BuyLivesListMessage(new AsyncActionCallback() {
                        @Override
                        public void onResult(int result, Object object) {
                            final int result1 = result;
                            final Object object1 = object;
                            // The request callback is posted to the main thread before it touches
                            // the loading view or shows a dialog.
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    // Any result other than 1 with a BuyListBean shows the
                                    // no-network toast.
                                    if (result1 != 1 || object1 == null || !(object1 instanceof BuyListBean)) {
                                        Toast.makeText(PersonlTriviaActivity.this, getResources().getString(com.cmcm.shorts.R.string.chat_send_no_network), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The dialog receives the current life count from the
                                        // configuration together with the raw result and payload.
                                        buyLivesDialog = new BuyLivesDialog(PersonlTriviaActivity.this, configureBo.currentlife, result1, object1);
                                        if (!buyLivesDialog.isShowing()) {
                                            buyLivesDialog.show();
                                        }
                                    }
                                }
                            });
                        }
                    });
                    showLoading();
                    HttpManager.getInstance().add(buyLivesListMessage);
                    // The purchase path returns, so this tap is not reported as "6".
                    return;
                } else if (!AccountManager.getInstance().isLoggedIn()) {
                    trackAction("9");
                    LoginMainActivity.startWithParam(this, 0, 18);
                } else {
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    requestShare(1);
                }
                action = "6";
                break;
            case com.cmcm.shorts.R.id.invite_code:
                // Nothing is copied without a configuration or an invite code; the copy toast is
                // not followed by tracking.
                if (configureBo == null || TextUtils.isEmpty(this.configureBo.invitecode)) {
                    return;
                }
                ClipboardManager manager = (ClipboardManager) getSystemService("clipboard");
                manager.setText(this.configureBo.invitecode);
                Toast.makeText(this, getResources().getString(com.cmcm.shorts.R.string.trivia_copy_success), Toast.LENGTH_LONG).show();
                return;
            case com.cmcm.shorts.R.id.ll_balance:
                if (!AccountManager.getInstance().isLoggedIn()) {
                    trackAction("9");
                    LoginMainActivity.startWithParam(this, 0, 18);
                } else if (configureBo != null && configureBo.money_unit == 0) {
                    String query = null;
                    StringBuilder builder = new StringBuilder();
                    builder.append(ServerAddressUtils.TRIVIA_BALANCE_URL);
                    try {
                        query = String.format(
                                "?uid=%s&tuid=%s&token=%s&deviceid=%s&pro_id=2&autograph=%s",
                                AccountManager.getInstance().getUid(),
                                AccountManager.getInstance().getUid(),//UID
                                SessionManager.getInstance().getToken(),//TOKEN
                                Commons.getAndroidIdMd5(BloodEyeApplication.getContext()),
                                BaseTriviaMessage.EncryptBean.buildEncryptedAutograph());//AUTOGRAPH
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    builder.append(query);
                    builder.append("&");
                    builder.append(Commons.getAreaLanguageParams());
                    showWebPage(builder.toString(), "");
                } else {
                    String info = getResources().getString(com.cmcm.shorts.R.string.trivia_balance_no_enable);
                    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                }
                action = "5";
                break;
            case com.cmcm.shorts.R.id.live_enter:
                // The entry disables itself at once to block repeated taps; onVideoInfo re-enables
                // it when the video result arrives.
                liveEnterLayout.setClickable(false);
                if (configureBo == null || TextUtils.isEmpty(configureBo.vid)) {
                    return;
                }
                queryVideoInfo();
                return;
            case com.cmcm.shorts.R.id.question_btn:
                showWebPage(ServerAddressUtils.TRIVIA_HELP_URL, "");
                action = "2";
                break;
            case com.cmcm.shorts.R.id.rl_enter_code:
                if (!AccountManager.getInstance().isLoggedIn()) {
                    trackAction("9");
                    LoginMainActivity.startWithParam(this, 0, 18);
                } else {
                    // Focus is requested 200 ms after show(), guarded by a null check on the
                    // input, and then the soft keyboard is asked to open for it.
                    final TriviaEnterCodeDialog enterCodeDialog = new TriviaEnterCodeDialog(this);
                    enterCodeDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // focus the code input and open the keyboard
                            if (enterCodeDialog.codeEdit != null) {
                                enterCodeDialog.codeEdit.setFocusable(true);
                                enterCodeDialog.codeEdit.setFocusableInTouchMode(true);
                                enterCodeDialog.codeEdit.requestFocus();
                                ((InputMethodManager) enterCodeDialog.codeEdit.getContext().getSystemService("input_method"))
                                        .showSoftInput(enterCodeDialog.codeEdit, 0);
                            }
                        }
                    }, 200L);
                }
                action = "7";
                break;
            case com.cmcm.shorts.R.id.ll_rank:
                if (configureBo == null) {
                    return;
                }
                String query = null;
                StringBuilder builder = new StringBuilder();
                builder.append(ServerAddressUtils.TRIVIA_RANK_URL);
                try {
                    // Guests' rank urls also carry the area config; both forms carry the language
                    // and the configuration's money unit.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        query = String.format(
                                "?uid=%s&token=%s&deviceid=%s&pro_id=2&autograph=%s&area=%s&lan=%s&moneyUnit=%s",
                                AccountManager.getInstance().getUid(),
                                SessionManager.getInstance().getToken(),
                                Commons.getAndroidIdMd5(BloodEyeApplication.getContext()),
                                BaseTriviaMessage.EncryptBean.buildEncryptedAutograph(),
                                ConfigManager.getInstance().getAreaConfig(),
                                Locale.getDefault().getLanguage(),
                                configureBo.money_unit);
                    } else {
                        query = String.format(
                                "?uid=%s&token=%s&deviceid=%s&pro_id=2&autograph=%s&lan=%s&moneyUnit=%s",
                                AccountManager.getInstance().getUid(),
                                SessionManager.getInstance().getToken(),
                                Commons.getAndroidIdMd5(BloodEyeApplication.getContext()),
                                BaseTriviaMessage.EncryptBean.buildEncryptedAutograph(),
                                Locale.getDefault().getLanguage(),
                                configureBo.money_unit);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                builder.append(query);
                showWebPage(builder.toString(), "");
                action = "4";
                break;
            case com.cmcm.shorts.R.id.login_btn:
                // The login button only opens login for guests and is never tracked.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    trackAction("9");
                    LoginMainActivity.startWithParam(this, 0, 18);
                }
                return;
            default:
                return;
        }
        trackAction(action);
    }

    /**
     * Shows the share dialog at once if a share url is known. Otherwise it remembers the type,
     * marks the share pending and requests user info; msgUserInfo opens the dialog when the url
     * arrives.
     */
    private void requestShare(int type) {
        if (userGameInfo != null && userGameInfo.shareUrl != null) {
            showShareDialog(type);
        } else {
            this.pendingShareType = type;
            this.sharePending = true;
            queryConfigByMoneyUnit();
        }
    }

    /**
     * Only called once userGameInfo and its shareUrl are known. The title comes from the "title"
     * query parameter of the share url. The dialog fragment is created once and reused: if it is
     * still added, the call does nothing; if it exists but is not added, it is removed from the
     * manager before being shown again. The invite code, money unit and share mode are set after
     * show().
     */
    public final void showShareDialog(int shareType) {
        if (this.configureBo != null) {
            VideoDataInfo videoDataInfo = new VideoDataInfo();
            videoDataInfo.shareUrl = this.userGameInfo.shareUrl;
            videoDataInfo.hasTwoText = true;
            videoDataInfo.title = Uri.parse(videoDataInfo.shareUrl).getQueryParameter("title");
            videoDataInfo.captureUrl = userGameInfo.imgGen;
            if (this.shareDialog == null || !this.shareDialog.isAdded()) {
                if (this.shareDialog == null) {
                    this.shareDialog = TriviaShareDialogFragment.newInstance(537);
                } else {
                    getSupportFragmentManager().beginTransaction().remove(this.shareDialog).commitAllowingStateLoss();
                }
                this.shareDialog.shareType = 537;
                this.shareDialog.shareSource = 0;
                this.shareDialog.videoInfo = videoDataInfo;
                this.shareDialog.show(getSupportFragmentManager(), "ShareDialog");
                TriviaShareDialogFragment dialog = this.shareDialog;
                dialog.inviteCode = this.configureBo.invitecode;
                dialog.gameRound = this.configureBo.money_unit;
                dialog.shareMode = shareType;
            }
        }
    }

    /**
     * The answer returns through onVideoInfo and msgVideo, which may start the live page.
     */
    private void queryVideoInfo() {
        if (configureBo == null) {
            return;
        }
        String videoId = configureBo.vid;
        TriviaConfigureController.queryVideoInfo(videoId, queryCallback);
    }

    /**
     * Requests the user's game info for the current money unit; the result reaches msgUserInfo.
     */
    private void queryConfigByMoneyUnit() {
        if (configureBo == null) {
            return;
        }
        TriviaConfigureController.queryUserGameInfo(configureBo.money_unit, queryCallback);
    }

    /**
     * layoutCount is how many screening slots get filled; columnLayoutCount is how many column
     * widths the list takes. When a vid is live, the "now" entry takes one column. One screening
     * then gives 1 slot over 2 columns, two give 2 over 3, and three or more give 2 over 3.
     * Without a vid, three or more fill all 3 columns; fewer use one column each.
     */
    public final void refreshScreenList() {
        nextTimeText.setVisibility(View.GONE);
        screenList.setVisibility(View.VISIBLE);
        firstScreenLayout.setVisibility(View.VISIBLE);
        comeSoonLayout.setVisibility(View.VISIBLE);
        // The visibility changes above still apply when the list is null; only the filling is
        // skipped.
        if (screenList1 == null) {
            return;
        }

        int layoutCount = screenList1.size();
        int columnLayoutCount = screenList1.size();
        if (configureBo != null && !TextUtils.isEmpty(configureBo.vid)) {
            firstScreenLayout.setBackgroundColor(getResources().getColor(com.cmcm.shorts.R.color.trivia_transparent_color));
            week1Text.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) time1Text.getLayoutParams();
            layoutParams.topMargin = DimenUtils.dp2px(7f);
            time1Text.setLayoutParams(layoutParams);
            liveEnterLayout.setVisibility(View.VISIBLE);
            comeSoonText.setText(getResources().getString(com.cmcm.shorts.R.string.trivia_now));
            if (screenList1.size() >= 3) {
                layoutCount = 2;
                columnLayoutCount = 3;
            } else {
                columnLayoutCount++;
            }
        } else {
            firstScreenLayout.setBackground(getResources().getDrawable(com.cmcm.shorts.R.drawable.trivia_screenings_list_first_bg));
            week1Text.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) time1Text.getLayoutParams();
            layoutParams.topMargin = DimenUtils.dp2px(29f);
            time1Text.setLayoutParams(layoutParams);
            liveEnterLayout.setVisibility(View.GONE);
            comeSoonText.setText(getResources().getString(com.cmcm.shorts.R.string.trivia_come_soon));
            if (screenList1.size() >= 3) {
                layoutCount = 3;
                columnLayoutCount = 3;
            }
        }
        if (layoutCount == 3) {
            time2Layout.setVisibility(View.VISIBLE);
            time3Layout.setVisibility(View.VISIBLE);
            // startAt is parsed as seconds; formatDayLabel gets the raw value, while formatTime
            // gets it multiplied by 1000 for milliseconds. A non-numeric startAt makes parseLong
            // throw.
            week1Text.setText(DateUtil.formatDayLabel(Long.parseLong(screenList1.get(0).startAt)));
            week2Text.setText(DateUtil.formatDayLabel(Long.parseLong(screenList1.get(1).startAt)));
            week3Text.setText(DateUtil.formatDayLabel(Long.parseLong(screenList1.get(2).startAt)));

            time1Text.setText(DateUtil.formatTime(new Date(Long.parseLong(screenList1.get(0).startAt) * 1000)));
            time2Text.setText(DateUtil.formatTime(new Date(Long.parseLong(screenList1.get(1).startAt) * 1000)));
            time3Text.setText(DateUtil.formatTime(new Date(Long.parseLong(screenList1.get(2).startAt) * 1000)));

            money1Text.setText(formatScreenMoney(0));
            money2Text.setText(formatScreenMoney(1));
            money3Text.setText(formatScreenMoney(2));
        } else if (layoutCount == 2) {
            time2Layout.setVisibility(View.VISIBLE);
            time3Layout.setVisibility(View.GONE);
            week1Text.setText(DateUtil.formatDayLabel(Long.parseLong(screenList1.get(0).startAt)));
            week2Text.setText(DateUtil.formatDayLabel(Long.parseLong(screenList1.get(1).startAt)));
            time1Text.setText(DateUtil.formatTime(new Date(Long.parseLong(screenList1.get(0).startAt) * 1000)));
            time2Text.setText(DateUtil.formatTime(new Date(Long.parseLong(screenList1.get(1).startAt) * 1000)));

            money1Text.setText(formatScreenMoney(0));
            money2Text.setText(formatScreenMoney(1));
        } else if (layoutCount == 1) {
            time2Layout.setVisibility(View.GONE);
            time3Layout.setVisibility(View.GONE);
            week1Text.setText(DateUtil.formatDayLabel(Long.parseLong(screenList1.get(0).startAt)));
            time1Text.setText(DateUtil.formatTime(new Date(Long.parseLong(screenList1.get(0).startAt) * 1000)));

            money1Text.setText(formatScreenMoney(0));
        } else if (layoutCount == 0) {
            firstScreenLayout.setVisibility(View.GONE);
            time2Layout.setVisibility(View.GONE);
            time3Layout.setVisibility(View.GONE);
        }
        layoutScreenColumns(columnLayoutCount);
    }

    /**
     * Builds a screening's prize text with the same unit rule as the tip: unit 0 puts the text
     * directly before two decimals, any other unit adds a space before an integer.
     */
    private String formatScreenMoney(int i) {
        return (screenList1.get(i).moneyUnit == 0 ? screenList1.get(i).moneyUnitText : screenList1.get(i).moneyUnitText + " ") + (
                screenList1.get(i).moneyUnit == 0 ? StringUtil.formatTwoDecimals(screenList1
                        .get(i).money) : StringUtil.formatInteger(screenList1
                        .get(i).money)
        );
    }

    // centers the list and puts the highlight under its first column
    public final void layoutScreenColumns(int columnsLayoutCount) {
        // Three columns share the screen width minus 10 dp on each side. On a 1080-pixel screen
        // where 10 dp is 30 pixels, a column is 340 pixels. With two columns the list is 680 wide
        // with a left margin of 200. The highlight is 272 wide and starts at 200 + 170 - 136 =
        // 234.
        int columnWidth = (DimenUtils.getScreenWidth() - DimenUtils.dp2px(10f) * 2) / 3;
        int currentComeSoonWidth = (int) (columnWidth * 0.8);
        RelativeLayout.LayoutParams screenListLayoutParams = (RelativeLayout.LayoutParams) screenList.getLayoutParams();
        screenListLayoutParams.width = columnsLayoutCount * columnWidth;
        screenListLayoutParams.leftMargin = (DimenUtils.getScreenWidth() - screenListLayoutParams.width) / 2;
        screenList.setLayoutParams(screenListLayoutParams);
        int currentComeSoonLeft = screenListLayoutParams.leftMargin + columnWidth / 2 - currentComeSoonWidth / 2;
        RelativeLayout.LayoutParams comeSoonLayoutParams = (RelativeLayout.LayoutParams) comeSoonLayout.getLayoutParams();
        comeSoonLayoutParams.leftMargin = currentComeSoonLeft;
        comeSoonLayoutParams.width = currentComeSoonWidth;
        comeSoonLayout.setLayoutParams(comeSoonLayoutParams);
    }

    /**
     * Three cases. Without a vid, the configuration is polled through msgRetryNoVid. With a vid
     * and no pending refresh, video info is requested now, and guests' buttons are disabled until
     * msgVideo. With a pending refresh, the configuration is polled through msgRetryVideo.
     */
    private void scheduleRefresh() {
        Handler handler = null;
        if (configureBo == null || TextUtils.isEmpty(configureBo.vid)) {
            this.handler.removeMessages(msgRetryNoVid);
            handler = this.handler;
            handler.sendEmptyMessageDelayed(msgRetryNoVid, queryDelayMillis);
        } else {
            if (!refreshPending) {
                if (!AccountManager.getInstance().isLoggedIn()) {
                    setButtonsClickable(false);
                }
                queryVideoInfo();
                return;
            }
            this.handler.removeMessages(msgRetryVideo);
            handler = this.handler;
            handler.sendEmptyMessageDelayed(msgRetryVideo, queryDelayMillis);
        }
    }

    // stream url is ready, open the live page
    private void startLive() {
        // Requires the configuration, the stream path and a video result with a watch count and
        // vid; watchNum must parse as an int or parseInt throws.
        if (configureBo == null || TextUtils.isEmpty(videoPath)
                || videoInfo == null || TextUtils.isEmpty(videoInfo.watchNum)
                || TextUtils.isEmpty(videoInfo.vid))
            return;
        // A FinishActivityEvent is posted on the bus before the live page is built.
        EventBus.getDefault().post(new FinishActivityEvent());
        LiveInfo liveInfo = new LiveInfo();
        liveInfo.videoPath = videoPath;
        // is_obs 0 clears jumpDownTime; any other value sets it.
        if (configureBo.is_obs == 0) {
            liveInfo.jumpDownTime = false;
        } else {
            liveInfo.jumpDownTime = true;
        }
        liveInfo.trivia = 1;
        liveInfo.chatSystem = videoInfo.chatSystem;
        liveInfo.triviaLife = configureBo.currentlife;
        liveInfo.watchPeopleCount = Integer.parseInt(videoInfo.watchNum);
        if (userGameInfo != null) {
            liveInfo.share_url = userGameInfo.shareUrl;
        }
        liveInfo.code = configureBo.invitecode;
        liveInfo.vid = configureBo.vid;
        liveInfo.hostUid = configureBo.uid;
        liveInfo.triviaConfigureBo = configureBo;
        StringBuilder builder = new StringBuilder();
        builder.append(videoPath);
        builder.append("+++++");
        builder.append(configureBo.invitecode);
        builder.append("######");
        // liveStarted makes sure only one live page opens; onActivityResult with request code 5
        // clears it again.
        if (!liveStarted) {
            liveStarted = true;
            CMWatchLiveActivity.launch(this, liveInfo);
        }
    }

    /**
     * The fragment is added to the h5 container and the back stack under "showh5". If the
     * transaction throws, the exception is dropped and the container stays hidden.
     */
    private void showWebPage(String url, String title) {
        h5Showing = true;
        TriviaWebViewFragment.WebViewFragmentEventCallback fragEventCallback = new TriviaWebViewFragment.WebViewFragmentEventCallback() {
            @Override
            public final void onFragmentClosed() {
                hideWebPage();
            }
        };
        webViewFragment = TriviaWebViewFragment.newInstance(url, title, fragEventCallback);
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack("showh5");
            fragmentTransaction.add(com.cmcm.shorts.R.id.layout_show_h5, webViewFragment);
            fragmentTransaction.commit();
            h5Layout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Clearing the flag first returns back presses to the activity even when no fragment is held.
     */
    public final void hideWebPage() {
        h5Showing = false;
        if (webViewFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(webViewFragment);
            transaction.commit();
            webViewFragment = null;
            h5Layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        if (shareDialog != null) {
            // Only the low 16 bits of the request code are passed on, which is the part a
            // fragment's own request code occupies in FragmentActivity results.
            shareDialog.onActivityResult(requestCode & 0xFFFF, resultCode, i);
        }
        // Request code 5 allows the live page to open again and sets refreshPending, so
        // scheduleRefresh polls the configuration instead of fetching video info at once.
        if (requestCode == 5) {
            liveStarted = false;
            refreshPending = true;
            scheduleRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // While the web page is showing, back never reaches the activity. The page closes only
        // when the fragment's handleBackPressed returns true; otherwise the press does nothing.
        if (h5Showing) {
            if (webViewFragment == null || !webViewFragment.handleBackPressed()) {
            } else {
                hideWebPage();
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Posted through EventBus; only the lives text is updated, and configureBo.currentlife keeps
     * its old value until the next configuration result.
     */
    public void onEventMainThread(TriviaUserInviteContent event) {
        if (event != null) {
            currentLifeText.setText("" + event.getCurrent_life());
        }
    }

    /**
     * Shows the balance string from a purchase response as is, without the unit formatting that
     * msgUserInfo applies.
     */
    public void onEventMainThread(BuyConfirmMessage.Response response) {
        if (response != null && !TextUtils.isEmpty(response.getBalance())) {
            currentMoneyText.setText(response.getBalance());
        }
    }

    private boolean hasScreenings() {
        if (screenList1 != null && screenList1.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A null token removes every pending message and callback from the handler, which ends all
     * polling loops.
     */
    private void cancelMessages() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The buy dialog is dismissed here as well as in onStop, so no dialog outlives the window.
        if (buyLivesDialog != null) {
            buyLivesDialog.dismiss();
            buyLivesDialog = null;
        }
        cancelMessages();
        // Matches the registration in onCreate so bus events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (buyLivesDialog != null) {
            buyLivesDialog.dismiss();
            buyLivesDialog = null;
        }
    }

    /**
     * Covers balance, login, extra lives, enter code and invite; the live entry and rank rows are
     * not affected.
     */
    public final void setButtonsClickable(boolean clickable) {
        balanceLayout.setClickable(clickable);
        loginButton.setClickable(clickable);
        extraLivesLayout.setClickable(clickable);
        enterCodeLayout.setClickable(clickable);
        inviteButton.setClickable(clickable);
    }

    /**
     * Nothing is reported until a configuration exists, because every event carries
     * configureBo.currentlife; logintype2 is 1 for a logged-in user and 2 for a guest.
     */
    public final void trackAction(String action) {
        if (configureBo != null) {
            int loginType = AccountManager.getInstance().isLoggedIn() ? 1 : 2;
            new BaseTracerImpl("shorts_trivia_action").put("action", action).put("life", configureBo.currentlife).put("logintype2", loginType).addCommonInfo().report();
        }
    }

    /**
     * A logout event from EventBus closes the page at once.
     */
    public void onEventMainThread(ILoginRunner.LogoutMsg msg) {
        finish();
    }
}
