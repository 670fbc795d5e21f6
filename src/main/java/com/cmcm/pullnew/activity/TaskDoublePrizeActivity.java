/*
 * Shows a full-screen reward dialog whose layout depends on the answer to a server check. onCreate
 * reads the launch extras, shows a loading dialog and queues a TaskDoubleCheckMsg through
 * HttpManager. Its callback posts message 1012 to PrizeHandler, which on the main thread hides the
 * loading dialog, stores the TaskDoublePrize and builds one of two layouts: the invite layout when
 * isDouble is "1", the alternative layout otherwise. The click handlers either return a receive
 * result (source position plus isDouble) or a share result via returnShareResult, both with
 * RESULT_OK. trackAction reports action codes 1 to 4 tagged by launch source.
 */
package com.cmcm.pullnew.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.pullnew.message.TaskDoubleCheckMsg;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.util.ToastUtils;
import com.cmcm.view.RoundRectImageView;
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendInfoBean;
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.TaskDoublePrize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 双倍奖励
 */

public class TaskDoublePrizeActivity
        extends Activity {


    /**
     * Views of the invite layout; they are bound only in the isDouble "1" branch of PrizeHandler,
     * so they stay null when the other layout is shown.
     */
    private LinearLayout   inviteContainer;
    private TextView       prizeValueText;
    private TextView       friendText;
    private TextView       prizeText;
    private TextView       inviteCountText;
    private ImageView      closeImage;
    private ImageView      inviteImage;
    private LinearLayout   inviteListContainer;
    private RoundRectImageView inviteHead1;
    private RoundRectImageView inviteHead2;
    private RoundRectImageView inviteHead3;
    /**
     * Views of the alternative layout; they are bound only when isDouble is not "1".
     */
    private LinearLayout   noContainer;
    private TextView       noText;
    private TextView       noPrizeText;
    private TextView       noShowText;
    private TextView       receiveText;
    private TextView       rewardText;
    private ImageView      noCloseImage;
    /**
     * Created lazily by ensureLoadingDialog and set back to null by dismissLoading, so only the
     * first dismiss after showing does any work.
     */
    private LoadingDlgManager loadingManager;
    /**
     * Reward text taken from the "waitPrizeCos" extra, and "0" when that extra is absent. It is
     * shown in both layouts and decides which invite image is used.
     */
    private String         waitPrizeCos = "0";
    /**
     * Receives the network result; it is set in onCreate and cleared in onDestroy, and the request
     * callback checks it for null before posting.
     */
    PrizeHandler           handler;
    /**
     * Launch source from the "source" extra. It is compared with "sourcebox", "sourcetask" and
     * "sourcesign" to choose the result extras and the tracking source code.
     */
    String                 source;
    /**
     * Positions passed by startWithBoxPos or startWithTaskPos; each stays -1 when not passed, and
     * each is returned to the caller only for its matching source.
     */
    int                    boxPos = -1;
    int                    taskPos = -1;
    /**
     * Handler holding the activity through a WeakReference so queued messages do not keep it
     * alive; it does all view construction once the check result arrives.
     */
    static final class PrizeHandler
            extends Handler {

        WeakReference<TaskDoublePrizeActivity> activityRef;

        public PrizeHandler(TaskDoublePrizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            // Messages that arrive after the activity is finishing or destroyed are dropped, so no
            // views are touched on a closing activity.
            TaskDoublePrizeActivity targetActtivty = this.activityRef.get();
            if (targetActtivty.isFinishing()) {
                return;
            }
            if (targetActtivty.isDestroyed()) {
                return;
            }
            switch (message.what) {
                // Message 1009 only hides the loading dialog.
                case 1009:
                    targetActtivty.dismissLoading();

                    break;
                // Message 1012 carries the check result: arg1 is the callback code and obj the
                // result object; any code other than 1, or a null object, is handled as a failure.
                case 1012:
                    if (message != null) {

                        // On failure the operate_failed toast is shown and the dialog fades out
                        // without calling setResult, so the caller gets RESULT_CANCELED.
                        if ((message.arg1 != 1) || (message.obj == null)) {
                            targetActtivty.dismissLoading();
                            ToastUtils.showToast(targetActtivty.getString(R.string.operate_failed));
                            targetActtivty.finish();
                            targetActtivty.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            // obj must be a TaskDoublePrize. It is stored on the activity because
                            // the receive buttons read prize.isDouble later, when they are tapped.
                            targetActtivty.prize = ((TaskDoublePrize) message.obj);
                            if (targetActtivty.prize == null) {
                                targetActtivty.dismissLoading();
                                ToastUtils.showToast(targetActtivty.getString(R.string.operate_failed));
                                targetActtivty.finish();
                                targetActtivty.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                return;
                            }
                            targetActtivty.dismissLoading();
                            // isDouble "1" selects the invite layout; any other value selects the
                            // alternative layout.
                            if (targetActtivty.prize.isDouble.equals("1")) {
                                targetActtivty.setContentView(R.layout.zzdemo_activity_dialogact_invite);
                                targetActtivty.inviteContainer = ((LinearLayout) targetActtivty.findViewById(R.id.signInviteContanier));
                                targetActtivty.prizeValueText = (TextView) targetActtivty.findViewById(R.id.doublePrizeValue);
                                targetActtivty.friendText = (TextView) targetActtivty.findViewById(R.id.doublePrizeFriend);
                                targetActtivty.prizeText = ((TextView) targetActtivty.findViewById(R.id.doublePrizePrize));
                                targetActtivty.inviteCountText = ((TextView) targetActtivty.findViewById(R.id.doublePrizeIviteCount));
                                targetActtivty.closeImage = ((ImageView) targetActtivty.findViewById(R.id.doublePrizeClose));
                                targetActtivty.inviteListContainer = ((LinearLayout) targetActtivty.findViewById(R.id.doublePrizeIviteList));

                                targetActtivty.inviteHead1 = ((RoundRectImageView) targetActtivty.findViewById(R.id.taskDoubleInviteHead1));
                                targetActtivty.inviteHead2 = ((RoundRectImageView) targetActtivty.findViewById(R.id.taskDoubleInviteHead2));
                                targetActtivty.inviteHead3 = ((RoundRectImageView) targetActtivty.findViewById(R.id.taskDoubleInviteHead3));

                                targetActtivty.inviteImage = ((ImageView) targetActtivty.findViewById(R.id.invite_img));

                                // Dialog height is 50/81 of the screen height and width keeps a
                                // 288:398 ratio. Example: a 1620 px screen gives height 1000 and
                                // width 1000*288/398 = 723 after integer division.
                                targetActtivty.inviteContainer.getLayoutParams().height = (DimenUtils.getScreenHeight() * 50 / 81);
                                targetActtivty.inviteContainer.getLayoutParams().width = (targetActtivty.inviteContainer.getLayoutParams().height * 288 / 398);

                                ((ViewGroup.MarginLayoutParams) targetActtivty.prizeValueText.getLayoutParams()).topMargin = DimenUtils.dp2px(15.0F);
                                ((ViewGroup.MarginLayoutParams) targetActtivty.friendText.getLayoutParams()).topMargin = DimenUtils.dp2px(10.0F);
                                ((ViewGroup.MarginLayoutParams) targetActtivty.prizeText.getLayoutParams()).topMargin = DimenUtils.dp2px(20.0F);

                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetActtivty.closeImage.getLayoutParams();
                                // The centered dialog's bottom edge is half the leftover screen
                                // height plus the dialog height; the close button sits 20dp below
                                // it. Example: screen 1620, dialog 1000 gives 620/2 + 1000 = 1310,
                                // plus 20dp.
                                int height = (DimenUtils.getScreenHeight() - targetActtivty.inviteContainer.getLayoutParams().height) / 2 + targetActtivty.inviteContainer.getLayoutParams().height;
                                layoutParams.topMargin = (height + DimenUtils.dp2px(20.0F));

                                // A reward text containing "eth" or "ETH" switches the invite
                                // image to the eth drawable; other text keeps the image from the
                                // layout.
                                if (targetActtivty.waitPrizeCos.contains("eth") || targetActtivty.waitPrizeCos.contains("ETH")) {
                                    targetActtivty.inviteImage.setImageResource(R.drawable.eth);
                                }
                                // double_prize_value takes the reward text and progressRate,
                                // double_prize_friend takes nickName and dayLeft, and
                                // double_prize_count takes total.
                                targetActtivty.prizeValueText.setText(targetActtivty.getResources()
                                        .getString(R.string.double_prize_value, targetActtivty.waitPrizeCos,
                                                String.valueOf(targetActtivty.prize.progressRate)));
                                targetActtivty.friendText.setText(targetActtivty.getResources()
                                        .getString(R.string.double_prize_friend, targetActtivty.prize.nickName, targetActtivty.prize.dayLeft + ""));
                                targetActtivty.inviteCountText.setText(targetActtivty.getResources()
                                        .getString(R.string.double_prize_count, String.valueOf(targetActtivty.prize.total)));

                                // At most three avatars are shown; a null or empty list leaves all
                                // three heads as the layout defines them.
                                ArrayList<InviteFriendInfoBean> friendList = targetActtivty.prize.inviteFriendList;
                                if (friendList != null && friendList.size() > 0) {
                                    int listCount = 0;
                                    if (friendList.size() <= 3) {
                                        listCount = friendList.size();
                                    } else {
                                        listCount = 3;
                                    }
                                    InviteFriendInfoBean friend = null;

                                    // the last friend goes into the third head, filling towards the first
                                    for (int i = listCount - 1, k = 0; i >= 0; i--, k++) {
                                        // Example with two friends: i=1, k=0 fills head3, then
                                        // i=0, k=1 fills head2, and head1 is left untouched. With
                                        // five friends only indices 2, 1 and 0 are used.
                                        friend = friendList.get(i);

                                        if (k == 0) {
                                            targetActtivty.inviteHead3.setVisibility(View.VISIBLE);
                                            targetActtivty.inviteHead3.loadImage(friend.face, R.drawable.invite_friend_head_bg_default);
                                        } else if (k == 1) {
                                            targetActtivty.inviteHead2.setVisibility(View.VISIBLE);
                                            targetActtivty.inviteHead2.loadImage(friend.face, R.drawable.invite_friend_head_bg_default);
                                        } else {
                                            targetActtivty.inviteHead1.setVisibility(View.VISIBLE);
                                            targetActtivty.inviteHead1.loadImage(friend.face, R.drawable.invite_friend_head_bg_default);
                                        }

                                    }
                                }
                                // Each listener starts lastClickTime at its own creation time and
                                // ignores taps within 500 ms of the last accepted tap. A tap in
                                // the first 500 ms after the layout appears is therefore ignored
                                // too.
                                targetActtivty.closeImage.setOnClickListener(new View.OnClickListener() {

                                    private long lastClickTime = System.currentTimeMillis();

                                    public final void onClick(View view) {

                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();
                                        // Closing here returns the share result, not the receive
                                        // result.
                                        targetActtivty.returnShareResult();
                                    }
                                });
                                // Receive button: builds a RESULT_OK intent whose extras depend on
                                // the source, then closes the dialog.
                                targetActtivty.prizeText.setOnClickListener(new View.OnClickListener() {

                                    private long lastClickTime = System.currentTimeMillis();

                                    public final void onClick(View view) {

                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();
                                        Intent intent = new Intent();
                                        // A source matching none of the three strings gets only
                                        // the isDouble extra.
                                        if (targetActtivty.source.equals("sourcebox")) {
                                            intent.putExtra("boxPos", targetActtivty.boxPos);
                                            intent.putExtra("sourcebox", targetActtivty.source);
                                        }
                                        if (targetActtivty.source.equals("sourcetask")) {
                                            intent.putExtra("taskPos", targetActtivty.taskPos);
                                            intent.putExtra("sourcetask", targetActtivty.source);
                                        }
                                        if (targetActtivty.source.equals("sourcesign")) {
                                            intent.putExtra("shareStatue", false);
                                        }
                                        intent.putExtra("isDouble", targetActtivty.prize.isDouble.equals("1"));
                                        // -1 is Activity.RESULT_OK.
                                        targetActtivty.setResult(-1, intent);


                                        targetActtivty.finish();
                                        // Action 3 is reported after finish; trackAction reads
                                        // only source, so the report still goes out.
                                        targetActtivty.trackAction(3);
                                    }
                                });
                                // Opens InviteFriendActivity for a result with request code
                                // getMode(); onActivityResult turns an OK result from it into a
                                // share result.
                                targetActtivty.inviteListContainer.setOnClickListener(new View.OnClickListener() {

                                    private long lastClickTime = System.currentTimeMillis();

                                    public final void onClick(View view) {

                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();

                                        InviteFriendActivity.Companion companion = InviteFriendActivity.Companion;
                                        InviteFriendActivity.Companion.startForResult((Activity) targetActtivty, InviteFriendActivity.Companion.getMode());

                                        targetActtivty.trackAction(4);

                                    }
                                });

                            } else {
                                // Alternative layout, used whenever isDouble is not "1".
                                targetActtivty.setContentView(R.layout.zzdemo_activity_dialogact_invite_no);
                                targetActtivty.noContainer = ((LinearLayout) targetActtivty.findViewById(R.id.doubleNoContanier));
                                targetActtivty.noCloseImage = ((ImageView) targetActtivty.findViewById(R.id.doubleNoClose));
                                targetActtivty.noText = (TextView) targetActtivty.findViewById(R.id.double_no_txt);
                                targetActtivty.noPrizeText = (TextView) targetActtivty.findViewById(R.id.double_no_prize);
                                targetActtivty.noShowText = (TextView) targetActtivty.findViewById(R.id.double_no_show_no);
                                targetActtivty.receiveText = (TextView) targetActtivty.findViewById(R.id.doubleNoReceive);
                                targetActtivty.rewardText = (TextView) targetActtivty.findViewById(R.id.doubleNoReward);

                                // Height is 373/640 of the screen height and width keeps a 288:373
                                // ratio. The close button sits 20dp below the dialog's bottom
                                // edge, noText is 1/6 of the height down, and noPrizeText is
                                // 138/373 of the height down with a right margin of 110/300 of the
                                // height. Example: a 1280 px screen gives height 746, width 576,
                                // noText margin 124, noPrizeText top 276 and right 273.
                                targetActtivty.noContainer.getLayoutParams().height = (DimenUtils.getScreenHeight() * 373 / 640);
                                targetActtivty.noContainer.getLayoutParams().width = (targetActtivty.noContainer.getLayoutParams().height * 288 / 373);

                                ((ViewGroup.MarginLayoutParams) targetActtivty.noCloseImage.getLayoutParams()).topMargin = (((DimenUtils.getScreenHeight() - targetActtivty.noContainer.getLayoutParams().height) / 2) + targetActtivty.noContainer.getLayoutParams().height + DimenUtils.dp2px(20.0F));
                                ((ViewGroup.MarginLayoutParams) targetActtivty.noText.getLayoutParams()).topMargin = (targetActtivty.noContainer.getLayoutParams().height * 1 / 6 + DimenUtils.dp2px(0.0F));
                                ((ViewGroup.MarginLayoutParams) targetActtivty.noPrizeText.getLayoutParams()).topMargin = (targetActtivty.noContainer.getLayoutParams().height * 138 / 373);
                                ((ViewGroup.MarginLayoutParams) targetActtivty.noPrizeText.getLayoutParams()).rightMargin = (targetActtivty.noContainer.getLayoutParams().height * 110 / 300);
                                // The raw reward text is shown here, with no format string around
                                // it.
                                targetActtivty.noPrizeText.setText(targetActtivty.waitPrizeCos);

                                // When getDoublePrizeToast returns 0, the current time is saved
                                // under "double_prize_toast_" plus the user id before the share
                                // result is returned.
                                targetActtivty.noShowText.setOnClickListener(new View.OnClickListener() {

                                    private long lastClickTime = System.currentTimeMillis();

                                    public final void onClick(View view) {

                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();
                                        if (ConfigManager.getInstance().getDoublePrizeToast() == 0) {
                                            ConfigManager.getInstance().saveLong("double_prize_toast_" + AccountManager.getInstance().getUid(), System.currentTimeMillis());
                                        }

                                        targetActtivty.returnShareResult();
                                    }
                                });
                                // Same result extras as the invite layout's receive button, but no
                                // tracking action is reported.
                                targetActtivty.receiveText.setOnClickListener(new View.OnClickListener() {

                                    private long lastClickTime = System.currentTimeMillis();

                                    public final void onClick(View view) {
                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();
                                        Intent intent = new Intent();
                                        if (targetActtivty.source.equals("sourcebox")) {
                                            intent.putExtra("boxPos", targetActtivty.boxPos);
                                            intent.putExtra("sourcebox", targetActtivty.source);
                                        }
                                        if (targetActtivty.source.equals("sourcetask")) {
                                            intent.putExtra("taskPos", targetActtivty.taskPos);
                                            intent.putExtra("sourcetask", targetActtivty.source);
                                        }
                                        if (targetActtivty.source.equals("sourcesign")) {
                                            intent.putExtra("shareStatue", false);
                                        }
                                        intent.putExtra("isDouble", targetActtivty.prize.isDouble.equals("1"));
                                        targetActtivty.setResult(-1, intent);

                                        targetActtivty.finish();
                                    }
                                });
                                // Closing the alternative layout also returns the share result.
                                targetActtivty.noCloseImage.setOnClickListener(new View.OnClickListener() {
                                    private long lastClickTime = System.currentTimeMillis();

                                    public final void onClick(View view) {
                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();
                                        targetActtivty.returnShareResult();


                                    }
                                });
                                // Reports action 2 before opening the invite screen, whose OK
                                // result is handled in onActivityResult.
                                targetActtivty.rewardText.setOnClickListener(new View.OnClickListener() {
                                    private long lastClickTime = System.currentTimeMillis();

                                    @Override
                                    public void onClick(View view) {
                                        if (System.currentTimeMillis() - lastClickTime < 500) {
                                            return;
                                        }
                                        lastClickTime = System.currentTimeMillis();

                                        targetActtivty.trackAction(2);
                                        InviteFriendActivity.Companion companion = InviteFriendActivity.Companion;
                                        InviteFriendActivity.Companion.startForResult((Activity) targetActtivty, InviteFriendActivity.Companion.getMode());
                                    }
                                });
                            }
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Request code 111; the caller gets boxPos back only when source is "sourcebox".
     */
    public static void startWithBoxPos(Activity activity, String source, String waitPrizeCos, int boxPos) {

        Intent intent = new Intent(activity, TaskDoublePrizeActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("waitPrizeCos", waitPrizeCos);
        intent.putExtra("boxPos", boxPos);
        activity.startActivityForResult(intent, 111);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Request code 112; no position extra is passed, so boxPos and taskPos stay -1.
     */
    public static void start(Activity activity, String source, String waitPrizeCos) {

        Intent intent = new Intent(activity, TaskDoublePrizeActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("waitPrizeCos", waitPrizeCos);
        activity.startActivityForResult(intent, 112);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Request code 113; the caller gets taskPos back only when source is "sourcetask".
     */
    public static void startWithTaskPos(Activity activity, String source, String waitPrizeCos, int taskPos) {

        Intent intent = new Intent(activity, TaskDoublePrizeActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("waitPrizeCos", waitPrizeCos);
        intent.putExtra("taskPos", taskPos);
        activity.startActivityForResult(intent, 113);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets up the launch state, then starts the check request whose result drives the layout
     * choice.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needs to run before any setContentView; the layout is only set later, in PrizeHandler.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before the request is queued so the callback can find it.
        handler = new PrizeHandler(this);
        // Each extra is read only when present; otherwise the field keeps its declared default.
        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null) && (this.getIntent().getExtras().containsKey("source"))) {
            source = getIntent().getExtras().getString("source");
        }
        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null) && (this.getIntent().getExtras().containsKey("waitPrizeCos"))) {
            waitPrizeCos = getIntent().getExtras().getString("waitPrizeCos");
        }
        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null) && (this.getIntent().getExtras().containsKey("boxPos"))) {
            boxPos = getIntent().getExtras().getInt("boxPos");
        }
        if ((this.getIntent() != null) && (this.getIntent().getExtras() != null) && (this.getIntent().getExtras().containsKey("taskPos"))) {
            taskPos = getIntent().getExtras().getInt("taskPos");
        }
        // The loading dialog stays up until PrizeHandler handles the result, or until onDestroy.
        ensureLoadingDialog();
        ensureLoadingDialog();
        if ((!loadingManager.isShowing)) {
            loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
        }

        // The callback only packs the code and result into message 1012, so all view work happens
        // on the handler's thread.
        TaskDoubleCheckMsg checkMsg = new TaskDoubleCheckMsg(new AsyncActionCallback() {
            public final void onResult(int code, Object result) {

                PrizeHandler prizeHandler = TaskDoublePrizeActivity.this.handler;
                // the handler is cleared once the activity is destroyed
                if (prizeHandler == null) {
                    return;
                }
                Message message = prizeHandler.obtainMessage();
                message.what = 1012;
                message.obj = result;
                message.arg1 = code;
                prizeHandler.sendMessage(message);
            }
        });
        // Queues the request, then reports action 1 for the dialog being opened.
        HttpManager.getInstance().add(checkMsg);
        this.trackAction(1);
    }

    /**
     * Only a RESULT_OK coming back from the InviteFriendActivity request closes this dialog with a
     * share result; any other result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            InviteFriendActivity.Companion companion = InviteFriendActivity.Companion;
            if (requestCode == InviteFriendActivity.Companion.getMode()) {
                returnShareResult();
            }
        }
    }

    /**
     * Reports "shareStatue" true with RESULT_OK to the caller and closes the dialog.
     */
    final void returnShareResult() {
        Intent intent = new Intent();
        intent.putExtra("shareStatue", true);
        this.setResult(-1, intent);
        this.finish();
    }

    /**
     * Returns true only when a showing dialog was hidden. The manager is then nulled, so the later
     * call from onDestroy returns false.
     */
    private boolean dismissLoading() {

        if ((loadingManager != null) && (loadingManager.isShowing)) {
            loadingManager.hideLoading();
            loadingManager = null;
            return true;
        }
        return false;
    }

    /**
     * Creates the loading manager on first use and keeps reusing it until dismissLoading drops it.
     */
    private final void ensureLoadingDialog() {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager((Activity) this);
        }
    }

    /**
     * Pending messages are removed and the handler is nulled, so a late network callback finds no
     * handler and returns without posting.
     */
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Set by PrizeHandler from message 1012 and read by the receive buttons when they build their
     * result.
     */
    TaskDoublePrize prize;

    /**
     * Reports event "shorts_invite_double" with the action and a source code: 3 for "sourcebox", 2
     * for "sourcetask", 1 for "sourcesign". Any other source reports nothing. Action codes used in
     * this class: 1 open, 2 reward tap, 3 receive tap, 4 invite list tap.
     */
    final void trackAction(int action) {
        if (source.equals("sourcebox")) {
            BaseTracerImpl tracerUtil = new BaseTracerImpl("shorts_invite_double");
            tracerUtil.set("action", action);
            tracerUtil.set("source", 3);
            tracerUtil.report();
        }
        if (source.equals("sourcetask")) {
            BaseTracerImpl tracerUtil = new BaseTracerImpl("shorts_invite_double");
            tracerUtil.set("action", action);
            tracerUtil.set("source", 2);
            tracerUtil.report();
        }
        if (source.equals("sourcesign")) {
            BaseTracerImpl tracerUtil = new BaseTracerImpl("shorts_invite_double");
            tracerUtil.set("action", action);
            tracerUtil.set("source", 1);
            tracerUtil.report();
        }
    }

    /**
     * The back key does nothing, so the dialog closes only through its buttons, a failed check, or
     * an OK result from the invite screen.
     */
    public void onBackPressed() {
    }
}
