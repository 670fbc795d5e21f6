/*
 * Shows a modal profile card for one user over an activity and routes every action taken on it:
 * opening the profile page, chatting, following, reporting, blocking and admin management. A
 * constructor builds the Dialog and wires its views once. Each show call first takes the shared
 * exclusive lock and stores the target, host and live ids, then runs bindUser. bindUser picks a
 * provisional card type, starts the asynchronous loads, and fills the views through
 * bindAccountInfo when the user data arrives. Clicks go through onClick. A follow is applied to
 * the UI at once and rolled back if the request fails. EventBus registration lasts from show to
 * dismiss, and dismiss nulls the popup, so the same instance can never be shown again.
 */
package com.cmcm.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.contribution.TopFansUtils;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.dialog.ConfirmDialog;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.gift.ShortGiftReport;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.FavorActivity;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.admin.dialog.AdminManageDialog;
import com.cmcm.user.hostTag.HostTagControl;
import com.cmcm.user.hostTag.HostTagListActivity;
import com.cmcm.user.hostTag.HostTagView;
import com.cmcm.user.hostTag.model.TagModel;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.FollowButton;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.user.vip.VipActivity;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.CMSVideoShotUploader;
import com.cmcm.util.ClassLevelUtil;
import com.cmcm.util.CloudConfigDefine;
import com.ixvatra.security.util.MyAlertDialog;
import com.torrovex.cmvideo.chat.activity.IMStateMachine;
import com.torrovex.cmvideo.chat.msgcontent.AdminForbidMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ForbidSpeakMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.ManagerMsgContent;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.torrovex.cmvideo.chat.view.PraiseView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns one Dialog and serves as the click listener for its own views and the listener
 * for its follow button. Public fields such as the listeners, callbacks and isShortCard are set by
 * callers before or between show calls.
 */
public class AnchorDialog implements View.OnClickListener, FollowButton.OnFollowButtonListener {
    public String liveId;
    public Dialog popup;
    public AnchorDialogCacheManager cacheManager;
    /**
     * Uid of the live host. Comparing it with targetUid chooses between host and ordinary-user
     * behaviour in reporting, tracing, tag loading and follow notifications.
     */
    public String hostUid;
    /**
     * Uid of the user the card describes. It is also the key for the friend request, short-video
     * query, top fans and every action the card sends.
     */
    public String targetUid;
    /**
     * chatTag1 and chatTag2 are passed unchanged into ForbidSpeakMsgContent and
     * FollowBoZhuNotication. Only showFull assigns them.
     */
    public String chatTag1;
    public String chatTag2;
    Callback callback;
    public boolean isAnchorPage;
    public boolean isLiveRoom;
    public boolean isAdminView;
    public OnReportListener reportListener;
    public DismissListener dismissListener;
    public Dialog levelWarningDialog;
    /**
     * Told about a follow change immediately, before the request completes, and told again with
     * the restored value if the request fails.
     */
    public FollowStatusCallback followChangedCallback = null;
    /**
     * When non-null, the card runs in list mode: manage button, top fans and class level stay
     * hidden. This callback is only told about a follow change after the request succeeds.
     */
    public FollowStatusCallback listFollowCallback = null;
    /**
     * When true, taps on the header, type icon, message icon and follow button are also reported
     * through ShortGiftReport, and the short-video query in bindUser is skipped. It is reset to
     * false on every dismiss.
     */
    public boolean isShortCard = false;
    public int role;
    Activity activity;
    /**
     * Exclusive lock shared with other dialogs. It is taken in show and showFull and released in
     * the dismiss listener, so at most one holder shows at a time.
     */
    ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock;
    /**
     * Created with no Looper argument, so it runs messages on the looper of the thread that built
     * the card. It is passed to the short-video query and also receives message 201 from
     * onEventMainThread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 1 and 2 take the same path. They set cardShown, which lets a header tap
                // open the short-video player, then reveal headBgView and spin it one full turn in
                // 1200 ms around its centre.
                case 1:
                case 2:
                    cardShown = true;
                    headBgView.setVisibility(View.VISIBLE);
                    RotateAnimation animation = new RotateAnimation(0f, 360f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(1200);
                    headBgView.setAnimation(animation);
                    animation.startNow();
                    break;
                // Sent by onEventMainThread after the profile has been fetched again. A null
                // accountInfo at this point closes the card instead of rebinding it.
                case 201:
                    if (accountInfo != null) {
                        bindAccountInfo(accountInfo);
                        if (AccountManager.getInstance().isLoggedIn()) {
                            // The follow button stays unclickable until the follow list comes back
                            // with errCode 1 and non-null content. Only that success branch makes
                            // it clickable again.
                            followButton.setClickable(false);
                            AccountActionUtil.getFollowList(new AsyncActionCallback() {
                                @Override
                                public void onResult(final int errCode, final Object content) {
                                    if (errCode == 1 && content != null) {
                                        // The list callback's thread is not fixed, so the view
                                        // updates hop to the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @SuppressWarnings("unchecked")
                                            @Override
                                            public void run() {
                                                // A later bindUser may have cleared accountInfo
                                                // while the list request was running. In that case
                                                // nothing is applied.
                                                if (accountInfo == null) {
                                                    return;
                                                }
                                                followButton.setClickable(true);
                                                // The follow state is rebuilt from scratch: false
                                                // first, then true if any listed uid equals
                                                // targetUid exactly. For example, list uids [a, b]
                                                // with targetUid b give FOLLOWING, and an empty list
                                                // gives NOT_FOLLOW.
                                                isFollowing = false;
                                                accountInfo.isFollow = isFollowing;
                                                List<AccountInfo> ainfos = (List<AccountInfo>) content;
                                                if (ainfos != null && ainfos.size() > 0) {
                                                    for (AccountInfo ainfo : ainfos) {
                                                        if (ainfo.uid.equals(targetUid)) {
                                                            isFollowing = true;
                                                        }
                                                    }
                                                }
                                                if (isFollowing) {
                                                    followButton.setFollowStatus(FollowButton.FollowStatus.FOLLOWING);
                                                } else {
                                                    followButton.setFollowStatus(FollowButton.FollowStatus.NOT_FOLLOW);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        dismiss();
                    }

                    break;
            }
        }
    };
    /**
     * Null from the start of bindUser until the friend result arrives. Most click paths that need
     * the profile check it and do nothing while it is null.
     */
    AccountInfo accountInfo;
    /**
     * Volatile because it is read and written from posted runnables and request callbacks as well
     * as click handlers.
     */
    volatile boolean isFollowing = false;
    /**
     * Chat eligibility codes. bindAccountInfo stores one of them in chatType, and the message-icon
     * click branches on it.
     */
    private static int CHAT_TYPE_NORMAL = 301;
    private static int CHAT_TYPE_LEVEL_LOW = 302;
    private static int CHAT_TYPE_LEVEL_LOCKED = 303;
    /**
     * Compared with 28 and 22 to choose the download-backed profile launch. The value 28 also
     * makes bindUser load videoInfo from the home-page cache.
     */
    private int sourceType;
    private VideoDataInfo videoInfo;
    private View headBgView;
    /**
     * Set by handler messages 1 and 2. The header click only opens the short-video player once it
     * is true.
     */
    private boolean cardShown;
    private boolean isSelf;
    private RoundImageView headImage;
    private TextView nameText;
    private TextView signatureText;
    private TextView followingText;
    private LinearLayout followingLayout;
    private TextView followersText;
    private LinearLayout followersLayout;
    private TextView playCountText;
    private TextView likeText;
    private ImageView genderIcon;
    private ImageView vipIcon;
    private ImageView messageIcon;
    private TextView shortIdText;
    private ImageView typeIcon;
    private ImageView closeIcon;
    FollowButton followButton;
    private View topFansLayout;
    private RoundImageView topFan1;
    private RoundImageView topFan2;
    private RoundImageView topFan3;
    private TextView reportText;
    private TextView verifiedText;
    private TextView levelNumberText;
    private ImageView levelBgImage;
    private View levelLayout;
    /**
     * Set only by the three-argument constructor. initDialog reads it to hide the type and message
     * icons.
     */
    private boolean hideActions = false;
    private View classLevelLayout;
    private ImageView classLevelIcon;
    private TextView classLevelName;
    private TextView manageButton;
    /**
     * isBlocked, isForbidden and isAdminUser are decoded from the AnchorFriend result in bindUser.
     * They drive the admin dialog and the block icon.
     */
    boolean isBlocked = false;
    boolean isForbidden;
    boolean isAdminUser;

    /**
     * Filled by the short-video query in bindUser. The same wrapper is handed to the video player
     * and AnchorAct so they reuse the loaded list.
     */
    private VideoListDownloadWrapper videoListWrapper = new VideoListDownloadWrapper();

    private LinearLayout tagListLayout;
    private LinearLayout tagList;
    private TextView tagTitleText;
    private TextView noTagText;
    private ProgressBar progressBar;

    public MyAlertDialog reportDialog;
    /**
     * nameClickCount and firstClickTime hold the tap-counting state for the hidden five-tap
     * gesture on the name.
     */
    private int nameClickCount = 0;
    private long firstClickTime = 0;

    /**
     * Minimum user level needed for normal chat. The 3 here is only the starting value;
     * bindAccountInfo replaces it from cloud config on every bind.
     */
    private int chatLevelThreshold = 3;

    /**
     * Builds a yes/no report confirmation that the caller must show through the public
     * reportDialog field. The confirm button files a comment-type report and ignores its result.
     */
    private void createReportDialog(Context context) {
        reportDialog = new MyAlertDialog.Builder(context).setMessage(R.string.report_title)
                .setNegativeButton(R.string.report_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).setPositiveButton(R.string.report_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty targetUid, or one different from the host, is reported as a
                        // user with code 1. Only a non-empty target equal to the host gets code 2.
                        if (TextUtils.isEmpty(targetUid) || !TextUtils.equals(targetUid, hostUid)) {
                            //举报用户
                            NetVideoStatUtils.postVideoComment(liveId, AccountManager.getInstance().getUid(), targetUid, 1, "", emptyCallback);
                        } else {
                            //举报主播
                            NetVideoStatUtils.postVideoComment(liveId, AccountManager.getInstance().getUid(), targetUid, 2, "", emptyCallback);
                        }
                        // The toast appears as soon as the button is pressed and does not wait for
                        // the request. emptyCallback discards the outcome.
                        Toast.makeText(activity, R.string.reported, Toast.LENGTH_SHORT).show();
                    }
                }).create();
        reportDialog.setCanceledOnTouchOutside(true);
    }

    private AccountActionUtil.AnchorFriend anchorFriend;
    /**
     * Callback that ignores both the error code and the content of a request.
     */
    private AsyncActionCallback emptyCallback = new AsyncActionCallback() {
        @Override
        public void onResult(int errCode, Object content) {

        }
    };

    /**
     * Builds the dialog and all its views at once, so every view field is non-null before any show
     * call.
     */
    public AnchorDialog(Activity activity, ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock) {
        this.activity = activity;
        this.dialogLock = dialogLock;
        initDialog();
        createReportDialog(activity);
    }

    /**
     * The byte value itself is not read. Choosing this overload is what turns on hideActions.
     */
    public AnchorDialog(Activity activity, ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock, byte type) {
        this.activity = activity;
        // Must be set before initDialog runs, because initDialog reads it while hiding the action
        // icons.
        hideActions = true;
        this.dialogLock = dialogLock;
        initDialog();
        createReportDialog(activity);
    }

    /**
     * Returns false when there is no lock or when popup is null after a dismiss. Either case makes
     * show and showFull return null without binding anything.
     */
    private boolean acquireLock() {
        if (dialogLock != null && popup != null) {
            return dialogLock.tryLock(this);
        }
        return false;
    }

    private void initDialog() {
        popup = new Dialog(activity, R.style.anchorDialog);
        // Registration happens on show rather than at construction, so events only reach a visible
        // card. The isRegistered check matters because EventBus treats registering the same
        // subscriber twice as an error.
        popup.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (!EventBus.getDefault().isRegistered(AnchorDialog.this)) {
                    EventBus.getDefault().register(AnchorDialog.this);
                }
            }
        });
        Window dialogWindow = popup.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.anchor_dialog_anim);
        // Touching outside does nothing for the first 400 ms after the dialog is built, then
        // closes it if popup still exists. The timer starts at construction, not at show.
        popup.setCanceledOnTouchOutside(false);
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popup == null) {
                } else {
                    popup.setCanceledOnTouchOutside(true);
                }
            }
        }, 400);
        // Passes the window's current attributes back to the dialog so the gravity and animation
        // set above take effect.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        popup.onWindowAttributesChanged(lp);
        // The no-title feature has to be requested before setContentView, which Android requires
        // for window features.
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.dialog_anchor_type);

        // Runs for every way the card closes, including back and outside touches, not only
        // dismiss(). It releases the lock, clears isShortCard, tells dismissListener and ends
        // EventBus delivery.
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogLock != null)
                    dialogLock.unlock(AnchorDialog.this);
                isShortCard = false;
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
                if (EventBus.getDefault().isRegistered(AnchorDialog.this)) {
                    EventBus.getDefault().unregister(AnchorDialog.this);
                }
            }
        });

        reportText = (TextView) popup.findViewById(R.id.id_dialog_anchor_report);
        reportText.setOnClickListener(this);
        manageButton = (TextView) popup.findViewById(R.id.id_dialog_anchor_manage);
        manageButton.setOnClickListener(this);
        verifiedText = (TextView) popup.findViewById(R.id.id_dialog_anchor_ver);
        closeIcon = (ImageView) popup.findViewById(R.id.dialog_anchor_close);
        genderIcon = (ImageView) popup.findViewById(R.id.anchor_gender);
        closeIcon.setOnClickListener(this);
        headImage = (RoundImageView) popup.findViewById(R.id.img_user_head);
        headImage.setOnClickListener(this);
        signatureText = (TextView) popup.findViewById(R.id.user_personality_signature);
        signatureText.setOnClickListener(this);
        nameText = (TextView) popup.findViewById(R.id.user_name);
        // Hidden gesture that toasts is_verified and the uid and copies them to the clipboard.
        // Trace: the first tap at t=0 records the time and sets the count to 1. Taps two to five
        // within 5000 ms raise the count to 5, which fires the action and resets. A tap after 5 s
        // only resets the state without counting, so the following tap starts a new window.
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstClickTime == 0) {
                    firstClickTime = System.currentTimeMillis();
                    nameClickCount++;
                } else {
                    if (System.currentTimeMillis() - firstClickTime < 5000) {
                        nameClickCount++;
                        if (nameClickCount >= 5) {
                            if (activity != null && accountInfo != null) {
                                String info = accountInfo.is_verified + "\n" + accountInfo.uid;
                                Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
                                ClipboardManager cmb = (ClipboardManager)
                                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("user_info", info);
                                cmb.setPrimaryClip(clip);
                            }
                            firstClickTime = 0;
                            nameClickCount = 0;
                        }
                    } else {
                        firstClickTime = 0;
                        nameClickCount = 0;
                    }
                }
            }
        });
        followingText = (TextView) popup.findViewById(R.id.dialog_anchor_following);
        followersText = (TextView) popup.findViewById(R.id.dialog_anchor_followers);
        followingLayout = (LinearLayout) popup.findViewById(R.id.dialog_anchor_following_ll);
        followersLayout = (LinearLayout) popup.findViewById(R.id.dialog_anchor_followers_ll);
        followersLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);

        playCountText = (TextView) popup.findViewById(R.id.dialog_anchor_play_count);
        likeText = (TextView) popup.findViewById(R.id.dialog_anchor_like);
        likeText.setOnClickListener(this);
        typeIcon = (ImageView) popup.findViewById(R.id.dialog_anchor_type);
        messageIcon = (ImageView) popup.findViewById(R.id.dialog_anchor_message);
        // Set from hideActions at construction. applyDialogType can later make these icons visible
        // again for ADMIN and AUDIENCE cards.
        if (hideActions) {
            typeIcon.setVisibility(View.GONE);
            messageIcon.setVisibility(View.GONE);
        }
        typeIcon.setOnClickListener(this);
        messageIcon.setOnClickListener(this);
        followButton = (FollowButton) popup.findViewById(R.id.dialog_anchor_follow);
        // Marks the button as belonging to this card. Its clicks come back through onFollowClick.
        followButton.setPageType(FollowButton.PageType.ANCHOR_CARD);
        followButton.setOnFollowButtonListener(this);
        followButton.setIsFromAnchorDialog(true);
        topFan1 = (RoundImageView) popup.findViewById(R.id.top_fan_01);
        topFan1.setOnClickListener(this);
        topFan2 = (RoundImageView) popup.findViewById(R.id.top_fan_02);
        topFan2.setOnClickListener(this);
        topFan3 = (RoundImageView) popup.findViewById(R.id.top_fan_03);
        topFan3.setOnClickListener(this);
        topFansLayout = popup.findViewById(R.id.layout_top_fans);
        levelNumberText = (TextView) popup.findViewById(R.id.user_level_number);
        levelBgImage = (ImageView) popup.findViewById(R.id.user_level_bg);
        levelLayout = popup.findViewById(R.id.levelRl);
        levelLayout.setOnClickListener(this);
        vipIcon = (ImageView) popup.findViewById(R.id.vip_img);
        vipIcon.setOnClickListener(this);
        classLevelLayout = popup.findViewById(R.id.ll_class_level);
        classLevelIcon = (ImageView) popup.findViewById(R.id.personal_class_img);
        classLevelName = (TextView) popup.findViewById(R.id.personal_class_name_tv);
        classLevelLayout.setOnClickListener(this);

        tagListLayout = (LinearLayout) popup.findViewById(R.id.user_tag_list_lin);
        tagList = (LinearLayout) popup.findViewById(R.id.user_tag_list);
        tagTitleText = (TextView) popup.findViewById(R.id.user_tag_tv);
        noTagText = (TextView) popup.findViewById(R.id.user_tag_none);
        tagListLayout.setOnClickListener(this);

        // The progress bar is shown only while a follow request runs. The short id stays
        // invisible, while still taking its space, until bindAccountInfo has a value for it.
        progressBar = (ProgressBar) popup.findViewById(R.id.progress_wait);
        progressBar.setVisibility(View.GONE);

        shortIdText = (TextView) popup.findViewById(R.id.shortid_iv);
        shortIdText.setVisibility(View.INVISIBLE);

        // Hidden until handler message 1 or 2 reveals and spins it.
        headBgView = popup.findViewById(R.id.img_user_head_bg);
    }

    /**
     * Lighter entry point that can mark the card as the viewer's own. chatTag1, chatTag2,
     * isLiveRoom and originUid keep whatever values an earlier show left.
     */
    public Dialog show(AnchorDialogCacheManager cacheManager,
                       String targetUid,
                       String liveId,
                       String hostUid,
                       boolean isAnchorPage,
                       boolean isSelf) {
        // Callers get null when another dialog holds the lock or this card was already dismissed,
        // and must check for it.
        if (!acquireLock())
            return null;
        this.cacheManager = cacheManager;
        this.hostUid = hostUid;
        this.targetUid = targetUid;
        this.liveId = liveId;
        this.isAnchorPage = isAnchorPage;
        this.isSelf = isSelf;
        this.isAdminView = false;
        // Every show path clears isVcall. While it is true, navigation clicks only show a hint
        // toast.
        isVcall = false;

        bindUser(isAnchorPage, isSelf, false);
        return popup;
    }

    /**
     * Opens the card for another user with the admin view turned off and an empty originUid.
     */
    public Dialog showDetailed(AnchorDialogCacheManager cacheManager, String targetUid, String liveId, String hostUid, String chatTag1, String chatTag2, boolean isAnchorPage, boolean isLiveRoom) {
        return showDetailedInternal(cacheManager, targetUid, liveId, hostUid, chatTag1, chatTag2, isAnchorPage, isLiveRoom);
    }

    //是否视频通话
    private boolean isVcall;

    private Dialog showDetailedInternal(AnchorDialogCacheManager cacheManager, String targetUid, String liveId, String hostUid, String chatTag1, String chatTag2, boolean isAnchorPage, boolean isLiveRoom) {
        showFull(cacheManager, targetUid, liveId, hostUid, chatTag1, chatTag2, isAnchorPage, isLiveRoom, false, "");
        return popup;
    }

    /**
     * Full entry point. It is the only one that can turn on the admin view and set originUid,
     * which reportUser compares with the target.
     */
    public Dialog showFull(AnchorDialogCacheManager cacheManager, String targetUid, String liveId, String hostUid, String chatTag1, String chatTag2, boolean isAnchorPage, boolean isLiveRoom, boolean isAdminView, String hostManageUidOrigin) {
        if (!acquireLock())
            return null;
        this.cacheManager = cacheManager;
        this.hostUid = hostUid;
        this.targetUid = targetUid;
        this.liveId = liveId;
        this.chatTag1 = chatTag1;
        this.chatTag2 = chatTag2;
        this.isLiveRoom = isLiveRoom;
        this.isAnchorPage = isAnchorPage;
        this.isAdminView = isAdminView;
        this.originUid = hostManageUidOrigin;
        isVcall = false;

        bindUser(isAnchorPage, false, isAdminView);
        return popup;
    }

    /**
     * Type applied most recently. onClick, updateBlockIcon and the top-fans check all read it, and
     * it can change when the friend result arrives.
     */
    private AnchorDialogType dialogType;
    // 举报时与targetUid相同则举报类型为5
    private String originUid;

    /**
     * Uses UNKNOWN as the old type. In the ADMIN branch that hides both report and manage unless
     * the target is the host.
     */
    private void applyDialogType(AnchorDialogType newType) {
        applyDialogType(newType, AnchorDialogType.UNKNOWN);
    }

    /**
     * Each branch sets only the views it names. Any view it leaves out keeps the visibility from
     * an earlier call, and a BOZHU card outside a live room changes nothing at all.
     */
    private void applyDialogType(AnchorDialogType newType, AnchorDialogType oldType) {
        this.dialogType = newType;
        if (dialogType == AnchorDialogType.BOZHU) {
            if (isLiveRoom) {// 如果非直播间过来的，走普通的没操作的dialog
                // Has to come after dialogType is assigned, because updateBlockIcon only acts
                // while the type is BOZHU.
                updateBlockIcon(isBlocked);
                typeIcon.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
                reportText.setVisibility(View.GONE);
                // In list mode the manage button and top fans stay hidden even on the host's card.
                if (listFollowCallback == null) {
                    manageButton.setVisibility(View.VISIBLE);
                    topFansLayout.setVisibility(View.VISIBLE);
                } else {
                    manageButton.setVisibility(View.GONE);
                    topFansLayout.setVisibility(View.GONE);
                }
            }
        } else if (dialogType == AnchorDialogType.ADMIN) {
            typeIcon.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.live_card_homepage);
            messageIcon.setImageResource(R.drawable.live_card_message);
            // The old type decides the admin controls. BOZHU, ADMIN, or a target equal to the host
            // gives report without manage. AUDIENCE gives manage without report. Anything else
            // hides both. Example: bindUser first applies ADMIN with UNKNOWN, hiding both. The
            // friend result for an ordinary user then applies ADMIN with AUDIENCE, showing manage.
            if (oldType == AnchorDialogType.BOZHU || oldType == AnchorDialogType.ADMIN || TextUtils.equals(this.targetUid, hostUid)) {
                reportText.setVisibility(View.VISIBLE);
                manageButton.setVisibility(View.GONE);
            } else if (oldType == AnchorDialogType.AUDIENCE) {
                reportText.setVisibility(View.GONE);
                manageButton.setVisibility(View.VISIBLE);
            } else {
                reportText.setVisibility(View.GONE);
                manageButton.setVisibility(View.GONE);
            }
        } else if (dialogType == AnchorDialogType.AUDIENCE) {
            typeIcon.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.live_card_homepage);
            messageIcon.setImageResource(R.drawable.live_card_message);
            reportText.setVisibility(View.VISIBLE);
            manageButton.setVisibility(View.GONE);
        } else if (dialogType == AnchorDialogType.ME) {
            // INVISIBLE rather than GONE keeps the card's layout space on the viewer's own card.
            typeIcon.setVisibility(View.INVISIBLE);
            messageIcon.setVisibility(View.INVISIBLE);
            followButton.setVisibility(View.INVISIBLE);
            topFansLayout.setVisibility(View.GONE);
            reportText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Resets the per-user state, applies a provisional type (self first, then anchor page, then
     * admin view, then audience), and starts the short-video, profile, top-fans and host-tag
     * loads. The profile callback applies the final type and fills the views.
     */
    public void bindUser(final boolean isAnchorPage, final boolean isSelf, final boolean isAdminView) {
        new StringBuilder("dialog uid = ").append(this.targetUid);
        // Clearing the profile makes profile-dependent clicks do nothing until the friend result
        // arrives.
        accountInfo = null;
        isFollowing = false;
        this.isSelf = isSelf;
        AnchorDialogType newType = isSelf ? AnchorDialogType.ME :
                isAnchorPage ? AnchorDialogType.BOZHU :
                        isAdminView ? AnchorDialogType.ADMIN : AnchorDialogType.AUDIENCE;
        applyDialogType(newType);
        // Made clickable again by either friend callback, whether it succeeds or fails.
        followButton.setClickable(false);
        // Short videos are queried only for another user's card outside the anchor page, video
        // call and short-card mode, and only when the current videoInfo is not a short video.
        // Otherwise, sourceType 28 takes videoInfo from the home-page cache instead.
        if (!TextUtils.isEmpty(targetUid) && (videoInfo == null || !videoInfo.isShortVideo) && !isAnchorPage && !isSelf && !isVcall && !isShortCard) {
            HomePageDataMgr.getInstance().setRefCount(HomePageDataMgr.getHomeKey(targetUid), 1);
            videoListWrapper.queryUserShortVideos(handler, targetUid, 1);
        } else if (!TextUtils.isEmpty(targetUid) && sourceType == 28) {
            loadVideoInfo();
        }
        // The callback reads isAnchorPage, isSelf and isAdminView from this call's final
        // parameters, not from the fields.
        cacheManager.requestFriend(targetUid, new AnchorDialogCacheManager.UserInfoCallBack() {
            @Override
            public void onSuccess(Object result) {
                followButton.setClickable(true);
                // A result that is not an AnchorFriend is dropped silently. The follow button has
                // already been re-enabled above.
                if (result != null && (result instanceof AccountActionUtil.AnchorFriend)) {
                    AccountActionUtil.AnchorFriend anchorFriend = (AccountActionUtil.AnchorFriend) result;
                    if (anchorFriend.ainfo != null) {
                        accountInfo = anchorFriend.ainfo;
                        isFollowing = anchorFriend.state == 1;
                        accountInfo.isFollow = isFollowing;
                        // Only blockState 257 counts as blocked, and adminState or forbidState of
                        // 1 sets those flags. Any other value clears them.
                        isBlocked = anchorFriend.blockState == 257;
                        isAdminUser = anchorFriend.adminState == 1;
                        isForbidden = anchorFriend.forbidState == 1;
                    } else {
                        // A friend record without account info leaves the card unbound and shows a
                        // failure toast.
                        Toast.makeText(activity, R.string.operate_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Compares the host with the uid in the returned profile, not with targetUid.
                    boolean isBoZhu = TextUtils.equals(hostUid, accountInfo.uid);
                    AnchorDialog.this.anchorFriend = anchorFriend;
                    if (isSelf) {
                        applyDialogType(AnchorDialogType.ME);
                    } else if (isAnchorPage) {
                        applyDialogType(AnchorDialogType.BOZHU);
                    } else if (isAdminView) {
                        // Picks the old type for applyDialogType's admin table. A target that is
                        // already an admin gives ADMIN, the host gives BOZHU, and anyone else
                        // gives AUDIENCE.
                        if (isAdminUser) {
                            applyDialogType(AnchorDialogType.ADMIN, AnchorDialogType.ADMIN);
                        } else {
                            if (isBoZhu) {
                                applyDialogType(AnchorDialogType.ADMIN, AnchorDialogType.BOZHU);
                            } else {
                                applyDialogType(AnchorDialogType.ADMIN, AnchorDialogType.AUDIENCE);
                            }
                        }
                    } else {// 游客
                        applyDialogType(AnchorDialogType.AUDIENCE);
                    }
                    // Only has an effect while the card is BOZHU, where the type icon acts as the
                    // block toggle.
                    updateBlockIcon(isBlocked);
                    bindAccountInfo(accountInfo);
                    if (isFollowing) {
                        followButton.setFollowStatus(FollowButton.FollowStatus.FOLLOWING);
                    } else {
                        followButton.setFollowStatus(FollowButton.FollowStatus.NOT_FOLLOW);
                    }
                }
            }

            @Override
            public void onFailure() {
                followButton.setClickable(true);
                Toast.makeText(activity, R.string.operate_failed, Toast.LENGTH_SHORT).show();
            }
        });
        // Uses the provisional type from the start of this method, because the friend result
        // usually has not arrived yet.
        if (dialogType != AnchorDialogType.ME && listFollowCallback == null) {
            new TopFansUtils(topFansLayout, topFan1, topFan2, topFan3, null).loadTopFans(this.targetUid);
        }
        // The tag area starts hidden. Only the tag callbacks below or bindAccountInfo show it
        // again.
        tagListLayout.setVisibility(View.GONE);
        // targetUid must be non-null here, since equalsIgnoreCase is called on it. Others viewing
        // the host in a live room get a clickable tag area with a title, which opens
        // HostTagListActivity.
        if (targetUid.equalsIgnoreCase(hostUid) && !isSelf && isLiveRoom) {
            HostTagControl.getInstance().loadTopTags(hostUid, new HostTagControl.HostTagTopCallBcak() {
                @Override
                public void onTopTagsLoaded(boolean isSuccess, ArrayList<TagModel> topTags) {
                    tagListLayout.setVisibility(View.VISIBLE);
                    tagListLayout.setClickable(true);
                    tagTitleText.setVisibility(View.VISIBLE);
                    if (isSuccess && topTags != null && topTags.size() > 0) {
                        tagList.setVisibility(View.VISIBLE);
                        noTagText.setVisibility(View.GONE);
                        // Lays the tags out within a width of 270 dp.
                        HostTagView.fillTagGroup(topTags, tagList, activity, DimenUtils.dpToPx(270));
                    } else {
                        noTagText.setVisibility(View.VISIBLE);
                        tagList.setVisibility(View.GONE);
                    }
                }
            });
        } else if (targetUid.equalsIgnoreCase(hostUid) && isSelf) {
            HostTagControl.getInstance().loadTopTags(hostUid, new HostTagControl.HostTagTopCallBcak() {
                @Override
                public void onTopTagsLoaded(boolean isSuccess, ArrayList<TagModel> topTags) {
                    tagListLayout.setVisibility(View.VISIBLE);
                    tagListLayout.setClickable(false);
                    tagTitleText.setVisibility(View.GONE);
                    if (isSuccess && topTags != null && topTags.size() > 0) {
                        tagList.setVisibility(View.VISIBLE);
                        noTagText.setVisibility(View.GONE);
                        HostTagView.fillTagGroup(topTags, tagList, activity, DimenUtils.dpToPx(270));
                    } else {
                        noTagText.setVisibility(View.VISIBLE);
                        tagList.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Shows the action that is currently available: unblock while blocked, block otherwise. It
     * does nothing on cards that are not BOZHU.
     */
    private void updateBlockIcon(boolean isBlocked) {
        if (dialogType != AnchorDialogType.BOZHU)
            return;
        if (isBlocked)
            typeIcon.setImageResource(R.drawable.live_card_unblock);
        else
            typeIcon.setImageResource(R.drawable.live_card_block);
    }

    /**
     * An active block is removed at once with state 0 and no confirmation. Otherwise a
     * ConfirmDialog opens, and the block with state 1 is committed from its listener's onCancel
     * callback. onDelete does nothing.
     */
    void confirmBlock() {
        if (isBlocked) {
            // The flag must flip before sendForbidMessage, which derives blockState and the icon
            // from it.
            isBlocked = false;
            new BaseTracerImpl("shorts_unblock_cl").put("kid", 2).put("click", 1);
            sendForbidMessage(0);
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity) {
            @Override
            public void initContent(TextView ok, TextView cancel, TextView tips) {
                if (ok != null) {
                    ok.setText(R.string.ok);
                    ok.setBackgroundResource(R.drawable.follow_bg_05);
                    ok.setTextColor(Color.WHITE);
                }
                if (cancel != null) {
                    cancel.setText(R.string.cancel);
                }
                if (tips != null) {
                    tips.setText(R.string.block_desp);
                }
            }
        };
        dialog.componentClickListener = new ConfirmDialog.OnComponentClickListener() {
            @Override
            public void onCancel() {
                isBlocked = true;
                new BaseTracerImpl("shorts_block_cl").put("kid", 2).put("click", 1);
                sendForbidMessage(1);
            }

            @Override
            public void onDelete() {

            }
        };
        dialog.show();
    }

    private void sendForbidMessage(int state) {
        if (anchorFriend != null) {
            // Updates the AnchorFriend object received in bindUser in place, storing 257 when
            // blocked and 258 otherwise.
            anchorFriend.blockState = isBlocked ? 257 : 258;
        }
        // Sent over EventBus with isMine set, carrying the chat tags, target, live id and state (0
        // or 1).
        ForbidSpeakMsgContent forbidSpeak = new ForbidSpeakMsgContent(chatTag1, chatTag2, targetUid, liveId, state);
        forbidSpeak.setIsMine(true);
        EventBus.getDefault().post(forbidSpeak);

        if (typeIcon != null && (typeIcon instanceof ImageView)) {
            updateBlockIcon(isBlocked);
        }
    }

    /**
     * Takes the first HOME_PAGE card cached under the target's home key and converts its FeedBO.
     * The cache must hold at least one card for that key, and that card's data must be a FeedBO.
     */
    private void loadVideoInfo() {
        String homeKey = HomePageDataMgr.getHomeKey(this.targetUid);
        CardDataBO cdBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, homeKey).get(0);
        FeedBO fBO = (FeedBO) cdBO.data;
        videoInfo = fBO.toVideoDataInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_anchor_close:
                dismiss();
                break;
            case R.id.id_dialog_anchor_manage:
                // The dialog type is ANCHOR on the anchor page and ADMIN elsewhere. The current
                // admin, forbidden and blocked flags are passed in so it can label its actions.
                AdminManageDialog adminDialog = new AdminManageDialog(activity, isAnchorPage ? AdminManageDialog.TYPE.ANCHOR : AdminManageDialog.TYPE.ADMIN, isAdminUser, isForbidden, isBlocked, new AdminManageDialog.OnComponentClickListener() {
                    @Override
                    public void onAdminClick() {
                        ManagerMsgContent managerMsg;
                        // Sends state 1 when the target is not yet an admin and 2 when it already
                        // is, then closes the card.
                        if (!AnchorDialog.this.isAdminUser) {
                            managerMsg = new ManagerMsgContent(hostUid, "", targetUid, "", liveId, 1);
                            managerMsg.setIsMine(true);
                            EventBus.getDefault().post(managerMsg);
                        } else {
                            managerMsg = new ManagerMsgContent(hostUid, "", targetUid, "", liveId, 2);
                            managerMsg.setIsMine(true);
                            EventBus.getDefault().post(managerMsg);
                        }
                        dismiss();
                    }

                    @Override
                    public void onAdminListClick() {
                        dismiss();
                    }

                    @Override
                    public void onBlockClick() {
                        // On the anchor page this toggles the block. In the admin view it posts
                        // state 2 when the target is already forbidden and 1 otherwise, then
                        // closes. In any other case it does nothing.
                        if (isAnchorPage) {
                            confirmBlock();
                        } else {
                            if (isAdminView) {
                                AdminForbidMsgContent forbidMsg;
                                forbidMsg = new AdminForbidMsgContent("", "", targetUid, "", liveId, isForbidden ? 2 : 1);
                                forbidMsg.setIsMine(true);
                                EventBus.getDefault().post(forbidMsg);


                                dismiss();
                            }
                        }
                    }

                    @Override
                    public void onReportClick() {
                        reportUser();
                    }

                    @Override
                    public void onCancelClick() {
                        dismiss();
                    }
                });
                adminDialog.show();
                break;
            // Checks are tried in order: own card opens the viewer's profile. Then, once short
            // videos have loaded, the player opens with source 28. Then sourceType 28 or 22 opens
            // the download-backed profile. Otherwise, with a profile bound, the profile page
            // opens. A short card also reports code 4.
            case R.id.img_user_head:
                if (isShortCard) {
                    ShortGiftReport.reportTopCard(liveId, targetUid, 4);
                }
                if (isSelf) {
                    AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                } else if (!isAnchorPage && cardShown && !TextUtils.isEmpty(targetUid)) {
                    String homeKey = HomePageDataMgr.getHomeKey(targetUid);
                    // Refreshes videoInfo from the home-page cache so the player starts on that
                    // card's video.
                    loadVideoInfo();
                    Intent intent = new Intent();
                    CMVideoPlayerFragment.startShortVideo(activity, intent, videoInfo, videoListWrapper, null, 28, HomePageDataMgr.getShortVideoDataKey(homeKey));
                    // kid is 1 when the target is the host and 2 otherwise, including a null
                    // target.
                    new BaseTracerImpl("shorts_video_cardclick").put("kid", targetUid == null ? 2 : (targetUid.equals(hostUid) ? 1 : 2)).put("vid", videoInfo.videoId).put("live2id", liveId).report();
                } else if (!isAnchorPage && !TextUtils.isEmpty(targetUid) && (sourceType == 28 || sourceType == 22)) {
                    AnchorAct.startWithDownload(activity, targetUid, videoInfo, videoListWrapper, sourceType);
                    break;
                } else if (accountInfo != null && !isAnchorPage) {
                    openAnchorPage();
                }
                break;
            case R.id.user_personality_signature:
                if (isSelf) {
                    AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                } else if (accountInfo != null && !isAnchorPage) {
                    openAnchorPage();
                }
                break;
            case R.id.dialog_anchor_type:
                if (isShortCard) {
                    ShortGiftReport.reportTopCard(liveId, targetUid, 5);
                }
                // On the host's card in a live room the type icon toggles blocking, and its tracer
                // fires instead of the tracers below.
                if (this.dialogType == AnchorDialogType.BOZHU && isLiveRoom) {
                    new BaseTracerImpl("shorts_70011").put("beuserid", targetUid).report();
                    confirmBlock();
                    return;
                }

                // Nothing happens until a profile is bound, and nothing happens on the viewer's
                // own card.
                if (accountInfo == null || dialogType == AnchorDialogType.ME) {
                    break;
                } else if (!TextUtils.isEmpty(targetUid) && (sourceType == 28 || sourceType == 22)) {
                    AnchorAct.startWithDownload(activity, targetUid, videoInfo, videoListWrapper, sourceType);
                } else {
                    if (accountInfo != null) {
                        openAnchorPage();
                    }
                }
                // kid 1 means the current user is the host, 2 anyone else. Live rooms and other
                // pages report under different event names.
                if (isLiveRoom) {
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), hostUid)) {
                        new BaseTracerImpl("shorts_70029").put("kid", 1).report();
                    } else {
                        new BaseTracerImpl("shorts_70029").put("kid", 2).report();
                    }
                } else {
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), hostUid)) {
                        new BaseTracerImpl("shorts_90014").put("kid", 1).report();
                    } else {
                        new BaseTracerImpl("shorts_90014").put("kid", 2).report();
                    }
                }
                break;
            case R.id.dialog_anchor_message:
                if (isShortCard) {
                    ShortGiftReport.reportTopCard(liveId, targetUid, 3);
                }
                // Normal chat opens the letter screen unless a video call is active. A
                // level-restricted chatType closes the card and shows a warning built from that
                // chatType and the target's nickname.
                if (accountInfo == null) {
                    return;
                } else if (chatType == CHAT_TYPE_NORMAL) {
                    if (isVcall) {
                        Toast.makeText(activity, R.string.vcall_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    LetterChatAct.startChatWithAccount(activity, 202, accountInfo, 4);
                } else {
                    dismiss();
                    // Kept in a public field so callers can dismiss the warning.
                    levelWarningDialog = DialogUtils.createLevelWarningDialog(activity, chatType, accountInfo.nickName, DialogUtils.TYPE_SECONDARY);
                    levelWarningDialog.show();
                }
                break;
            case R.id.dialog_anchor_like:
                if (isSelf) {
                    AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(), -1);
                } else if (!isAnchorPage && accountInfo != null) {
                    openAnchorPage();
                }
                break;
            case R.id.vip_img:
                if (isVcall) {
                    Toast.makeText(activity, R.string.vcall_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The VIP page opens only when VIP is enabled in cloud config and the card is not
                // on the anchor page.
                if (!CloudConfigDefine.isVipEnabled() || isAnchorPage) {
                    return;
                }
                VipActivity.start(activity);
                break;
            case R.id.dialog_anchor_following_ll://主播卡跳转
                if (isVcall) {
                    Toast.makeText(activity, R.string.vcall_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Following and follower lists need a bound profile and are skipped on the anchor
                // page.
                if (!isAnchorPage) {
                    if (accountInfo != null) {
                        FavorActivity.Companion.startOtherFollowing(activity, accountInfo);
                    }
                }
                break;
            case R.id.dialog_anchor_followers_ll://主播卡跳转
                if (isVcall) {
                    Toast.makeText(activity, R.string.vcall_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isAnchorPage) {
                    if (accountInfo != null) {

                        FavorActivity.Companion.startOtherFollowers(activity, accountInfo);
                    }
                }
                break;
            case R.id.user_tag_list_lin:
                HostTagListActivity.launch(activity, targetUid, liveId);
                break;
            case R.id.top_fan_01:
            case R.id.top_fan_02:
            case R.id.top_fan_03:
                if (accountInfo == null) {
                    return;
                }
                // The last argument is true when the card is on the anchor page or in a video
                // call.
                TopContributionAct.start(activity, targetUid, accountInfo.nickName, accountInfo.headImgUrl, isAnchorPage | isVcall);
                break;
            case R.id.levelRl:
                if (!isAnchorPage) {
                    LevelActivity.start(activity, (byte) 3);
                }
                break;
            case R.id.ll_class_level:
                ActivityAct.openPageHideClose(activity, ClassLevelUtil.buildGrowthIntroUrl(accountInfo.uid), "");
                break;
            case R.id.id_dialog_anchor_report:
                BaseTracerImpl t;
                // The tracer event depends on two things: whether this is a live room, and whether
                // the target is the host.
                if (isLiveRoom) {
                    if (!TextUtils.isEmpty(targetUid) && TextUtils.equals(targetUid, hostUid)) {
                        //主播
                        t = new BaseTracerImpl("shorts_70006");
                    } else {
                        t = new BaseTracerImpl("shorts_70010");
                    }
                } else {
                    if (!TextUtils.isEmpty(targetUid) && TextUtils.equals(targetUid, hostUid)) {
                        t = new BaseTracerImpl("shorts_90006");
                    } else {
                        t = new BaseTracerImpl("shorts_90010");
                    }
                }
                t.put("beuserid", targetUid).report();
                reportUser();
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing until a profile is bound. When the reason dialog returns errCode 1, its content
     * is used as the reason text. The type starts at 1, becomes 2 for the host, and becomes 5
     * whenever the target equals originUid. Example: originUid u1 and a host target u1 give 2,
     * then 5. The card closes whatever the result.
     */
    void reportUser() {
        if (reportText == null || accountInfo == null) {
            return;
        }
        DialogUtils.createReportDialog(activity, DialogUtils.TYPE_SECONDARY, false, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object content) {
                if (errCode == 1) {
                    int type = 1;
                    String position = "";
                    if (!TextUtils.isEmpty(targetUid) && TextUtils.equals(targetUid, hostUid)) {
                        //主播
                        type = 2;
                    } else if (reportListener != null) {
                        position = reportListener.getReportSource(targetUid);
                    }
                    if (TextUtils.equals(targetUid, originUid)) {
                        type = 5;
                    }
                    //发送具体的举报
                    NetVideoStatUtils.postVideoMessage(liveId, AccountManager.getInstance().getUid(), accountInfo.uid, type, (String) content, position, "", new AsyncActionCallback() {
                        @Override
                        public void onResult(int errCode, Object content) {
                            if (errCode == 1) {
                                // The submit toast is posted to the main thread because the
                                // request callback's thread is not fixed.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.report_submit, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    // A screenshot report is filed along with the message report, using the same
                    // reason text.
                    CMSVideoShotUploader.reportShot(accountInfo.uid, (String) content);
                }
                dismiss();
            }
        }).show();
    }

    /**
     * Callers must ensure accountInfo is non-null, since its uid is read directly. Source 1 is
     * passed when the target is the host and 2 otherwise.
     */
    private void openAnchorPage() {
        if (isVcall) {
            Toast.makeText(activity, R.string.vcall_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(targetUid) && TextUtils.equals(targetUid, hostUid)) {
            //主播
            com.cmcm.user.AnchorAct.start(activity, this.accountInfo.uid, videoInfo, 1);
        } else {
            com.cmcm.user.AnchorAct.start(activity, this.accountInfo.uid, videoInfo, 2);
        }
    }

    /**
     * EventBus calls this on the main thread, and only while the card is registered, which is from
     * show to dismiss. Events for other uids are ignored. A failed fetch keeps the old profile,
     * and message 201 then rebinds it or closes the card if none is bound.
     */
    public void onEventMainThread(AnchorDialogEventBus eventBus) {
        if (eventBus != null && TextUtils.equals(this.targetUid, eventBus.uid)) {
            AccountActionUtil.getAccountInfo(targetUid, new AsyncActionCallback() {
                @Override
                public void onResult(int errCode, Object content) {
                    if (errCode == 1) {
                        AccountInfo ainfo = (AccountInfo) content;
                        accountInfo = ainfo;
                    }
                    Message msg = handler.obtainMessage(201);
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Event that asks a visible card for this uid to fetch its profile again.
     */
    public static class AnchorDialogEventBus {
        public AnchorDialogEventBus(String uid) {
            this.uid = uid;
        }

        public String uid;
    }

    public static class InnerDialog extends Dialog {
        protected InnerDialog(Context context) {
            super(context);
        }
    }

    /**
     * Called from the dismiss listener, so it fires for every way the card closes.
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Calling it twice does nothing the second time. Because popup becomes null, acquireLock then
     * fails and this instance cannot be shown again.
     */
    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public enum AnchorButtonType {
        FOLLOW,
        BAN,
        PROFILE,
    }

    public interface OnReportListener {
        String getReportSource(String targetUid);
    }

    /**
     * BOZHU is used for the anchor page, ME for the viewer's own card, ADMIN for the admin view
     * and AUDIENCE for other users. UNKNOWN only appears as the default old type.
     */
    public enum AnchorDialogType {
        BOZHU,
        AUDIENCE,
        ME,
        ADMIN,
        UNKNOWN;
    }

    public interface Callback {
    }

    /**
     * Posted to the handler, so it runs after the current click. The tracers read isFollowing
     * before the toggle: kid 1 means a follow is starting and 2 an unfollow. A logged-out user is
     * sent to login and the state is left unchanged.
     */
    @Override
    public void onFollowClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShortCard) {
                    ShortGiftReport.reportTopCard(liveId, targetUid, 2);
                }
                if (!isFollowing) {
                    AccountUtil.reportFollowAction(true, 3, targetUid);
                }
                if (isLiveRoom) {
                    if (!TextUtils.isEmpty(targetUid) && TextUtils.equals(targetUid, hostUid)) {
                        //主播
                        new BaseTracerImpl("shorts_70005").put("kid", isFollowing ? 2 : 1).report();
                    } else {
                        new BaseTracerImpl("shorts_70009").put("kid", isFollowing ? 2 : 1).report();
                    }
                } else {
                    if (!TextUtils.isEmpty(targetUid) && TextUtils.equals(targetUid, hostUid)) {
                        //主播
                        new BaseTracerImpl("shorts_90005").put("kid", isFollowing ? 2 : 1).report();
                    } else {
                        new BaseTracerImpl("shorts_90009").put("kid", isFollowing ? 2 : 1).report();
                    }
                }

                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam((BloodEyeApplication.getInstance()), 2, 4);
                    return;
                }
                toggleFollow();

                if (AnchorDialog.this.callback != null) {
                    Callback followCallback = AnchorDialog.this.callback;
                    ImageView view = typeIcon;
                    AnchorDialogType type = dialogType;
                    AnchorButtonType buttonType = AnchorButtonType.FOLLOW;
                }
            }
        });
    }

    /**
     * Posts the change to the main thread, so request callbacks on any thread can call it.
     */
    void setProgressVisible(final boolean isVisible) {
        if (progressBar != null) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
            });
        }

    }

    /**
     * Applies the change before the request. It flips isFollowing, moves the follower count by
     * one, and tells followChangedCallback at once. Success keeps the change. Failure restores it.
     * Example: 10 followers and a tap show 11 and FOLLOWING, and a failure returns to 10 and
     * NOT_FOLLOW.
     */
    private void toggleFollow() {
        setProgressVisible(true);

        // The progress bar is hidden again when this returns early for a missing profile.
        if (accountInfo == null) {
            setProgressVisible(false);
            return;
        }

        isFollowing = !isFollowing;
        if (accountInfo != null) {
            if (isFollowing) {
                accountInfo.follower++;
                followersText.setText("" + accountInfo.follower);
            } else {
                accountInfo.follower--;
                followersText.setText("" + accountInfo.follower);
            }
        }

        accountInfo.isFollow = isFollowing;

        if (followChangedCallback != null) {
            followChangedCallback.onFollowChanged(targetUid, isFollowing);
        }
        // Snapshots used by the failure path to detect a rebind or a second tap before the
        // response.
        final AccountInfo followedInfo = accountInfo;
        final boolean requestedFollow = isFollowing;
        FollowCommonManager.followWithManager(cacheManager, targetUid, isFollowing, new FollowCommonManager.FollowCommonCallBack() {
            @Override
            public void onSuccess(Object content, final boolean isFollowing) {
                setProgressVisible(false);
                // Recomputes followType from the isFollow value on whichever profile is bound when
                // the response arrives.
                accountInfo.followType = AccountInfo.toggleFollowType(accountInfo.followType, accountInfo.isFollow);

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // These two checks together cover both outcomes. A successful follow or
                        // unfollow of the host in a live room, from outside the anchor page, posts
                        // one notification carrying the new state.
                        if (isLiveRoom && !isAnchorPage && isFollowing && TextUtils.equals(targetUid, hostUid)) {
                            //收到关注成功的操作
                            IMStateMachine.FollowBoZhuNotication followBoZhuNotication = new IMStateMachine.FollowBoZhuNotication(isFollowing, targetUid, chatTag1);
                            EventBus.getDefault().post(followBoZhuNotication);
                        }
                        if (isLiveRoom && !isAnchorPage && !isFollowing && TextUtils.equals(targetUid, hostUid)) {
                            IMStateMachine.FollowBoZhuNotication followBoZhuNotication = new IMStateMachine.FollowBoZhuNotication(isFollowing, targetUid, chatTag1);
                            EventBus.getDefault().post(followBoZhuNotication);
                        }
                        // The button reflects the field, so a tap made while the request was
                        // running wins over the response.
                        if (AnchorDialog.this.isFollowing) {
                            followButton.setFollowStatus(FollowButton.FollowStatus.FOLLOWING);
                        } else {
                            followButton.setFollowStatus(FollowButton.FollowStatus.NOT_FOLLOW);
                        }
                        if (AnchorDialog.this.callback != null) {
                            Callback followCallback = AnchorDialog.this.callback;
                            AnchorButtonType buttonType = AnchorButtonType.FOLLOW;
                        }
                        if (listFollowCallback != null) {
                            listFollowCallback.onFollowChanged(targetUid, isFollowing);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                setProgressVisible(false);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rolls back only if the same profile is still bound and no further tap
                        // has changed the state. Otherwise the newer state is left alone.
                        if (followedInfo != accountInfo || AnchorDialog.this.isFollowing != requestedFollow) {
                            return;
                        }
                        AnchorDialog.this.isFollowing = !requestedFollow;
                        followedInfo.follower += requestedFollow ? -1 : 1;
                        followersText.setText("" + followedInfo.follower);
                        followedInfo.isFollow = AnchorDialog.this.isFollowing;
                        if (AnchorDialog.this.isFollowing) {
                            followButton.setFollowStatus(FollowButton.FollowStatus.FOLLOWING);
                        } else {
                            followButton.setFollowStatus(FollowButton.FollowStatus.NOT_FOLLOW);
                        }
                        if (followChangedCallback != null) {
                            followChangedCallback.onFollowChanged(targetUid, AnchorDialog.this.isFollowing);
                        }
                    }
                });
            }
        });

    }

    public interface FollowStatusCallback {
        void onFollowChanged(String uid, boolean isFollowing);
    }

    /**
     * Stores the profile and, when it is non-null, fills every data view from it. A null argument
     * only clears the field.
     */
    private void bindAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        if (accountInfo != null) {
            chatLevelThreshold = CloudConfigDefine.getInboxLevel();
            signatureText.setText(AccountInfo.getSignOrDefault(activity, accountInfo.sign));
            nameText.setText(accountInfo.nickName);
            // The level goes through its string form to an int before the badge bitmap is drawn.
            int level = Integer.parseInt(String.valueOf(accountInfo.mUserLevel));
            Bitmap bm = Commons.createLevelBadge(level);
            ((ImageView) levelLayout).setImageBitmap(bm);
            followingText.setText("" + accountInfo.following);
            followersText.setText("" + accountInfo.follower);
            playCountText.setText("" + accountInfo.livesCount);
            // An empty praises value is shown as is. A non-empty value must parse as a long and is
            // shown through PraiseView's count formatting.
            if (TextUtils.isEmpty(accountInfo.praises)) {
                likeText.setText(accountInfo.praises);
            } else {
                likeText.setText(PraiseView.formatCount(Long.parseLong(accountInfo.praises)));
            }
            headImage.loadImage(accountInfo.headImgUrl, R.drawable.default_icon);
            headImage.setVirefiedType(accountInfo.is_verified);

            if (!TextUtils.isEmpty(accountInfo.verified_info)) {
                verifiedText.setText(accountInfo.verified_info);

                verifiedText.setVisibility(View.VISIBLE);
            } else {
                verifiedText.setVisibility(View.GONE);
            }
            // A gender icon id of -1 hides the icon.
            int id = AccountInfo.getGenderIcon(accountInfo.gender, 4);
            if (id != -1) {
                genderIcon.setImageResource(id);
            } else {
                genderIcon.setVisibility(View.GONE);
            }
            // Both users must meet the threshold for normal chat. Otherwise LOCKED is chosen when
            // the target is below it, and LOW overrides when the viewer is below. With threshold
            // 3: target 2 and viewer 5 give LOCKED, target 2 and viewer 1 give LOW, target 5 and
            // viewer 1 give LOW.
            if (accountInfo.mUserLevel >= chatLevelThreshold
                    && (int) AccountManager.getInstance().getCurrentAccount().mUserLevel >= chatLevelThreshold) {
                messageIcon.setImageResource(R.drawable.live_card_message);
                chatType = CHAT_TYPE_NORMAL;
            } else {
                messageIcon.setImageResource(R.drawable.live_card_message_un);
                if (accountInfo.mUserLevel < chatLevelThreshold) chatType = CHAT_TYPE_LEVEL_LOCKED;
                if ((int) AccountManager.getInstance().getCurrentAccount().mUserLevel < chatLevelThreshold)
                    chatType = CHAT_TYPE_LEVEL_LOW;
            }
            if (accountInfo.isVip == 1 && CloudConfigDefine.isVipEnabled()) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }

            // A zero anchor_level, or list mode, hides the class badge.
            if (accountInfo.anchor_level != 0 && listFollowCallback == null) {
                classLevelLayout.setBackgroundResource(Commons.getClassLevelBackground(accountInfo.anchor_level));
                classLevelLayout.setVisibility(View.VISIBLE);
                classLevelIcon.setImageResource(Commons.getLiveMeIconRes(accountInfo.anchor_level, 1));
                classLevelName.setText(Commons.getClassLevelTitleRes(accountInfo.anchor_level));
            } else {
                classLevelLayout.setVisibility(View.GONE);
            }

            // Shows the tag area for the host whenever the viewer is someone else, without the
            // live-room condition bindUser applies.
            if (targetUid.equalsIgnoreCase(hostUid) && !isSelf) {
                tagListLayout.setVisibility(View.VISIBLE);
            } else {
                tagListLayout.setVisibility(View.GONE);
            }

            // The short id row stays INVISIBLE when the id is empty, keeping its layout space.
            if (!TextUtils.isEmpty(accountInfo.short_id)) {
                shortIdText.setText(BloodEyeApplication.getInstance().getString(R.string.short_id,accountInfo.short_id));
                shortIdText.setVisibility(View.VISIBLE);
            } else {
                shortIdText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts as normal chat until bindAccountInfo evaluates both users' levels.
     */
    private int chatType = CHAT_TYPE_NORMAL;
}
