/*
 * Shows the result screen after a dance round. onCreate reads the round's score, combo, level and
 * calorie from BodyDanceDataManager, and onCreateView fills a shareable score card with them. On
 * the first resume the page sends the result to the server and animates the score, combo and level
 * badge with sounds. Buttons lead to sharing an image of the card, publishing the video, going
 * back to edit, dancing again or leaving, and most of them are logged through reportAction.
 * EventBus events close the activity and clear the shared dance data; the registration made in
 * onCreate is undone in onDestroy.
 */
package com.cmcm.bodydance.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceVideoActivity;
import com.cmcm.bodydance.dialog.BodyDanceCardDialog;
import com.cmcm.bodydance.dialog.BodyDanceExitDialog;
import com.cmcm.bodydance.msg.BodyDanceResultMsg;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.bodydance.msg.bean.BodyDanceReportBean;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.fragment.BodydanceShareFragment;
import com.cmcm.cmlive.activity.fragment.EditBaseFra;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.shorts.R;
import com.cmcm.user.BodyDanceRankTopRefresher;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * Several click handlers and notifyEditFinish cast the host to VideoEditActivity, so the host is
 * expected to be one; every click on this page is handled by onClick.
 */
public class BodyDanceFinishFra extends EditBaseFra implements View.OnClickListener {
    /**
     * Action codes sent as the action field of the result trace, telling which control the user
     * pressed.
     */
    static final int TYPE_AGAIN = 2;
    static final int TYPE_BACK_EDIT = 1;
    static final int TYPE_DIALOG_CLOSE = 5;
    static final int TYPE_DIALOG_TAB = 6;
    static final int TYPE_SHARE_DIALOG = 7;
    /**
     * Drawn into a bitmap when sharing, so the shared image shows whatever this container displays
     * at that moment.
     */
    private View shareContainer;// 分享内容容器
    private View rootView;// 本页面根视图
    private LinearLayout guideLayout;// 引导页
    private ViewStub guideStub;
    private TextView guideReadyButton;
    BodyDanceCardDialog cardDialog;// 报告卡片对话框
    BodyDanceReportBean reportBean;// 报告
    private View rankContainer;
    private BodyDanceRankTopRefresher rankRefresher;
    private BodydanceShareFragment shareFragment;
    private BaseMediaHelper.EditVideoInfo editVideoInfo;
    public VideoDataInfo videoInfo;
    private String draftId;
    /**
     * True only for the run that found the config flag still unset. In that run the tab and post
     * controls are hidden, no server result request is sent, and the trace reports isnew as 1.
     */
    private boolean isGuideShown;// 本次是否展示引导页

    /**
     * Copied from the download bean in onCreate. score is where the first count-up ends and
     * finalScore where the combo roll ends. level indexes levelDrawables and levelLetters, so it
     * must stay within 0 to 3.
     */
    int finalScore, combo, level, score;// 得分、连击、评级、分数
    /**
     * Index 0 holds the result page views and index 1 the copies on the share card inside
     * shareContainer; scoreTexts, comboTexts and calorieTexts use the same split.
     */
    ImageView scoreImageViews[] = new ImageView[2];// 得分评级图标
    TextView scoreTexts[] = new TextView[2], comboTexts[] = new TextView[2];// 得分、连击文字
    AsyncCircleImageView avatarView;// 头像
    private TextView shareText, shareButton;// 分享文案、分享按钮
    private String calorie;// 卡路里
    private TextView[] calorieTexts = new TextView[2];// 卡路里文案
    ImageView comboIcon;// 连击图标
    /**
     * Ordered from lowest to highest grade, so level 0 maps to C and level 3 to S; levelLetters
     * keeps the same order for the letter sent to the server.
     */
    int[] levelDrawables = new int[]{R.drawable.body_dance_issue_c, R.drawable.body_dance_issue_b,
            R.drawable.body_dance_issue_a, R.drawable.body_dance_issue_s};
    private String[] levelLetters = new String[]{"C", "B", "A", "S"};

    /**
     * Created in onCreateView and released in onDestroy; playSound refers to its sounds by the ids
     * 1 to 4, in the order they are loaded.
     */
    private SoundPool soundPool;// 声音播放
    private ShareDialogFragment shareDialog;// 我的分享对话框
    private BodyDanceExitDialog exitDialog;// 跳舞完成的新确认dialog
    /**
     * Set in onResume and cleared in onPause; playSound checks it so that delayed animation
     * callbacks stay silent once the page is in the background.
     */
    boolean isResumed = false;// 标志fra是否处于前台

    /**
     * Attaches an empty Bundle, so getArguments() is non-null, but the VideoDataInfo,
     * EditVideoInfo and draft_id keys are absent unless the caller adds them.
     */
    public static BodyDanceFinishFra newInstance() {
        BodyDanceFinishFra fra = new BodyDanceFinishFra();
        Bundle bundle = new Bundle();
        fra.setArguments(bundle);
        return fra;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide is shown once. The first run finds the flag false, stores true and marks this
        // instance; every later instance skips the guide.
        if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
            ConfigManager.getInstance().saveBoolean("config_show_bodydance_guide", true);
            isGuideShown = true;// 是引导运行第一次展示引导标记
        }

        dirty = true;
        EventBus.getDefault().register(this);// eventbus 事件注册
        // Reads the finished round from the shared data manager. calorie is kept as a string, the
        // form in which it goes into the format strings, the trace and the server message.
        BodyDanceDownLoadBean downInfo = BodyDanceDataManager.getInstance().getDownloadBean();
        level = downInfo.levelToInt();
        score = downInfo.score;
        calorie = "" + downInfo.calorie;
        combo = downInfo.combo;
        finalScore = downInfo.finalScore;// 取出本次跳舞结果
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载完成布局
        if (rootView == null) {
            // Inflated only once and reused if onCreateView runs again, so the lookups below
            // always search the same view tree.
            rootView = inflater.inflate(R.layout.fra_body_dance_finish, container, false);
        }
        shareContainer = rootView.findViewById(R.id.body_dance_share_container);
        shareButton = (TextView) rootView.findViewById(R.id.body_dance_fin_share);

        // 引导首页判断
        if (isGuideShown) {
            rootView.findViewById(R.id.body_dance_fin_tab).setVisibility(View.GONE);
            rootView.findViewById(R.id.body_dance_fin_post_layout).setVisibility(View.GONE);
            // A ViewStub can be inflated only once, so the guide is inflated only while
            // guideLayout is still null.
            if (guideLayout == null) {
                guideStub = (ViewStub) rootView.findViewById(R.id.fra_body_dance_finish_guide_stub);
                guideLayout = (LinearLayout) guideStub.inflate();
            }
            guideReadyButton = (TextView) rootView.findViewById(R.id.body_dance_guide_ready_btn);
            guideReadyButton.setOnClickListener(this);
            shareButton.setVisibility(View.GONE);// 引导不需要分享
        }

        // 得分评级图标
        scoreImageViews[0] = (ImageView) rootView.findViewById(R.id.body_dance_fin_score_iv);
        scoreImageViews[1] = (ImageView) rootView.findViewById(R.id.body_dance_share_score_iv);
        scoreTexts[0] = (TextView) rootView.findViewById(R.id.body_dance_fin_score_tv);
        scoreTexts[1] = (TextView) rootView.findViewById(R.id.body_dance_share_score_tv);
        comboTexts[0] = (TextView) rootView.findViewById(R.id.body_dance_fin_combo_tv);
        comboTexts[1] = (TextView) rootView.findViewById(R.id.body_dance_share_combo_tv);
        shareText = (TextView) rootView.findViewById(R.id.body_dance_share_text);
        calorieTexts[0] = (TextView) rootView.findViewById(R.id.body_dance_fin_calorie_tv);
        calorieTexts[1] = (TextView) rootView.findViewById(R.id.body_dance_share_calorie_tv);
        comboIcon = (ImageView) rootView.findViewById(R.id.body_dance_fin_combo_iv);
        avatarView = (AsyncCircleImageView) rootView.findViewById(R.id.body_dance_share_avatar);
        rootView.findViewById(R.id.body_dance_fin_tab).setOnClickListener(this);
        rootView.findViewById(R.id.body_dance_fin_close).setOnClickListener(this);

        shareButton.setOnClickListener(this);
        rootView.findViewById(R.id.body_dance_fin_back).setOnClickListener(this);
        rootView.findViewById(R.id.body_dance_fin_again).setOnClickListener(this);
        rootView.findViewById(R.id.body_dance_fin_post).setOnClickListener(this);

        // The share card gets its final values right away, while the result page views at index 0
        // are filled or animated in onResume.
        scoreImageViews[1].setImageResource(levelDrawables[level]);
        scoreTexts[1].setText(finalScore + "");
        comboTexts[1].setText("X" + combo);
        // The share text is formatted with the current account's nick name and the dance name from
        // the download bean.
        shareText.setText(act.getResources().getString(R.string.body_dance_share_tips,
                AccountManager.getInstance().getCurrentAccount().nickName,
                BodyDanceDataManager.getInstance().getDownloadBean().name));
        calorieTexts[0].setText(act.getResources().getString(R.string.body_dance_fin_calorie, calorie));
        calorieTexts[1].setText(act.getResources().getString(R.string.body_dance_fin_calorie, calorie));
        avatarView.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
        rankContainer = rootView.findViewById(R.id.body_dance_rank_container);

        // 排行榜
        rankRefresher = new BodyDanceRankTopRefresher(getActivity(), rankContainer, false);
        rankRefresher.topView.setBackground(
                rankRefresher.context.getResources().getDrawable(R.drawable.bg_body_dance_rank_top_white));
        rankRefresher.updateView.setBackground(
                rankRefresher.context.getResources().getDrawable(R.drawable.bg_body_dance_rank_top_white));
        BodyDanceRankTopRefresher.sendRankQuery(rankRefresher.context, false);

        // 构造声音播放队列
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to 10 streams can play at once, on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Load order matters here. playSound uses id 1 for the count-up sound, 2 for a C grade, 3
        // for A or B and 4 for S.
        soundPool.load(getContext(), R.raw.body_dance_fin_calc_score, 1);// 得分、经验增加
        soundPool.load(getContext(), R.raw.body_dance_fin_getc, 2);// C级得分
        soundPool.load(getContext(), R.raw.body_dance_fin_getab, 3);// A、B级得分
        soundPool.load(getContext(), R.raw.body_dance_fin_gets, 4);// S级得分
        // A missing key leaves videoInfo, editVideoInfo or draftId null. draftId goes to
        // BodydanceShareFragment and editVideoInfo to the exit dialog.
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoInfo = bundle.getParcelable("VideoDataInfo");
            editVideoInfo = bundle.getParcelable("EditVideoInfo");
            draftId = bundle.getString("draft_id");
        }
        return rootView;
    }

    /**
     * 弹出退出的dialog
     */
    private void showExitDialog() {
        // Shows the retention dialog only while the activity is alive, and dismisses any earlier
        // one first so two never stack. It is reached only from showLeaveDialog after reportBean
        // and its stay data were checked, and the getStay() call below depends on that check.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (!getActivity().isFinishing()) {
                if (exitDialog != null) {// 销毁上一个exitdialog
                    exitDialog.dismiss();
                    exitDialog = null;
                }
                exitDialog = new BodyDanceExitDialog();
                // The dialog keeps a reference back to this fragment, and its onExit callback
                // leads to exitFragment.
                exitDialog.finishFragment = this;
                // The stay total is multiplied by 9L, so the product is computed as a long.
                exitDialog.show(getActivity().getSupportFragmentManager(),
                        reportBean.getStay().getTotal() * 9L, editVideoInfo, new BodyDanceExitDialog.OnControlListener() {
                            @Override
                            public void onExit() {
                                exitFragment();
                            }
                        });

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch except post and the guide ready button first logs the pressed control
        // through reportAction.
        switch (v.getId()) {
            case R.id.body_dance_fin_tab:
                reportAction(TYPE_DIALOG_TAB);// 上报点了退出
                // Asks before leaving. The dialog is kept in confirmDialog, which the No button
                // and the dismiss listener both reset to null.
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.body_dance_dialog_tab));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {// 确定退出
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes finishes the activity and broadcasts FinishRecorder, which this
                        // fragment also receives. When the host is a VideoEditActivity, it then
                        // resumes the generate queue.
                        if (getActivity() != null) {
                            getActivity().finish();// 关闭界面
                            EventBus.getDefault().post(new FinishRecorder());// 发退出eventbus消息
                            if (getActivity() instanceof VideoEditActivity) {
                                ((VideoEditActivity) getActivity()).resumeGenerate();// 激活提交队列
                            }
                        }

                        // When battleMode is 1 the song picker is opened again through
                        // launchWithBattle. release() then clears the shared dance data whatever
                        // the mode.
                        if (BodyDanceDataManager.getInstance().battleMode == 1) {// 重新打开选歌界面
                            DanceMusicActivity.launchWithBattle(act, "", "", null);
                        }
                        BodyDanceDataManager.getInstance().release();// 清除跳舞数据
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInter, int which) {
                        if (confirmDialog == null)
                            return;
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                confirmDialog = builder.create();
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        confirmDialog = null;
                    }
                });
                confirmDialog.show();

                break;
            // Builds a share image from the card. shareContainer is drawn at its measured size
            // into an ARGB_8888 bitmap and saved through CaptureShare. The returned value is
            // handed to the share dialog as captureUrl, with an empty shareUrl. This needs the
            // container to have been laid out already.
            case R.id.body_dance_fin_share:
                reportAction(TYPE_SHARE_DIALOG);
                shareDialog = ShareDialogFragment.newInstance(518);
                shareDialog.shareType = 522;
                shareDialog.shareFrom = 1;
                Bitmap bitmap = Bitmap.createBitmap(shareContainer.getMeasuredWidth(), shareContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                shareContainer.draw(canvas); // 绘制分享图
                // This local VideoDataInfo shadows the videoInfo field, which is left unchanged.
                VideoDataInfo videoInfo = new VideoDataInfo();
                videoInfo.captureUrl = CaptureShare.saveBitmap(bitmap);
                videoInfo.shareUrl = "";
                shareDialog.videoInfo = videoInfo;
                shareDialog.shareFrom = 1;
                shareDialog.show(getActivity().getSupportFragmentManager(), "ShareDialog");
                break;
            case R.id.body_dance_fin_close:
                reportAction(TYPE_DIALOG_CLOSE);
                showLeaveDialog();// 展示离开界面
                break;
            case R.id.body_dance_fin_again:
                reportAction(TYPE_AGAIN);// 上报点了再来一次
                // Dance again: resumes generation and undoes the setReport(true) made at the end
                // of onResume. The activity then finishes with result code 1.
                if (getActivity() != null) {// 恢复生成任务，重新开始
                    ((VideoEditActivity) getActivity()).resumeGenerate();
                    BodyDanceDataManager.getInstance().setReport(false);
                    getActivity().setResult(1);
                    getActivity().finish();
                }
                break;
            case R.id.body_dance_fin_post:
                // 发布按钮
                if (shareFragment == null) {
                    shareFragment = BodydanceShareFragment.newInstance(draftId);
                    shareFragment.useBodyDanceType();
                    shareFragment.shareMode = 1;
                    shareFragment.finishFragment = this;
                    shareFragment.shareTarget = 1;
                }

                // Publishing is offered only while the host has a generate task, because the
                // output path is read from that task's recording helper. The cover bitmap and the
                // round's stats are passed along with it.
                if (((VideoEditActivity) getActivity()).generateTask != null) {
                    shareFragment.coverBitmap = ((VideoEditActivity) getActivity()).getDrawingCacheBitmap();
                    shareFragment.showShare(getActivity().getSupportFragmentManager(), "ShareDialog",
                            ((VideoEditActivity) getActivity()).editVideoInfo,
                            ((VideoEditActivity) getActivity()).generateTask.client.getMediaRecHelper().getOutputPath(),
                            new BodydanceShareFragment.ReportPublishBean(BodyDanceDataManager.getInstance().getDanceIndex(),
                                    level, score, calorie, combo, isGuideShown));
                }
                break;
            case R.id.body_dance_fin_back:
                reportAction(TYPE_BACK_EDIT);// 上报点了返回编辑
                // Going back to edit needs a live VideoEditActivity with a mediaEditHelper. It
                // opens DanceVideoActivity with the host's edit data, an empty output path when
                // there is no generate task, and the round's stats, then pauses all sounds.
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    if (getActivity() instanceof VideoEditActivity
                            && ((VideoEditActivity) getActivity()).mediaEditHelper != null) {
                        VideoEditActivity videoEditActivity = (VideoEditActivity) getActivity();
                        if (videoEditActivity.mediaEditHelper != null) {
                            // 跳入编辑界面
                            DanceVideoActivity.start((VideoEditActivity) getActivity(),
                                    videoEditActivity.editType, videoEditActivity.editVideoInfo,
                                    videoEditActivity.generateTask == null ? "" : videoEditActivity.generateTask.client.getMediaRecHelper().getOutputPath(),
                                    new BodydanceShareFragment.ReportPublishBean(BodyDanceDataManager.getInstance().getDanceIndex(),
                                            level, score, calorie, combo, isGuideShown), videoEditActivity.draftId);
                        }
                        if (soundPool != null) {// 暂停声音
                            soundPool.autoPause();
                        }
                    }
                }
                break;
            case R.id.body_dance_guide_ready_btn:// 引导页准备好了按钮
                // Posts FinishSelfEvent, which this registered fragment also handles by finishing
                // the activity and releasing the dance data. It then opens the song picker and
                // finishes the activity.
                if (getActivity() != null) {// 进跳舞界面开跳
                    EventBus.getDefault().post(new ShortVidFra.FinishSelfEvent(false));// fin.fra自己先关
                    DanceMusicActivity.launch(act);
                    getActivity().finish();// 本界面销毁
                }
                break;
            default:
                break;
        }
    }

    public final void notifyEditFinish() {
        // Asks the host VideoEditActivity to publish the video, only while act is neither
        // finishing nor destroyed.
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            ((VideoEditActivity) act).publishVideo(1, true);
        }
    }

    /**
     * 上报跳舞结果
     *
     * @param action：上报动作标志
     */
    private void reportAction(int action) {
        // Sends one shorts_bodydance_result trace per call. level is sent one-based, so a C grade
        // (level 0) is reported as 1 and S as 4.
        new BaseTracerImpl("shorts_bodydance_result")
                .put("bgm", BodyDanceDataManager.getInstance().getDanceIndex()).put("score", score)
                .put("level", level + 1).put("cal", calorie).put("action", action)
                .put("cal", calorie).put("isnew", isGuideShown ? 1 : 2).put("combo", combo)
                .report();
    }

    @Override
    public final void onPrepare() {
        // A prepare call from the base class leads to the leave dialog.
        super.onPrepare();
        showLeaveDialog();
    }

    /**
     * 结束本fra
     */
    public void onEventMainThread(FinishRecorder msg) {
        // EventBus runs onEventMainThread handlers on the main thread. This one finishes the host
        // activity when FinishRecorder is posted, as happens after the tab confirmation.
        getActivity().finish();
    }

    /**
     * 结束本fra及其他fra
     */
    public void onEventMainThread(ShortVidFra.FinishSelfEvent msg) {
        // Also triggered by this fragment's own posts from exitFragment and the guide button; a
        // null event is ignored.
        if (msg != null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            BodyDanceDataManager.getInstance().release();// 清除跳舞数据
        }
    }

    @Override
    public void onDestroy() {
        // Releases the sound pool and nulls it so playSound stops. It also undoes the EventBus and
        // rank registrations made in onCreate and onCreateView.
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        EventBus.getDefault().unregister(this);
        rankRefresher.unregister();
    }

    /**
     * 弹出离开对话框
     */
    private void showLeaveDialog() {
        FragmentActivity activity = getActivity();
        // Nothing is shown once the host is gone, finishing or destroyed, or when it is not a
        // VideoEditActivity.
        if (activity == null || act.isFinishing()) {
            return;
        }

        if (act.isDestroyed()) {
            return;
        }

        if (activity instanceof VideoEditActivity) {// 是编辑界面才弹dialog
            // When the server report asks for a double stay, the retention dialog is used. Without
            // a report, as in guide mode where none is requested, a plain confirm is shown
            // instead.
            if (reportBean != null && reportBean.getStay() != null && reportBean.getStay().isShowDoubleStay()) {// 需要展示挽留弹窗
                showExitDialog();
            } else {
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.body_dance_dialog_leave));// 离开
                // Yes leaves through exitFragment; No and dismissal reset confirmDialog.
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {// 确定退出
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitFragment();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInter, int which) {
                        if (confirmDialog == null)
                            return;
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                confirmDialog = builder.create();
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        confirmDialog = null;
                    }
                });
                confirmDialog.show();
            }
        }
    }

    /**
     * 退出fragment
     */
    public final void exitFragment() {
        // Posts FinishSelfEvent first, so the other registered subscribers close too. This
        // fragment receives it as well, which finishes the activity and releases the dance data.
        // After that, the generate queue of a VideoEditActivity host is resumed.
        if (getActivity() != null) {
            // 发送finish自己的广播
            EventBus.getDefault().post(new ShortVidFra.FinishSelfEvent(false));// fin.fra自己先关
            getActivity().finish();// 本界面销毁
            if (getActivity() instanceof VideoEditActivity) {
                ((VideoEditActivity) getActivity()).resumeGenerate();// 激活提交队列
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag silences sounds from callbacks that run after the page goes to the
        // background.
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        BodyDanceDataManager manager = BodyDanceDataManager.getInstance();
        // The report flag is set at the end of the first onResume. A later resume therefore shows
        // the final score, X combo and badge at once, with no request and no animation.
        boolean report = manager.downloadBean != null && manager.downloadBean.report;// 判断本报告是否已加载
        if (report) {
            scoreImageViews[0].setImageResource(levelDrawables[level]);
            scoreTexts[0].setText("" + finalScore);
            comboTexts[0].setText("X" + combo);
            return;
        }

        // 请求服务器获得报告
        if (!isGuideShown) {
            BodyDanceResultMsg msg = new BodyDanceResultMsg(BodyDanceDataManager.getInstance().getDownloadBean().index, finalScore + "",
                    levelLetters[level], calorie, combo + "", new AsyncActionCallback() {
                @Override
                public void onResult(int code, final Object data) {
                    if (code == 1) {
                        MainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    if (!getActivity().isDestroyed()) {
                                        if (data != null && data instanceof BodyDanceReportBean) {// 服务器端下发数据
                                            BodyDanceReportBean bean = (BodyDanceReportBean) data;
                                            // A report with a card URL is stored in reportBean,
                                            // which later decides which leave dialog appears. The
                                            // card dialog is created once and shown only when both
                                            // the card URL and the target URL are non-empty,
                                            // together with a toolcard trace of action 2.
                                            if (bean.getCardUrl() != null) {
                                                reportBean = bean;
                                                if (cardDialog == null) {
                                                    cardDialog = new BodyDanceCardDialog(getContext());
                                                }
                                                BodyDanceCardDialog dialog = cardDialog;
                                                dialog.reportBean = reportBean;
                                                // 卡片地址和跳转地址都有才展示卡片
                                                if (dialog.reportBean != null && !TextUtils.isEmpty(dialog.reportBean.getCardUrl())
                                                        && !TextUtils.isEmpty(dialog.reportBean.getToUrl())) {
                                                    ImageLoader.getInstance().displayImage(dialog.reportBean.getCardUrl(), dialog.cardImage);
                                                    new BaseTracerImpl("shorts_bodydance_toolcard")
                                                            .put("tooltype", dialog.reportBean.getCard()).put("action", 2)
                                                            .report();
                                                    dialog.show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }, 500);
                    }
                }
            });
            HttpManager.getInstance().add(msg);// 上报跳舞结果
        }
        // Posted to the root view so the work runs later on the UI thread; the badge's width and
        // height are read there to center the scale pulse.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // With a positive score, combo and score count up together over 1500 ms. After 500
                // ms the score rolls on to finalScore if there is a combo, and then the badge
                // pulses with a grade sound. Example: with score 800, combo 12 and finalScore 950,
                // the page shows 0 to 800 and X0 to X12 in 1.5 s, pauses 0.5 s, then rolls 800 to
                // 950 in 1.5 s.
                if (score > 0) {// 有得分
                    // 连击数字动画
                    ValueAnimator valueAnimator1 = ValueAnimator.ofInt(combo);
                    valueAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            comboTexts[0].setText("X" + animation.getAnimatedValue());
                        }
                    });
                    // 分数数字动画
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(score);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            scoreTexts[0].setText("" + animation.getAnimatedValue());
                        }
                    });
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(valueAnimator1, valueAnimator);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            playSound(1);// 分数滚动音效
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            MainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The combo icon is visible only while the score rolls from
                                    // score to finalScore.
                                    if (combo > 0) {// 有连击，分数继续滚到最终成绩
                                        ValueAnimator valueAnimator = ValueAnimator.ofInt(score, finalScore);
                                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                scoreTexts[0].setText("" + animation.getAnimatedValue());
                                            }
                                        });
                                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                comboIcon.setVisibility(View.VISIBLE);
                                                playSound(1);// 分数滚动音效
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                comboIcon.setVisibility(View.GONE);
                                                scoreImageViews[0].setImageResource(levelDrawables[level]);
                                                View target = scoreImageViews[0];
                                                // Scales the badge to 110% about its center. With
                                                // 200 ms and two reverse repeats it plays three
                                                // runs, grow, shrink and grow, about 600 ms in all.
                                                ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                                                        target.getWidth() / 2, target.getHeight() / 2);
                                                scaleAnim.setDuration(200);
                                                scaleAnim.setRepeatCount(2);
                                                scaleAnim.setRepeatMode(ValueAnimator.REVERSE);
                                                target.setAnimation(scaleAnim);
                                                scaleAnim.start();
                                                // Sound by grade: level 0 plays id 2, levels 1 and 2
                                                // play id 3, level 3 plays id 4, and any other value
                                                // falls back to id 2.
                                                switch (level) {
                                                    case 0:
                                                        playSound(2);// 鼓励声
                                                        break;
                                                    case 1:
                                                    case 2:
                                                        playSound(3);// 鼓励声
                                                        break;
                                                    case 3:
                                                        playSound(4);// 鼓励声
                                                        break;
                                                    default:
                                                        playSound(2);// 鼓励声
                                                        break;
                                                }
                                            }
                                        });
                                        valueAnimator.setDuration(1500);
                                        valueAnimator.start();
                                    } else {
                                        // Without a combo, the count-up ends at score and the
                                        // badge is revealed with no second roll.
                                        scoreImageViews[0].setImageResource(levelDrawables[level]);
                                        View target = scoreImageViews[0];
                                        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                                                target.getWidth() / 2, target.getHeight() / 2);
                                        scaleAnim.setDuration(200);
                                        scaleAnim.setRepeatCount(2);
                                        scaleAnim.setRepeatMode(ValueAnimator.REVERSE);
                                        target.setAnimation(scaleAnim);
                                        scaleAnim.start();
                                        switch (level) {
                                            case 0:
                                                playSound(2);// 鼓励声
                                                break;
                                            case 1:
                                            case 2:
                                                playSound(3);// 鼓励声
                                                break;
                                            case 3:
                                                playSound(4);// 鼓励声
                                                break;
                                            default:
                                                playSound(2);// 鼓励声
                                                break;
                                        }
                                    }
                                }
                            }, 500);
                        }
                    });
                    animatorSet.setDuration(1500);
                    animatorSet.start();
                } else {
                    // A score of zero or less skips the counting. finalScore and the combo are
                    // shown at once, followed by the same badge pulse and grade sound.
                    scoreTexts[0].setText("" + finalScore);
                    comboTexts[0].setText("X" + combo);
                    scoreImageViews[0].setImageResource(levelDrawables[level]);
                    View target = scoreImageViews[0];
                    ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                            target.getWidth() / 2, target.getHeight() / 2);
                    scaleAnim.setDuration(200);
                    scaleAnim.setRepeatCount(2);
                    scaleAnim.setRepeatMode(ValueAnimator.REVERSE);
                    target.setAnimation(scaleAnim);
                    scaleAnim.start();
                    switch (level) {
                        case 0:
                            playSound(2);// 鼓励声
                            break;
                        case 1:
                        case 2:
                            playSound(3);// 鼓励声
                            break;
                        case 3:
                            playSound(4);// 鼓励声
                            break;
                        default:
                            playSound(2);// 鼓励声
                            break;
                    }
                }
            }
        });
        // Marks the report as handled, so later resumes take the early return above; the again
        // button sets it back to false.
        BodyDanceDataManager.getInstance().setReport(true);
    }

    void playSound(int id) {
        // Plays a loaded sound once at full volume, only when the pool exists and the page is
        // resumed.
        if (soundPool != null && isResumed) {
            soundPool.play(id, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /**
     * Empty marker event posted when the user confirms leaving in the tab dialog;
     * onEventMainThread(FinishRecorder) finishes the activity when it arrives.
     */
    public static class FinishRecorder {
    }
}
