/*
 * Drives one page of a vertical short-video player. It binds the author, the like, comment and
 * share counters, the spinning music disc, the community and event banners and the gift panel to
 * the feed and video info held by the parent class, and onClick routes taps to the login, tag,
 * music, gift and duet flows. A java.util.Timer polls playback; each tick is posted to the main
 * thread, where it moves the seek bar and loops the video at its end. Pausing and destroying the
 * page send a play-stats trace built from that same state. onCreateView and initViews must run
 * before any other method, because they bind every view that the rest of the code touches. The
 * feed fetched in onInitExtras supplies the comment mode, the presenters and the gift manager, and
 * the guide pop-ups are gated by ConfigManager flags and delayed runnables that onDestroy removes.
 */
package com.torrovex.cmvideo.chat.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.msg.BodyDanceInfoMsg;
import com.cmcm.cmlive.activity.ActivityDetailActivity;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.cmlive.activity.dialog.NewUserEffectGuideDialog;
import com.cmcm.cmlive.activity.dialog.ShortDownLoadDialog;
import com.cmcm.cmlive.activity.dialog.VideoInputDialog;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.IPlayerFragment;
import com.cmcm.cmlive.activity.popwindow.PosterGuidePopWindow;
import com.cmcm.dynamic.model.CommentMessage;
import com.cmcm.dynamic.presenter.CommentPresenter;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.ShortVideoReporter;
import com.cmcm.dynamic.presenter.bo.ActivityBO;
import com.cmcm.dynamic.presenter.bo.CommentBO;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.view.fragment.ShortVideoCommentFragment;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.widget.GodCommentView;
import com.cmcm.game.trivia.view.PersonlTriviaActivity;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.view.card.CommentLinearLayout;
import com.cmcm.kewlplayer.KewlPlayerVideoSeekBar;
import com.cmcm.milliondance.activity.MillionDanceHallActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.DownLoadVideoManager;
import com.cmcm.shortvideo.gift.ShortGiftViewManager;
import com.cmcm.shortvideo.gift.ShortGiftWorkManager;
import com.cmcm.shortvideo.presenter.ShareCountPresenter;
import com.cmcm.shortvideo.presenter.ShortVidReporter;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.CMSVideoShotUploader;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.TagMatcher;
import com.cmcm.util.UIUtil;
import com.cmcm.util.UserUtils;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.MarqueeTextView;
import com.cmcm.view.PressAlphaImageView;
import com.cmcm.view.VideoGuideLayout;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.meicam.nvcheez.draft.model.BaseModel;
import com.meicam.nvcheez.utils.ReportUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import util.CircleBitmapDisplayer;

/**
 * As the input-dialog listener, this page receives the typed comment text through onInputChanged
 * and onSend. As the ShareCountPresenter listener, it receives count updates through
 * onCountChanged, which sends them on to setShareCount.
 */
public class ChatFraShortVideo extends ChatFraCommon implements VideoInputDialog.OnInputListener,
        ShareCountPresenter.OnShareCountListener {
    /**
     * A small holder that pairs a permission name with a type code; permissionType is 0 until a
     * caller sets it.
     */
    public static class PermissionBean {
        public String permissionName;
        public int permissionType = 0;

        public PermissionBean(String permissionName) {
            this.permissionName = permissionName;
        }
    }

    /**
     * The screen position of the community entrance icon at the last layout pass. The global
     * layout listener compares against it so that the guide is moved only when the icon has
     * actually moved.
     */
    private int[] lastIconLocation;
    /**
     * The time of the last progress tick that read a zero position. Later zero readings within 500
     * ms of it are dropped.
     */
    long lastProgressResetTime;
    /**
     * Set to 2 when the fetched feed allows comments and to 4 when it does not. It stays 0 until
     * the fetch returns, and checkCommentEnabled treats 0 as still loading.
     */
    int commentMode = 0;
    ScaleAnimation guideScaleAnimation;
    boolean communityGuideShown;
    private View commentDivider;
    private View bottomCommentLayout;
    TextView tagText = null;
    TextView titleText = null;
    VideoGuideLayout guideSwipeLayout;
    private ImageView giftIcon = null;
    private Timer progressTimer;
    private TimerTask progressTimerTask;
    /**
     * The seek-bar position copied from doCount when a drag ends. A progress tick that reads
     * position 0, or stopProgressTimer(true), resets it to 0.
     */
    private int savedProgress;
    private View bottomBtnGroup;
    private ImageView rotateMusicView;
    private ImageView bodyDanceView;
    private ImageView musicCircleView;
    private MarqueeTextView musicMarqueeText;
    private LinearLayout musicMarqueeLayout;
    private Animation rotateAnimation;
    private ViewStub guideStub = null;
    private RelativeLayout guideLayout = null;
    LinearLayout guideDoubleClickLayout = null;
    ImageView guideDoubleClickImage = null;
    TextView guideFollowText;
    PressAlphaImageView reportButton;
    private LinearLayout commentLikeShareGroup;
    private LinearLayout commentLayout;
    /**
     * Set once onPageShown has run for this page.
     */
    private boolean isStarted;
    /**
     * Set on every onResume. reportPlayStats measures the watch length from this time.
     */
    private long playStartTime = 0L;
    /**
     * The current index reported by an IPlayerFragment host, sent as "swipe" in the play trace.
     */
    private int swipeCount = 0;
    public String playSource = "";
    TextView bottomCommentText;
    private RelativeLayout activityEntranceLayout;
    private PosterGuidePopWindow posterGuidePopWindow;
    private TextView activityTitleText;
    private View activityIcon;
    private LowMemImageView activityImageView;
    private ShortDownLoadDialog downloadDialog;
    private DownLoadVideoManager downLoadManager;
    private ShortGiftViewManager giftViewManager;
    Dialog moreDialog;
    private CommentLinearLayout feedCommentLayout;
    CommentPresenter commentPresenter;
    private VideoInputDialog commentInputDialog;
    private GodCommentView godCommentView;
    /**
     * True while a report request is outstanding, so that a second submission is ignored.
     */
    private boolean reportInProgress;
    private Runnable showGuideRunnable;
    private Runnable hideGuideRunnable;
    /**
     * Built only when the community guide applies, and added to contentLayout's view tree. Both
     * initViews and onDestroy remove it together with the two guide runnables.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Set by the show runnable. While it is true, every move of the entrance icon re-anchors the
     * community guide pop-up at the icon's new position.
     */
    boolean guideShowPending;
    /**
     * Built in the constructor and used for the rotating music cover: a circular ARGB_8888 bitmap
     * cached in memory and on disk. It falls back to the default music icon when the URL is empty
     * or the load fails.
     */
    DisplayImageOptions imageOptions;
    ArrayList<TagMatcher.Tag> tags;
    TagMatcher tagMatcher;
    boolean isTagged;
    NewUserEffectGuideDialog newUserGuideDialog;
    /**
     * Used when a share completes. A result of 1 raises the shown share count by one above
     * videoInfo.shareNum, on the main thread.
     */
    AsyncActionCallback shareCallback;
    /**
     * Armed by any progress tick whose position is still short of the duration, and cleared after
     * the end-of-video handling runs. This makes the looping logic fire once per pass instead of
     * on every 10 ms tick past the end.
     */
    boolean replayReady;
    View chatInputView;
    View topInfoView;
    View extraEntryView;
    View prerogativeIcon;
    // the position the user dragged to, -1 while none
    int doCount = -1;
    // the played position
    int pendingCount;
    // a whole pass was played
    boolean pendingFlag;
    // told when the playback dialog shows and goes
    PlaybackListener playbackListener;

    interface PlaybackListener {
        void onDialogShow();

        void onDialogDismiss();
    }

    /**
     * Builds the cover image options and the share callback up front, so both exist before any
     * view or dialog uses them.
     */
    public ChatFraShortVideo() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.shorts_recording_music_default_ico);
        builder.showImageOnFail(R.drawable.shorts_recording_music_default_ico);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        DisplayImageOptions.Builder configBuilder = builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        configBuilder.displayer(new CircleBitmapDisplayer());
        this.imageOptions = configBuilder.build();
        this.shareCallback = new AsyncActionCallback() {
            @Override
            public final void onResult(int result, Object data) {
                if (result == 1) {
                    // onResult may arrive off the main thread, so the counter update is posted
                    // there. The share count is taken from videoInfo.shareNum rather than from the
                    // text currently shown.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (ChatFraShortVideo.this.videoInfo != null) {
                                ChatFraShortVideo.this.setShareCount(ChatFraShortVideo.this.videoInfo.shareNum + 1);
                            }
                        }
                    });
                }
            }
        };
        this.replayReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareCountPresenter.getInstance().listener = this;
    }

    /**
     * Runs only when the feed and a video with a non-empty id are both present. It copies the
     * author name, avatar and verify info into the room header fields, then redraws the header,
     * shows the publish time as elapsed seconds and passes browseCount as the viewer count, with
     * -1 for the second count.
     */
    protected final void initGuardianViews() {
        if (this.feed != null && this.videoInfo != null && !TextUtils.isEmpty(this.videoInfo.videoId)) {
            this.roomTitle = this.feed.userName;
            this.roomCover = this.feed.userAvatarUrl;
            this.roomMode = this.feed.userVerifyInfo;
            this.hostUid = this.feed.userId;
            removeGameFloat();
            updateAnchorInfo();
            this.titleView.setText(TimeUtil.formatElapsedSeconds(this.feed.publishTime));
            setViewerCounts((int) this.feed.browseCount, -1);
        }
    }

    @Override
    public final void onInitExtras() {
        if (this.videoInfo != null && !TextUtils.isEmpty(this.videoInfo.videoId)) {
            this.feedPresenter.fetchFeedInfo(AccountManager.getInstance().getUid(), "", this.videoInfo.videoId, "SHORT_VIDEO", new AsyncActionCallback() {
                @Override
                public final void onResult(int result, Object data) {
                    // The feed that likes and comments act on, and its comment panel (what the left-out
                    // ChatFraShortVideo$12 and $12$2 set up first).
                    if (result == 1 && data != null) {
                        ChatFraShortVideo.this.feed = (FeedBO) data;
                        // Allowed comments map to mode 2 and disallowed ones to mode 4, which
                        // checkCommentEnabled later reads to set the input hint and decide whether
                        // the dialog opens.
                        ChatFraShortVideo.this.commentMode = ChatFraShortVideo.this.feed.isCommentAllowed == 1 ? 2 : 4;
                        ChatFraShortVideo.this.commentPresenter = new CommentPresenter(ChatFraShortVideo.this.feed);
                        ChatFraShortVideo.this.likePresenter = new LikePresenter(ChatFraShortVideo.this.feed);
                        // The comment fragment and the gift manager touch views, so they are built
                        // on the main thread. Until this runs, giftViewManager is null, and the
                        // gift paths in onClick and onPageShown skip themselves.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                ChatFraShortVideo.this.commentLikeFragment = ShortVideoCommentFragment.newInstance(ChatFraShortVideo.this.feed);
                                ChatFraShortVideo.this.commentLikeFragment.setBottomLayout(ChatFraShortVideo.this.bottomLayout);
                                ChatFraShortVideo.this.giftViewManager = new ShortGiftViewManager(getActivity(), ChatFraShortVideo.this.contentLayout,
                                        ChatFraShortVideo.this.videoInfo.videoId, ChatFraShortVideo.this.feed.feedId, ChatFraShortVideo.this.feed.userId);
                            }
                        });
                    }
                }
            });
            ShareCountPresenter.getInstance().shareId = null;
        }
    }

    /**
     * Returns the number shown in shareCountView, the view found under R.id.comment_count_tv. It
     * returns 0 when the view is missing or its text does not parse as an int. onSend adds one to
     * this value after a comment is sent, so "12" becomes 13.
     */
    public final int checkLoginOrRedirect() {
        if (this.shareCountView == null) {
            return 0;
        }
        String shareCount = this.shareCountView.getText().toString();
        try {
            return Integer.parseInt(shareCount);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public final void setLikeCount(int count) {
        if (isActivityAlive()) {
            this.likeCountView.setText(UserUtils.formatDouble((double) count));
        }
    }

    /**
     * Writes into commentCountView, which initViews binds to R.id.share_count_tv. onCountChanged
     * and the share callback both end here.
     */
    public final void setShareCount(int count) {
        if (isActivityAlive()) {
            this.commentCountView.setText(UserUtils.formatDouble((double) count));
        }
    }

    /**
     * Three cases: body dance swaps the disc for the body-dance icon and hides the title and
     * circle, background music shows its cover and title, and any other call leaves the views as
     * they are. In the music branch the marquee is only ever shown here, never hidden.
     */
    public final void applyMusicInfo(boolean isBodyDace, boolean isUseBGM, GatherMusicBean bean) {
        // 8 is View.GONE and 0 is View.VISIBLE, so the circle behind the disc appears only when
        // the bean has a cover URL.
        int i = 8;
        if (isBodyDace) {
            this.rotateMusicView.setImageResource(R.drawable.cheez_play_bodydance_ic);
            this.musicMarqueeLayout.setVisibility(View.GONE);
            this.musicCircleView.setVisibility(View.GONE);
        } else if (isUseBGM) {
            if (!(bean.getName() == null || bean.getName().isEmpty())) {
                this.musicMarqueeLayout.setVisibility(View.VISIBLE);
            }
            ImageView imageView = this.musicCircleView;
            if (!TextUtils.isEmpty(bean.getCoverUrl())) {
                i = 0;
            }
            imageView.setVisibility(i);
            // Each known type sets the marquee text and loads the cover into the disc. "origin"
            // shows the original-sound string followed by "-@" and the author's name. Any other
            // type returns after only the visibility changes above.
            switch (bean.type) {
                case "online":
                    ImageLoader.getInstance().displayImage(bean.getCoverUrl(), this.rotateMusicView, this.imageOptions);
                    this.musicMarqueeText.setText(bean.getDisplayTitle());
                    return;
                case "local":
                    this.musicMarqueeText.setText(bean.getDisplayTitle());
                    ImageLoader.getInstance().displayImage(bean.getCoverUrl(), this.rotateMusicView, this.imageOptions);
                    return;
                case "origin":
                    this.musicMarqueeText.setText(getString(R.string.original_sound) + "-@" + bean.getAuthor());
                    ImageLoader.getInstance().displayImage(bean.getCoverUrl(), this.rotateMusicView, this.imageOptions);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The disc spins only while the page is resumed. Resetting playStartTime here means a play
        // trace counts time from the latest resume.
        this.rotateMusicView.startAnimation(this.rotateAnimation);
        this.playStartTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.rotateMusicView.clearAnimation();
        // Only the task is cancelled. progressTimer keeps its reference, so onPlayerStatusChanged,
        // which checks that both are null, starts no new timer until setPlaying, a seek-bar drag
        // or onDestroy runs stopProgressTimer.
        if (this.progressTimerTask != null) {
            this.progressTimerTask.cancel();
            this.progressTimerTask = null;
        }
    }

    @Override
    public final void onPageShown() {
        super.onPageShown();
        this.isStarted = true;
        // If either gift index has moved past 0, both are rewound and the manager is re-enabled
        // without showing anything. Otherwise the first gift of the first list is shown; failing
        // that, the first gift of the second list; and when both lists are empty the manager is
        // just enabled.
        if (this.giftViewManager != null) {
            ShortGiftViewManager help = this.giftViewManager;
            if (help.giftIndex != 0 || help.secondGiftIndex != 0) {
                help.giftIndex = 0;
                help.secondGiftIndex = 0;
                help.enabled = true;
            } else if (help.giftList != null && !help.giftList.isEmpty()) {
                help.showGift(help.giftList.get(help.giftIndex), false, true);
            } else if (help.secondGiftList == null || help.secondGiftList.isEmpty()) {
                help.enabled = true;
            } else {
                help.showGift(help.secondGiftList.get(help.secondGiftIndex), false, false);
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once and kept in contentLayout. A later call returns the same
        // view tree, and initChatViews does not run again.
        if (this.contentLayout == null) {
            this.contentLayout = (CustomFrameLayout) inflater.inflate(R.layout.chat_fra_short_video, container, false);
            initChatViews();
        }
        return this.contentLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initViews must run first, because everything below uses the views it binds. Header,
        // follow, like, music and counter state come from videoInfo and are skipped when it is
        // null.
        super.onViewCreated(view, savedInstanceState);
        initViews();
        if (this.videoInfo != null) {
            this.roomCover = this.videoInfo.uface;
            this.roomTitle = this.videoInfo.uname;
            this.roomMode = this.videoInfo.user_verify_type;
            updateAnchorInfo();
            setFollowing(AccountInfo.isFollowTypeActive(this.videoInfo.isRelation));
            // The follow controls are hidden when the user already follows the author or is the
            // author. Otherwise they show the black-on-bg_main_live "follow" button.
            if (this.isFollowing || TextUtils.equals(this.videoInfo.userId, AccountManager.getInstance().getUid())) {
                this.followButton.setVisibility(View.GONE);
                this.followIcon.setVisibility(View.INVISIBLE);
            } else {
                this.followIcon.setVisibility(View.VISIBLE);
                this.followButton.setVisibility(View.VISIBLE);
                this.followButton.setText(R.string.follow);
                this.followButton.setTextColor(Color.parseColor("#000000"));
                this.followButton.setBackgroundResource(R.drawable.bg_main_live);
            }
            if (this.videoInfo.isLiked) {
                this.likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.play_like_icn_selected));
                this.bottomLayout.praiseView.setBackgroundResource(R.drawable.play_like_icn_selected);
            } else {
                this.likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.play_like_icn_normat));
                this.bottomLayout.praiseView.setBackgroundResource(R.drawable.play_like_icn_normat);
            }
            applyMusicInfo("bodydance".equals(this.videoInfo.belongToType), this.videoInfo.musicBean != null, this.videoInfo.musicBean);
            this.likeCountView.setText(UserUtils.formatDouble((double) this.videoInfo.likeNum));
            // shareCountView (R.id.comment_count_tv) receives the comment count, and
            // commentCountView (R.id.share_count_tv) receives the share number. This matches
            // setShareCount and onSpecialAction.
            this.shareCountView.setText(UserUtils.formatDouble((double) this.videoInfo.commentCount));
            this.commentCountView.setText(UserUtils.formatDouble((double) this.videoInfo.shareNum));
        }
        // The first-use swipe guide is built only while "show_video_guide" is false. Tapping the
        // music disc sets that flag to true.
        if (!ConfigManager.getInstance().getBoolean("show_video_guide", false)) {
            this.guideStub = (ViewStub) this.contentLayout.findViewById(R.id.user_guide_stub);
            if (this.guideStub != null) {
                this.guideLayout = (RelativeLayout) this.guideStub.inflate();
            }
            if (this.guideLayout != null) {
                this.guideDoubleClickLayout = (LinearLayout) this.contentLayout.findViewById(R.id.guide_double_click_layout);
                this.guideDoubleClickImage = (ImageView) this.contentLayout.findViewById(R.id.guide_double_click_Image);
                this.guideFollowText = (TextView) this.contentLayout.findViewById(R.id.guide_video_follow);
                this.guideSwipeLayout = (VideoGuideLayout) this.contentLayout.findViewById(R.id.guide_video_swip_layout);
            }
            // Scales from 1 to 1.5 around the view's centre for 400 ms and repeats 3 times in
            // reverse mode. That gives four legs (grow, shrink, grow, shrink), 1.6 s in all.
            this.guideScaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            this.guideScaleAnimation.setDuration(400);
            this.guideScaleAnimation.setRepeatCount(3);
            this.guideScaleAnimation.setRepeatMode(Animation.REVERSE);
            this.guideSwipeLayout.setVisibility(View.VISIBLE);
            // Hands every touch on the guide overlay to the overlay's own onTouchEvent and returns
            // that result, so the overlay consumes the gestures it handles.
            this.guideSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return ChatFraShortVideo.this.guideSwipeLayout.onTouchEvent(event);
                }
            });
        }
        // Sends the shorts_video_action trace with action 15 for this page; nothing is sent when
        // videoInfo is null.
        trackAction(15);
    }

    /**
     * Finds and wires every view the page uses. Each control reports through onClick on this
     * fragment unless a dedicated listener is set below. It hides the live-room parts that a short
     * video does not use: viewer count, publish time, chat input, chat messages, top info, extra
     * entry and the recycler list.
     */
    final void initViews() {
        this.prerogativeIcon = this.contentLayout.findViewById(R.id.prerogative_icon);
        this.onlineCountView.setVisibility(View.GONE);
        this.viewCountView = (TextView) this.contentLayout.findViewById(R.id.viewer_count);
        this.viewCountView.setVisibility(View.GONE);
        this.titleView = (TextView) this.contentLayout.findViewById(R.id.tv_publish_time);
        this.titleView.setVisibility(View.GONE);
        this.bottomBtnGroup = this.contentLayout.findViewById(R.id.bottom_btn_group);
        this.bottomBtnGroup.setVisibility(View.VISIBLE);
        this.feedCommentLayout = (CommentLinearLayout) this.contentLayout.findViewById(R.id.feed_dynamic_comment_layout);
        this.seekBar = (KewlPlayerVideoSeekBar) this.contentLayout.findViewById(R.id.seek_bar_short_video);
        this.seekBar.setPadding(0, 0, 0, 0);
        this.followIcon = (ImageView) this.contentLayout.findViewById(R.id.img_user_follow);
        this.followIcon.setOnClickListener(this);
        this.followIconEnd = (ImageView) this.contentLayout.findViewById(R.id.img_user_follow_add);
        this.followIconEnd.setOnClickListener(this);
        // The counter views are crossed over: commentCountView is R.id.share_count_tv and
        // shareCountView is R.id.comment_count_tv. Every setter in this class follows this
        // binding, so any change has to keep the two sides together.
        this.commentCountView = (TextView) this.contentLayout.findViewById(R.id.share_count_tv);
        this.shareCountView = (TextView) this.contentLayout.findViewById(R.id.comment_count_tv);
        this.likeCountView = (TextView) this.contentLayout.findViewById(R.id.like_count_tv);
        this.commentButton = (ImageView) this.contentLayout.findViewById(R.id.comment_btn);
        this.likeButton = (ImageView) this.contentLayout.findViewById(R.id.like_btn);
        this.praiseButton = (ImageView) this.contentLayout.findViewById(R.id.duet_btn);
        this.activityEntranceLayout = (RelativeLayout) this.contentLayout.findViewById(R.id.rl_activity_entrance);
        this.activityTitleText = (TextView) this.contentLayout.findViewById(R.id.activity_title);
        this.activityIcon = this.contentLayout.findViewById(R.id.activity_icon);
        this.activityEntranceLayout.setOnClickListener(this);
        // A listener left by an earlier call is removed, together with its pending show and hide
        // runnables, before setupCommunityEntrance may build new ones. This stops two listeners,
        // or two sets of timers, from running at once.
        if (this.globalLayoutListener != null) {
            this.contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this.globalLayoutListener);
            MainThreadHandler.removeCallbacks(this.showGuideRunnable);
            MainThreadHandler.removeCallbacks(this.hideGuideRunnable);
        }
        setupCommunityEntrance();
        if (this.globalLayoutListener != null) {
            this.contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
        }
        // Replaces the setOnClickListener(this) set a few lines above. The detail page gets the
        // host's page count, or -1 when the activity is not an IPlayerFragment.
        this.activityEntranceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                int pageCount = ChatFraShortVideo.this.getActivity() instanceof IPlayerFragment
                        ? ((IPlayerFragment) ChatFraShortVideo.this.getActivity()).getPageCount() : -1;
                ActivityDetailActivity.startWithVideoInfo(ChatFraShortVideo.this.getContext(), ChatFraShortVideo.this.videoInfo.userId,
                        ChatFraShortVideo.this.feed.communityId, ChatFraShortVideo.this.videoInfo, pageCount);
            }
        });
        this.activityImageView = (LowMemImageView) this.contentLayout.findViewById(R.id.chat_fra_activity_iv);
        loadActivityBanner();
        this.commentLayout = (LinearLayout) this.contentLayout.findViewById(R.id.ll_comment_layout);
        this.bottomCommentLayout = this.contentLayout.findViewById(R.id.bottom_comment_layout);
        this.commentDivider = this.contentLayout.findViewById(R.id.comment_div);
        this.bottomCommentText = (TextView) this.contentLayout.findViewById(R.id.bottom_comment);
        // The bottom comment bar is shown everywhere except inside VideoShortActivity, where it is
        // kept INVISIBLE so that it still takes its space.
        if (getActivity() == null || !(getActivity() instanceof VideoShortActivity)) {
            this.bottomCommentLayout.setVisibility(View.VISIBLE);
            this.bottomCommentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Logged-out users go to the login page with (0, 17). A comment event carrying
                    // the video's subtitle is logged for them, and no dialog opens.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(ChatFraShortVideo.this.getContext(), 0, 17);
                        if (ChatFraShortVideo.this.videoInfo != null) {
                            SpecificTracerReport.getInstance().addCommentEvent(ChatFraShortVideo.this.videoInfo.subtitle, "");
                        }
                        return;
                    }
                    if (!ChatFraShortVideo.this.checkCommentEnabled()) {
                        return;
                    }
                    // The input dialog is built once and reused, restyled to black text on a white
                    // bar. Its listener is this page, so typing reaches onInputChanged and sending
                    // reaches onSend.
                    if (ChatFraShortVideo.this.commentInputDialog == null) {
                        ChatFraShortVideo.this.commentInputDialog = new VideoInputDialog(ChatFraShortVideo.this.getContext());
                        ChatFraShortVideo.this.commentInputDialog.listener = ChatFraShortVideo.this;
                        ChatFraShortVideo.this.commentInputDialog.lineView.setVisibility(View.GONE);
                        ChatFraShortVideo.this.commentInputDialog.bottomLayout.setBackgroundColor(Color.WHITE);
                        ChatFraShortVideo.this.commentInputDialog.layerView.setVisibility(View.GONE);
                        VideoInputDialog inputDialog = ChatFraShortVideo.this.commentInputDialog;
                        inputDialog.commentEdit.setHintTextColor(ChatFraShortVideo.this.getContext().getResources().getColor(R.color.black_untranssparent_30));
                        inputDialog = ChatFraShortVideo.this.commentInputDialog;
                        inputDialog.commentEdit.setTextColor(ChatFraShortVideo.this.getContext().getResources().getColor(R.color.black));
                    }
                    // The keyboard does not resize or pan the
                    // video page.
                    ChatFraShortVideo.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    ChatFraShortVideo.this.commentInputDialog.show();
                }
            });
        } else {
            this.bottomCommentLayout.setVisibility(View.INVISIBLE);
        }
        this.commentLikeShareGroup = (LinearLayout) this.contentLayout.findViewById(R.id.comment_like_share_group);
        this.tagText = (TextView) this.contentLayout.findViewById(R.id.short_tag_tv);
        this.titleText = (TextView) this.contentLayout.findViewById(R.id.short_title_tv);
        this.giftIcon = (ImageView) this.contentLayout.findViewById(R.id.gift_icon);
        this.likeButton.setOnClickListener(this);
        this.praiseButton.setOnClickListener(this);
        this.shareButton = (ImageView) this.contentLayout.findViewById(R.id.share_btn);
        this.shareButton.setOnClickListener(this);
        this.shareCountView.setOnClickListener(this);
        this.commentCountView.setOnClickListener(this);
        this.likeCountView.setOnClickListener(this);
        this.commentButton.setOnClickListener(this);
        this.giftIcon.setOnClickListener(this);
        this.tagText.setOnClickListener(this);
        // A feed with permission type 1 dims the share button and the share counter to 30% alpha
        // and makes them unclickable. Any other type restores them.
        if (this.feed != null) {
            if (this.feed.mPermissionType == 1) {
                this.shareButton.setAlpha(0.3f);
                this.shareButton.setClickable(false);
                this.commentCountView.setAlpha(0.3f);
                this.commentCountView.setClickable(false);
            } else {
                this.shareButton.setAlpha(1.0f);
                this.shareButton.setClickable(true);
                this.commentCountView.setAlpha(1.0f);
                this.commentCountView.setClickable(true);
            }
        }
        // A video info whose id is empty hides the author title while keeping its space.
        if (this.videoInfo != null && TextUtils.isEmpty(this.videoInfo.videoId)) {
            this.userTitleView.setVisibility(View.INVISIBLE);
        }
        this.chatInputView = this.contentLayout.findViewById(R.id.input_view_container);
        this.chatInputView.setVisibility(View.GONE);
        this.chatMsgLayout.setVisibility(View.INVISIBLE);
        this.giftContainer = (FrameLayout) this.contentLayout.findViewById(R.id.video_follow_root);
        this.giftContainer.setOnClickListener(this);
        this.reportButton = (PressAlphaImageView) this.contentLayout.findViewById(R.id.img_report);
        this.reportButton.setOnClickListener(this);
        this.topInfoView = this.contentLayout.findViewById(R.id.top_info_layout);
        this.topInfoView.setVisibility(View.GONE);
        this.extraEntryView = this.contentLayout.findViewById(R.id.extra_entry_layout);
        this.extraEntryView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.godCommentView = (GodCommentView) this.contentLayout.findViewById(R.id.god_comment_view);
        this.godCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChatFraShortVideo.this.openComments();
            }
        });
        // One full turn every 10 seconds at constant speed, repeated forever. onResume starts it
        // and onPause clears it.
        this.rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.rotateAnimation.setDuration(10000);
        this.rotateAnimation.setRepeatCount(Animation.INFINITE);
        this.rotateAnimation.setRepeatMode(Animation.RESTART);
        this.rotateAnimation.setInterpolator(new LinearInterpolator());
        this.rotateMusicView = (ImageView) this.contentLayout.findViewById(R.id.rotate_music);
        this.musicMarqueeText = (MarqueeTextView) this.contentLayout.findViewById(R.id.text_marquee);
        this.musicMarqueeLayout = (LinearLayout) this.contentLayout.findViewById(R.id.text_marquee_layout);
        this.musicCircleView = (ImageView) this.contentLayout.findViewById(R.id.music_circle);
        // Focus is requested so that the marquee title scrolls.
        this.musicMarqueeText.requestFocus();
        this.rotateMusicView.setOnClickListener(this);
        this.bodyDanceView = (ImageView) this.contentLayout.findViewById(R.id.short_body_dance);
        this.bodyDanceView.setOnClickListener(this);
        // VideoShortActivity provides its own navigation, so the page's back button is hidden
        // there.
        if (getActivity() instanceof VideoShortActivity) {
            this.backButton.setVisibility(View.GONE);
        }
    }

    /**
     * With no feed, nothing changes. A feed without a community title hides the entrance.
     * Otherwise the title is shown, and the guide runnables and layout listener are built only
     * when the community guide has never been shown and the first-use video guide is already done.
     */
    private void setupCommunityEntrance() {
        if (this.feed != null) {
            if (TextUtils.isEmpty(this.feed.communityTitle)) {
                this.activityEntranceLayout.setVisibility(View.GONE);
                return;
            }
            this.activityTitleText.setText(this.feed.communityTitle);
            this.activityEntranceLayout.setVisibility(View.VISIBLE);
            if (!ConfigManager.getInstance().getBoolean("setting_show_Community", false) && ConfigManager.getInstance().getBoolean("show_video_guide", false)) {
                this.showGuideRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        // Records that the guide was shown, so later pages skip it, then marks it
                        // pending so layout passes keep it anchored to the icon.
                        ConfigManager.getInstance().saveBoolean("setting_show_Community", true);
                        ChatFraShortVideo.this.guideShowPending = true;
                        ChatFraShortVideo.this.showCommunityGuide();
                    }
                };
                this.hideGuideRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        ChatFraShortVideo.this.hideCommunityGuide();
                    }
                };
                // Re-positions the community guide whenever the entrance icon moves on screen
                this.globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        if (ChatFraShortVideo.this.activityIcon != null && ChatFraShortVideo.this.getActivity() != null
                                && !ChatFraShortVideo.this.getActivity().isDestroyed()
                                && !ChatFraShortVideo.this.getActivity().isFinishing()) {
                            int[] location = new int[2];
                            ChatFraShortVideo.this.activityIcon.getLocationOnScreen(location);
                            // Coordinates of 0 or less on both axes mean the icon is not laid out
                            // on screen yet, so the pass is skipped.
                            if (location[0] <= 0 && location[1] <= 0) {
                                return;
                            }
                            if (ChatFraShortVideo.this.lastIconLocation == null || ChatFraShortVideo.this.lastIconLocation[0] != location[0]
                                    || ChatFraShortVideo.this.lastIconLocation[1] != location[1]) {
                                ChatFraShortVideo.this.lastIconLocation = location;
                                if (ChatFraShortVideo.this.guideShowPending) {
                                    ChatFraShortVideo.this.showCommunityGuide();
                                }
                            }
                            // Until the pop-up has been dismissed, each layout pass cancels and
                            // re-posts both timers. The guide therefore appears 3 s after the last
                            // layout change and is hidden 2 s after that; a pass at 0 s and
                            // another at 1 s give show at 4 s and hide at 6 s.
                            if (!ChatFraShortVideo.this.communityGuideShown) {
                                MainThreadHandler.removeCallbacks(ChatFraShortVideo.this.showGuideRunnable);
                                MainThreadHandler.removeCallbacks(ChatFraShortVideo.this.hideGuideRunnable);
                                MainThreadHandler.postDelayed(ChatFraShortVideo.this.showGuideRunnable, 3000L);
                                MainThreadHandler.postDelayed(ChatFraShortVideo.this.hideGuideRunnable, 5000L);
                            }
                        }
                    }
                };
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Hiding the page dismisses a visible community pop-up, so it does not float over another
        // page.
        if (isHidden && this.posterGuidePopWindow != null && this.posterGuidePopWindow.isShowing()) {
            this.posterGuidePopWindow.dismiss();
        }
    }

    /**
     * The player page hides the comment list while its home page is hidden and shows it again after.
     */
    public final void setCommentVisible(boolean visible) {
        if (commentLayout != null) {
            commentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing without a feed. A trivia activity takes precedence over a million-dance
     * activity, and with neither the banner is hidden. In both cases a failed image load hides the
     * banner again.
     */
    private void loadActivityBanner() {
        if (this.feed != null) {
            ActivityBO triviaBO = this.feed.getTriviaActivity();
            if (triviaBO != null) {
                this.activityImageView.setVisibility(View.VISIBLE);
                this.activityImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        PersonlTriviaActivity.launch(ChatFraShortVideo.this.act, 2);
                    }
                });
                this.activityImageView.loadImageWithCallback(triviaBO.img, 0, new Commons.preloadImageCallback() {
                    @Override
                    public final void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                        ChatFraShortVideo.this.activityImageView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public final void onFailed(String imageUri, View view, FailReason failReason) {
                        ChatFraShortVideo.this.activityImageView.setVisibility(View.GONE);
                    }
                });
                return;
            }
            ActivityBO millionDanceBO = this.feed.getMillionDanceActivity();
            if (millionDanceBO != null) {
                this.activityImageView.setVisibility(View.VISIBLE);
                this.activityImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Only logged-in users may open the dance hall. Others are sent to login
                        // with (0, 1).
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(ChatFraShortVideo.this.getActivity(), 0, 1);
                            return;
                        }
                        MillionDanceHallActivity.start(ChatFraShortVideo.this.act, 1);
                    }
                });
                this.activityImageView.loadImageWithCallback(millionDanceBO.img, 0, new Commons.preloadImageCallback() {
                    @Override
                    public final void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                        ChatFraShortVideo.this.activityImageView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public final void onFailed(String imageUri, View view, FailReason failReason) {
                        ChatFraShortVideo.this.activityImageView.setVisibility(View.GONE);
                    }
                });
                return;
            }
            this.activityImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every tap is refused with a no-network toast while offline, including taps that would
        // only toggle a local panel.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getResources().getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.gift_icon:
                if (this.giftViewManager != null) {
                    trackAction(17);
                    ShortGiftViewManager secretGiftHelp = this.giftViewManager;
                    // Toggles the gift panel between GONE and VISIBLE. An INVISIBLE panel, or a
                    // missing gift manager, falls through to the break and nothing happens.
                    if (secretGiftHelp.panelView.getVisibility() == View.GONE) {
                        secretGiftHelp.panelView.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (secretGiftHelp.panelView.getVisibility() == View.VISIBLE) {
                        secretGiftHelp.panelView.setVisibility(View.GONE);
                        return;
                    }
                }
                break;
            case R.id.img_user_follow:
                trackAction(2);
                toggleFollow();
                return;
            case R.id.rotate_music:
                // Tapping the disc marks the first-use video guide as done, which also lets
                // setupCommunityEntrance offer the community guide on later pages.
                if (!ConfigManager.getInstance().getBoolean("show_video_guide", false)) {
                    ConfigManager.getInstance().saveBoolean("show_video_guide", true);
                }
                if (this.feed != null) {
                    if (this.feed.isBodyDance()) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(getActivity(), 0, 1);
                        } else {
                            // The loading indicator is shown before the body-dance request and
                            // hidden on the main thread whatever the result code is.
                            showLoading();
                            BodyDanceInfoMsg msg = new BodyDanceInfoMsg(this.feed.belongToId, ConfigManager.getInstance().getDancePropsUsedGid(),
                                    new AsyncActionCallback() {
                                        @Override
                                        public final void onResult(int result, Object data) {
                                            MainThreadHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    ChatFraShortVideo.this.hideLoading();
                                                }
                                            });
                                        }
                                    });
                            HttpManager.getInstance().add(msg);
                        }
                    } else if (this.feed.hasGatherMusic()) {
                        GatherMusicBean bean = this.feed.gatherMusicBean;
                        GatherMusicActivity.launchWithBean(this.act, bean, null);
                        if (bean != null) {
                            new BaseTracerImpl("shorts_music_enter").set("videoid", this.feed.resourceId).set("feedid", this.feed.feedId)
                                    .set("fuserid", bean.uid).set("types", GatherMusicBean.typeFromName(bean.type)).set("bgm", bean.id).report();
                        }
                    }
                }
                // Action 24 is traced for every disc tap, even when the feed is null and no page
                // opens.
                trackAction(24);
                return;
            case R.id.short_body_dance:
                break;
            case R.id.short_tag_tv:
            case R.id.short_title_tv: {
                Intent intent = new Intent(getActivity(), VideoTagActivity.class);
                // The tag page is opened with the tag text, even when the tap was on the title
                // view.
                intent.putExtra(VideoTagActivity.EXTRA_TAG_TITLE, this.tagText.getText());
                startActivity(intent);
                return;
            }
            default:
                // Opening comments or share first hides the gift panel, so it does not sit over
                // them. The parent class handles every id not listed above.
                if ((v.getId() == R.id.comment_btn || v.getId() == R.id.share_btn) && this.giftViewManager != null) {
                    this.giftViewManager.panelView.setVisibility(View.GONE);
                }
                super.onClick(v);
                break;
        }
    }

    @Override
    public final void setControlsVisible(boolean visible) {
        super.setControlsVisible(visible);
        // The bottom buttons follow the controls only when a video is loaded; otherwise their
        // visibility is left as it is.
        if (this.bottomBtnGroup != null && this.videoInfo != null) {
            this.bottomBtnGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected final void setLikedState(boolean liked) {
        // The icons are changed only while the host activity is neither finishing nor destroyed.
        // The like button and the bottom praise view always get the same selected or normal
        // drawable.
        if (getActivity() != null && !this.act.isFinishing()) {
            if (!this.act.isDestroyed()) {
                if (liked) {
                    this.likeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_like_icn_selected));
                    this.bottomLayout.praiseView.setBackgroundResource(R.drawable.play_like_icn_selected);
                    return;
                }
                this.likeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_like_icn_normat));
                this.bottomLayout.praiseView.setBackgroundResource(R.drawable.play_like_icn_normat);
            }
        }
    }

    /**
     * Works only when a video is loaded, the controls are enabled and a player exists. Starting
     * restarts the progress timer. Pausing, which happens only if the player can pause, stops the
     * timer and sends a play trace, so each pause reports the watch so far.
     */
    public final void setPlaying(boolean play) {
        if (this.videoInfo != null && this.controlsEnabled && this.mediaPlayer != null) {
            if (play && !this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.start();
                startProgressTimer(false);
            } else if (!play && this.mediaPlayer.isPlaying() && this.mediaPlayer.canPause()) {
                this.mediaPlayer.pause();
                stopProgressTimer(false);
                reportPlayStats();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user on this page's seek bar are recorded. Programmatic setProgress
        // calls from the timer set fromUser false and are ignored.
        if (seekBar.equals(this.seekBar) && fromUser) {
            this.doCount = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the timer for the whole drag so that ticks do not move the thumb while the user
        // holds it.
        stopProgressTimer(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(this.seekBar) && this.doCount >= 0) {
            if (this.controlsEnabled && this.mediaPlayer != null && this.mediaPlayer.getDuration() > 0) {
                // The seek bar's scale is turned into milliseconds using long arithmetic, so the
                // product cannot overflow int. For example, a 60000 ms video, thumb at 500 and max
                // 1000 give seekTo(30000).
                this.mediaPlayer.seekTo((int) ((((long) this.mediaPlayer.getDuration()) * ((long) this.doCount)) / ((long) seekBar.getMax())));
            }
            this.savedProgress = this.doCount;
        }
        // The timer restarts with true, which again copies doCount into savedProgress.
        if (this.videoInfo != null) {
            startProgressTimer(true);
        }
    }

    @Override
    public final void onPlayerStatusChanged(int pending, int defination) {
        super.onPlayerStatusChanged(pending, defination);
        // While the player is paused, status updates are ignored entirely.
        if (isPlayerPaused()) {
            return;
        }
        if (pending >= 0 && defination >= 0) {
            this.pendingCount = pending;
            // Starts polling on the first valid status only when no timer or task exists, so
            // repeated status callbacks do not stack timers.
            if (this.seekBar != null && this.videoInfo != null && this.progressTimer == null && this.progressTimerTask == null) {
                startProgressTimer(false);
            }
        }
    }

    /**
     * Always stops any earlier timer first, so at most one timer ever exists. A true argument
     * saves the dragged position as savedProgress before polling starts.
     */
    private void startProgressTimer(boolean arg) {
        stopProgressTimer(false);
        if (arg) {
            this.savedProgress = this.doCount;
        }
        this.progressTimer = new Timer();
        this.progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ChatFraShortVideo.this.isActivityAlive() && ChatFraShortVideo.this.seekBar != null && ChatFraShortVideo.this.mediaPlayer != null) {
                            int msec = ChatFraShortVideo.this.mediaPlayer.getCurrentPosition();
                            int progress = 0;
                            int duration = ChatFraShortVideo.this.mediaPlayer.getDuration();
                            // A zero or negative duration leaves progress at 0 and skips the
                            // end-of-video handling.
                            if (duration > 0) {
                                if (msec == 0) {
                                    // Ignore repeated zero positions reported within a short interval
                                    long current = System.currentTimeMillis();
                                    // A zero reading within 500 ms of the previous zero reading
                                    // returns before setProgress, so the bar keeps its last value
                                    // instead of flickering back to 0.
                                    if (current - ChatFraShortVideo.this.lastProgressResetTime < 500) {
                                        return;
                                    }
                                    ChatFraShortVideo.this.lastProgressResetTime = current;
                                    ChatFraShortVideo.this.savedProgress = 0;
                                } else if (msec <= duration) {
                                    // Scales the position to the seek bar. With max 1000, a
                                    // position of 4500 ms and a duration of 9000 ms, progress is
                                    // 500. A position past the duration pins the bar to max.
                                    progress = (ChatFraShortVideo.this.seekBar.getMax() * msec) / duration;
                                } else {
                                    progress = ChatFraShortVideo.this.seekBar.getMax();
                                }
                                if (msec >= duration) {
                                    // Reached the end: loop the video once per completion
                                    Fragment player = ChatFraShortVideo.this.getParentFragment();
                                    // Looping needs a CMVideoPlayerFragment parent with a player
                                    // holder, and replayReady armed by an earlier tick. A playing
                                    // holder is rewound to 0 and the callback is told the pass
                                    // ended; a stopped one is started again. pendingFlag then
                                    // marks that a whole pass was watched, which reportPlayStats
                                    // reports as 100%.
                                    if (!(player == null || !(player instanceof CMVideoPlayerFragment) || ((CMVideoPlayerFragment) player).playerHolder == null || !ChatFraShortVideo.this.replayReady)) {
                                        if (((CMVideoPlayerFragment) player).playerHolder.isPlaying()) {
                                            ((CMVideoPlayerFragment) player).playerHolder.seekTo(0);
                                            if (ChatFraShortVideo.this.callBack != null) {
                                                ChatFraShortVideo.this.callBack.onLiveEnd();
                                            }
                                        } else {
                                            ((CMVideoPlayerFragment) player).playerHolder.start();
                                        }
                                        ChatFraShortVideo.this.replayReady = false;
                                        ChatFraShortVideo.this.pendingFlag = true;
                                    }
                                } else {
                                    ChatFraShortVideo.this.replayReady = true;
                                }
                            }
                            ChatFraShortVideo.this.seekBar.setProgress(progress);
                            return;
                        }
                        // Once the activity, seek bar or player is gone, the timer shuts itself
                        // down and resets the saved progress.
                        ChatFraShortVideo.this.stopProgressTimer(true);
                    }
                });
            }
        };
        // The first tick runs after 100 ms and then every 10 ms. Each tick only posts work to the
        // main thread, where all player and view access happens.
        this.progressTimer.scheduleAtFixedRate(this.progressTimerTask, 100, 10);
    }

    /**
     * Safe to call repeatedly, since each part is cleared only when present. savedProgress is
     * zeroed only when the caller asks for it.
     */
    private void stopProgressTimer(boolean resetProgress) {
        if (this.progressTimer != null) {
            this.progressTimer.purge();
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
        if (this.progressTimerTask != null) {
            this.progressTimerTask.cancel();
            this.progressTimerTask = null;
        }
        if (resetProgress) {
            this.savedProgress = 0;
        }
    }

    /**
     * Runs when either the video info or the feed exists, but the trace is sent only when the feed
     * exists. The watch length is the time since the last onResume.
     */
    private void reportPlayStats() {
        if (this.videoInfo != null || this.feed != null) {
            long length = System.currentTimeMillis() - this.playStartTime;
            if (getActivity() != null && getActivity() instanceof IPlayerFragment) {
                this.swipeCount = ((IPlayerFragment) getActivity()).getCurrentIndex();
                this.playSource = ((IPlayerFragment) getActivity()).getSource();
            }
            // A completed pass, or a missing player, reports 100. Otherwise the position is taken
            // as a share of the duration: 3000 of 12000 ms gives 25. A position past the duration
            // keeps 100. With both values 0, the float division gives NaN, which the int cast
            // turns into 0.
            int percent = 100;
            if (!this.pendingFlag && this.mediaPlayer != null) {
                int cur = this.mediaPlayer.getCurrentPosition();
                int total = this.mediaPlayer.getDuration();
                if (cur <= total) {
                    percent = (int) (cur * 1.0f / total * 100.0f);
                }
            }
            FragmentActivity activity = getActivity();
            int playFrom = -1;
            if (activity != null && getActivity() instanceof IPlayerFragment) {
                playFrom = ((IPlayerFragment) getActivity()).getPageCount();
            }
            String tagName = getTagNames();
            if (this.feed != null) {
                new BaseTracerImpl("shorts_video_play").setLong("length", length).set("swipe", this.swipeCount).set("videoid", this.playSource).set("complete", percent).set("source", mapSourceType(playFrom)).set("feedid", this.feed.feedId).set("tagname", TextUtils.isEmpty(tagName) ? "0" : tagName).set("isfull", getActivity() == null || !(getActivity() instanceof VideoShortActivity) ? 1 : 2).report();
                // The first resourceId is sent only if the invite was shown, and the third only
                // after a full pass. The last field is the resourceId plus "#" and whole seconds
                // watched, so 12345 ms gives "#12". inviteShown is then cleared so the next report
                // does not repeat it.
                ShortVideoReporter.reportShortVideo(this.inviteShown ? this.feed.resourceId : "", "", this.pendingFlag ? this.feed.resourceId : "", "", this.feed.resourceId + "#" + (length / 1000L));
                this.inviteShown = false;
            }
        }
    }

    /**
     * Turns the host's page count into the "source" value of the traces. For example, 10 maps to
     * 4; 22 and 1000 map to 1; 41 to 44 and 47 all map to 13; and any unlisted value, including -1
     * when there is no host, maps to 0.
     */
    private static int mapSourceType(int playFrom) {
        switch (playFrom) {
            case 2:
                return 2;
            case 10:
                return 4;
            case 22:
            case 1000:
                return 1;
            case 30:
                return 3;
            case 34:
                return 5;
            case 41:
            case 42:
            case 43:
            case 44:
                return 13;
            case 47:
                return 13;
            default:
                return 0;
        }
    }

    @Override
    protected final void openComments() {
        if (this.feed == null) {
            return;
        }
        setPlaying(true);
        if (this.commentLikeShareGroup != null) {
            this.commentLikeShareGroup.setVisibility(View.GONE);
        }
        super.openComments();
    }

    @Override
    public final void closeComments() {
        if (this.videoInfo != null) {
            setPlaying(true);
            this.commentsOpen = false;
            if (this.commentLikeShareGroup != null) {
                this.commentLikeShareGroup.setVisibility(View.VISIBLE);
            }
        }
        super.closeComments();
    }

    @Override
    protected final void onFrameTouch(MotionEvent event) {
        if (this.commentsOpen) {
            closeComments();
        } else {
            this.gestureDetector.onTouchEvent(event);
        }
        super.onFrameTouch(event);
    }

    @Override
    public final boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Opens the report dialog. Show and dismiss are forwarded to playbackListener so the host can
     * react while it is up.
     */
    final void showReportDialog() {
        Dialog dialog = DialogUtils.createReportDialog(getActivity(), DialogUtils.TYPE_TERTIARY, true, new DialogUtils.ReportAsyncActionCallback() {
            @Override
            public final void onReportSelected(Object result, final int reportType) {
                // Picking the infringement reason also traces action 12, before the duplicate
                // check, so repeated picks are traced each time.
                if (result != null && (result instanceof String) && TextUtils.equals((String) result, BloodEyeApplication.getInstance().getString(R.string.infringement))) {
                    ChatFraShortVideo.this.trackAction(12);
                }
                // reportInProgress blocks a second submission while one is outstanding. It is
                // cleared on the main thread once the request returns, whatever the result.
                if (!ChatFraShortVideo.this.reportInProgress) {
                    ChatFraShortVideo.this.reportInProgress = true;
                    // Posts the report as type 3 with the chosen reason. The screenshot upload
                    // below starts at the same moment, without waiting for this answer.
                    NetVideoStatUtils.postVideoComment(ChatFraShortVideo.this.videoInfo.videoId, AccountManager.getInstance().getUid(), ChatFraShortVideo.this.videoInfo.userId, 3, String.valueOf(reportType), new AsyncActionCallback() {
                        @Override
                        public final void onResult(int resultCode, Object response) {
                            if (resultCode == 1) {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        int code = -1;
                                        // Reasons 1 to 9 pass through unchanged as the bad-count
                                        // code. Any other value leaves -1, and the bad-count event
                                        // is skipped.
                                        switch (reportType) {
                                            case 1:
                                                code = 1;
                                                break;
                                            case 2:
                                                code = 2;
                                                break;
                                            case 3:
                                                code = 3;
                                                break;
                                            case 4:
                                                code = 4;
                                                break;
                                            case 5:
                                                code = 5;
                                                break;
                                            case 6:
                                                code = 6;
                                                break;
                                            case 7:
                                                code = 7;
                                                break;
                                            case 8:
                                                code = 8;
                                                break;
                                            case 9:
                                                code = 9;
                                                break;
                                        }
                                        if (!(code == -1 || ChatFraShortVideo.this.videoInfo == null)) {
                                            SpecificTracerReport.getInstance().addBadCountEvent(ChatFraShortVideo.this.videoInfo.subtitle, code);
                                        }
                                        Toast.makeText(BloodEyeApplication.getInstance(), R.string.report_submit, Toast.LENGTH_SHORT).show();
                                        ChatFraShortVideo.this.reportInProgress = false;
                                    }
                                });
                            } else {
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ChatFraShortVideo.this.reportInProgress = false;
                                    }
                                });
                            }
                        }
                    });
                    // Sends the author's id and the chosen reason, cast to String, to the
                    // screenshot uploader.
                    CMSVideoShotUploader.reportShot(ChatFraShortVideo.this.videoInfo.userId, (String) result);
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface di) {
                if (ChatFraShortVideo.this.playbackListener != null) {
                    ChatFraShortVideo.this.playbackListener.onDialogShow();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface di) {
                if (ChatFraShortVideo.this.playbackListener != null) {
                    ChatFraShortVideo.this.playbackListener.onDialogDismiss();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected final void onReportClicked() {
        if (getActivity() instanceof IPlayerFragment) {
            IPlayerFragment fragment = (IPlayerFragment) getActivity();
            if (fragment.getPlayState() == 2 && this.feed.userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                AsyncActionCallback ownerOptionListener = new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object data) {
                        ChatFraShortVideo.this.moreDialog.dismiss();
                    }
                };
                // The community option is offered only when the video has both an activity id and
                // an activity name.
                boolean hasCommunityActivity = !TextUtils.isEmpty(this.videoInfo.activity_id) && !TextUtils.isEmpty(this.videoInfo.activity_name);
                AsyncActionCallback ownerMoreListener = new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object data) {
                        ChatFraShortVideo.this.moreDialog.dismiss();
                    }
                };
                // Permission type 1 makes createMoreDialog build the owner's sheet with its
                // private flag set. Both owner callbacks just dismiss the sheet.
                boolean isPrivate = this.feed.mPermissionType == 1;
                this.moreDialog = DialogUtils.createMoreDialog(getActivity(), hasCommunityActivity, true, isPrivate, this.feed, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // createMoreDialog dismisses the sheet after this listener.
                    }
                }, ownerOptionListener, ownerMoreListener);
                if (this.moreDialog != null) {
                    this.moreDialog.show();
                }
            } else {
                boolean hasCommunityActivity = !TextUtils.isEmpty(this.videoInfo.activity_id) && !TextUtils.isEmpty(this.videoInfo.activity_name);
                Dialog dialog = DialogUtils.createMoreDialog(getActivity(), hasCommunityActivity, false, false, this.feed, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // createMoreDialog dismisses the sheet after this listener.
                    }
                }, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object data) {
                        // The option is traced as action 10 before the result is handed on to the
                        // ChatFraShortVideo$18 handler built for this page.
                        ChatFraShortVideo.this.trackAction(10);
                        new ChatFraShortVideo$18(ChatFraShortVideo.this).onResult(result, data);
                    }
                }, new AsyncActionCallback() {
                    @Override
                    public void onResult(int result, Object data) {
                    }
                });
                if (dialog != null) {
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {
                            if (ChatFraShortVideo.this.playbackListener != null) {
                                ChatFraShortVideo.this.playbackListener.onDialogShow();
                            }
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            if (ChatFraShortVideo.this.playbackListener != null) {
                                ChatFraShortVideo.this.playbackListener.onDialogDismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Joins the contents of the non-empty tags with commas, so tags "dance" and "fun" give
     * "dance,fun". It returns an empty string when there are no tags, and callers send "0" in that
     * case.
     */
    private String getTagNames() {
        StringBuilder builder = new StringBuilder();
        if (!(this.tags == null || this.tags.isEmpty())) {
            for (int i = 0; i < this.tags.size(); i++) {
                TagMatcher.Tag temp = this.tags.get(i);
                if (!(temp == null || TextUtils.isEmpty(temp.content))) {
                    builder.append(temp.content);
                    if (i != this.tags.size() - 1) {
                        builder.append(",");
                    }
                }
            }
        }
        return builder.toString();
    }

    @Override
    public final void onSpecialAction(int action) {
        // Shows the given number in shareCountView, the R.id.comment_count_tv counter. onSend uses
        // it to show the new comment count.
        if (isActivityAlive() && this.shareCountView != null) {
            this.shareCountView.setText(UserUtils.formatDouble((double) action));
        }
    }

    @Override
    protected final void onPlaybackStart() {
        Context context = BloodEyeApplication.getInstance().getApplicationContext();
        hideDownloadDialog();
        CustomToast.show(context, context.getString((getActivity() != null && !NetworkUtil.isNetworkAvailable(getActivity())) ? R.string.net_not_available : R.string.share_failed), 1000);
    }

    @Override
    protected final void onSeekTo(int percent) {
        // Passes the percentage to the download dialog when one exists.
        if (this.downloadDialog != null) {
            this.downloadDialog.setProgress(percent);
        }
    }

    @Override
    protected final void onPlaybackPermissionChanged(boolean hasPermission) {
        // True opens, or re-shows, the download dialog; false closes it.
        if (hasPermission) {
            showDownloadDialog();
            return;
        }
        hideDownloadDialog();
    }

    /**
     * The dialog is created once and kept. Closing it cancels the running download and drops the
     * manager's queued handler messages before hiding. Each re-show starts the bar at 0.
     */
    private void showDownloadDialog() {
        if (this.downloadDialog == null) {
            this.downloadDialog = ShortDownLoadDialog.createAndShow(getActivity());
            this.downloadDialog.callback = new ShortDownLoadDialog.Callback() {
                @Override
                public final void onClose() {
                    if (ChatFraShortVideo.this.downLoadManager != null) {
                        DownLoadVideoManager manager = ChatFraShortVideo.this.downLoadManager;
                        if (manager.downloader != null) {
                            manager.downloader.cancel();
                        }
                        if (manager.handler != null) {
                            manager.handler.removeCallbacksAndMessages(null);
                        }
                    }
                    ChatFraShortVideo.this.hideDownloadDialog();
                }
            };
        }
        if (!this.downloadDialog.isShowing()) {
            this.downloadDialog.setProgress(0);
            this.downloadDialog.show();
        }
    }

    private void hideDownloadDialog() {
        // Dismisses only a showing dialog while the page still has an activity. Sharing is
        // switched off on every call, whether or not a dialog was showing.
        if (this.downloadDialog != null && this.downloadDialog.isShowing() && getActivity() != null) {
            this.downloadDialog.dismiss();
        }
        if (this.shareFragment != null) {
            this.shareFragment.setCanShare(false);
        }
    }

    @Override
    protected final void onDuetClicked() {
        super.onDuetClicked();
        if (this.videoInfo == null) {
            return;
        }
        showDownloadDialog();
        final long startTime = System.currentTimeMillis();
        // The download manager and its callback are built once and reused for later duet taps.
        if (this.downLoadManager == null) {
            this.downLoadManager = new DownLoadVideoManager(getActivity(), new DownLoadVideoManager.DownLoadCallback() {
                @Override
                public final void onSuccess(String savePath) {
                    long diff = System.currentTimeMillis() - startTime;
                    if (ChatFraShortVideo.this.getActivity() != null && !ChatFraShortVideo.this.getActivity().isDestroyed()
                            && !ChatFraShortVideo.this.getActivity().isFinishing()) {
                        // Keep the progress dialog visible for at least 1.2 seconds
                        if (diff < 1200) {
                            MainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    ChatFraShortVideo.this.hideDownloadDialog();
                                    ChatFraShortVideo.this.startDuet();
                                }
                            }, 1200 - diff);
                            return;
                        }
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                ChatFraShortVideo.this.hideDownloadDialog();
                                ChatFraShortVideo.this.startDuet();
                            }
                        });
                    }
                }

                @Override
                public final void onProgress(int percent) {
                    if (ChatFraShortVideo.this.downloadDialog != null) {
                        ChatFraShortVideo.this.downloadDialog.setProgress(percent);
                    }
                }

                @Override
                public final void onError() {
                    // The dialog is always hidden. The toast then says no network if offline, or
                    // download failed when online; it is skipped when the page has no activity.
                    ChatFraShortVideo.this.hideDownloadDialog();
                    int messageRes;
                    if (ChatFraShortVideo.this.getActivity() != null && !NetworkUtil.isNetworkAvailable(ChatFraShortVideo.this.getActivity())) {
                        messageRes = R.string.net_not_available;
                    } else {
                        if (ChatFraShortVideo.this.getActivity() == null) {
                            return;
                        }
                        messageRes = R.string.trivia_share_down_load_fail;
                    }
                    CustomToast.show(ChatFraShortVideo.this.getActivity(), ChatFraShortVideo.this.getActivity().getString(messageRes), 1000);
                }
            });
        }
        DownLoadVideoManager.DownLoadInfo info = new DownLoadVideoManager.DownLoadInfo();
        info.url = this.videoInfo.videosrc;
        info.savePath = UIUtil.FileUtils.buildFilePath(UIUtil.FileUtils.getVideoDir(), this.videoInfo.videosrc, ".mp4");
        this.downLoadManager.startDownload(info);
        ReportUtils.reportDuetEnter(this.videoInfo.vid, "1");
    }

    @Override
    public final void onSend(String comment) {
        this.bottomCommentText.setHint(getResources().getString(R.string.comment_hint));
        if (this.commentPresenter == null) {
            return;
        }
        String publishId = this.videoInfo != null ? this.videoInfo.subtitle : null;
        this.commentPresenter.publishComment(publishId, "0", comment, new AsyncActionCallback() {
            @Override
            public final void onResult(int result, Object data) {
                CommentBO bo = new CommentBO();
                // A success with a comment bean raises the comment counter by one, shows the
                // success toast, and shows the bean's task toast when the host is a live
                // BaseActivity. Results 2 and 4 show a connection-failure toast, and any other
                // result is silent.
                if (result == 1) {
                    if (data != null && data instanceof CommentMessage.CommentBean) {
                        CommentMessage.CommentBean cb = (CommentMessage.CommentBean) data;
                        bo.commentId = cb.commentId;
                        bo.isSendSuccess = true;
                        ChatFraShortVideo.this.onSpecialAction(ChatFraShortVideo.this.checkLoginOrRedirect() + 1);
                        Toast.makeText(ChatFraShortVideo.this.act, R.string.comment_success, Toast.LENGTH_SHORT).show();
                        if (ChatFraShortVideo.this.getActivity() != null && !ChatFraShortVideo.this.getActivity().isFinishing()
                                && !ChatFraShortVideo.this.getActivity().isDestroyed()
                                && ChatFraShortVideo.this.getActivity() instanceof BaseActivity
                                && !TextUtils.isEmpty(cb.task_toast)) {
                            ((BaseActivity) ChatFraShortVideo.this.getActivity()).showToast(cb.task_toast);
                        }
                    }
                } else if (result == 2) {
                    Toast.makeText(ChatFraShortVideo.this.act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                } else if (result == 4) {
                    Toast.makeText(ChatFraShortVideo.this.act, R.string.connect_failure, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public final void onInputChanged(String input) {
        // Mirrors the dialog's text into the bottom bar so the bar shows what is being typed.
        if (this.bottomCommentText != null) {
            this.bottomCommentText.setText(input);
        }
    }

    @Override
    public final void onCountChanged(int count) {
        // Count updates from ShareCountPresenter land on the same counter as setShareCount.
        setShareCount(count);
    }

    @Override
    public void onStop() {
        // A watch for the feed's resource is reported on each stop, and the comment input is
        // dismissed so it does not outlive the page on screen.
        super.onStop();
        if (!(this.feed == null || TextUtils.isEmpty(this.feed.resourceId))) {
            ShortVidReporter.reportWatch(this.feed.resourceId, "1", "detail");
        }
        if (this.commentInputDialog != null) {
            this.commentInputDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.globalLayoutListener != null) {
            this.contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this.globalLayoutListener);
            MainThreadHandler.removeCallbacks(this.showGuideRunnable);
            MainThreadHandler.removeCallbacks(this.hideGuideRunnable);
        }
        if (this.moreDialog != null) {
            this.moreDialog.dismiss();
            this.moreDialog = null;
        }
        if (this.progressTimerTask != null) {
            this.progressTimerTask.cancel();
            this.progressTimerTask = null;
        }
        if (this.giftViewManager != null) {
            ShortGiftViewManager help = this.giftViewManager;
            if (help.workManager != null) {
                ShortGiftWorkManager workManager = help.workManager;
                if (workManager.pendingGifts != null) {
                    workManager.pendingGifts.clear();
                    workManager.pendingGifts = null;
                }
                if (workManager.recentGifts != null) {
                    workManager.recentGifts.clear();
                    workManager.recentGifts = null;
                }
                if (workManager.giftList != null) {
                    workManager.giftList.clear();
                    workManager.giftList = null;
                }
                if (workManager.topList != null) {
                    workManager.topList.clear();
                    workManager.topList = null;
                }
                if (workManager.callBack != null) {
                    workManager.callBack = null;
                }
            }
            // The gift manager is disabled with both indexes back at 0 and its animations cleared,
            // then dropped, so later onPageShown or trackAction calls see null.
            help.giftIndex = 0;
            help.secondGiftIndex = 0;
            help.enabled = false;
            help.giftView.clearAnimation();
            help.panelView.clearAnimation();
            this.giftViewManager = null;
        }
        stopProgressTimer(true);
        reportPlayStats();
        if (this.commentInputDialog != null) {
            this.commentInputDialog.dismiss();
            this.commentInputDialog = null;
        }
        BodyDanceDataManager.getInstance().release();
        ShareCountPresenter.getInstance();
        ShareCountPresenter.clearInstance();
    }

    @Override
    public final void trackAction(int action) {
        if (this.videoInfo != null) {
            int playFrom;
            if (getActivity() != null && (getActivity() instanceof IPlayerFragment)) {
                playFrom = ((IPlayerFragment) getActivity()).getPageCount();
            } else {
                playFrom = -1;
            }
            StringBuilder builder = new StringBuilder();
            if (!(this.tags == null || this.tags.isEmpty())) {
                for (int i = 0; i < this.tags.size(); i++) {
                    TagMatcher.Tag temp = this.tags.get(i);
                    if (!(temp == null || TextUtils.isEmpty(temp.content))) {
                        builder.append(temp.content);
                        if (i != this.tags.size() - 1) {
                            builder.append(",");
                        }
                    }
                }
            }
            String tagName = builder.toString();
            new BaseTracerImpl("shorts_video_action").set("videoid", this.videoInfo.videoId).set("action", action).set("vuserid", 0).set("fuserid", this.videoInfo.userId).set("source", mapSourceType(playFrom)).set("feedid", this.videoInfo.videoId).set("boardnum", this.giftViewManager != null ? this.giftViewManager.lastCount : 0).set("tagname", TextUtils.isEmpty(tagName) ? "0" : tagName).set("isfull", getActivity() == null || !(getActivity() instanceof VideoShortActivity) ? 1 : 2).report();
        }
    }

    /**
     * Waits 3 s and then offers the new-user effect guide if the activity is still alive. It is
     * called when the community pop-up is dismissed.
     */
    private void scheduleEffectGuide() {
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (ChatFraShortVideo.this.isActivityAlive()) {
                    ChatFraShortVideo.this.showNewUserEffectGuide();
                }
            }
        }, 3000L);
    }

    private void scheduleEffectGuideRetry() {
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (ChatFraShortVideo.this.isActivityAlive()) {
                    ChatFraShortVideo.this.showNewUserEffectGuide();
                }
            }
        }, 3000L);
    }

    // Returns whether the comment input may be opened for the current comment mode
    private boolean checkCommentEnabled() {
        // Modes 0 and 1 mean the feed has not arrived, so a loading toast is shown and input is
        // refused. Mode 2 sets the normal hint and allows input; mode 4 sets the privacy hint and
        // refuses. Any other mode is refused silently.
        FragmentActivity activity;
        switch (this.commentMode) {
            case 0:
                activity = getActivity();
                break;
            case 1:
                activity = getActivity();
                break;
            case 2:
                this.bottomCommentText.setHint(getActivity().getResources().getString(R.string.comment_hint));
                return true;
            case 4:
                this.bottomCommentText.setHint(getActivity().getResources().getString(R.string.short_video_comment_privicy_text));
                return false;
            default:
                return false;
        }
        Toast.makeText(activity, getActivity().getResources().getString(R.string.chat_fra_comment_loading), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The pop-up is created once, and its dismissal marks the community guide as shown and
     * schedules the effect guide. It is shown only when the icon has a width and positive screen
     * coordinates, anchored at the icon's horizontal centre and 60 dp above its top: an icon at
     * (100, 800) with width 40 puts it at x 120.
     */
    private void showCommunityGuide() {
        if (getContext() != null) {
            if (this.posterGuidePopWindow == null) {
                this.posterGuidePopWindow = new PosterGuidePopWindow(getContext(), R.layout.pop_guide_no_img_down_left, true);
                this.posterGuidePopWindow.setDescription(getResources().getString(R.string.tap_to_take_challenge));
                this.posterGuidePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        ChatFraShortVideo.this.communityGuideShown = true;
                        ChatFraShortVideo.this.scheduleEffectGuide();
                    }
                });
            }
            if (this.activityIcon.getWidth() != 0) {
                int[] location = new int[2];
                this.activityIcon.getLocationOnScreen(location);
                if (location[0] <= 0 || location[1] <= 0) {
                    return;
                }
                this.posterGuidePopWindow.show(this.activityIcon, location[0] + (this.activityIcon.getWidth() / 2), location[1] - DimenUtils.dpToPx(60.0f));
            }
        }
    }

    /**
     * Closes the community pop-up if it is showing, and leaves it as it is otherwise.
     */
    private void hideCommunityGuide() {
        if (this.posterGuidePopWindow != null && this.posterGuidePopWindow.isShowing()) {
            this.posterGuidePopWindow.dismiss();
        }
    }

    /**
     * Copies the video info into the feed, sets the video's status to 1 and marks it as a short
     * video. While the activity is alive, it asks the host, cast to IPlayerFragment, to reload
     * that resource.
     */
    private void applyEditedVideo() {
        this.feed.updateFromVideo(this.videoInfo);
        this.videoInfo.status = 1;
        this.videoInfo.isShortVideo = true;
        if (isActivityAlive()) {
            ((IPlayerFragment) getActivity()).refreshVideo(this.feed.resourceId);
        }
    }

    /**
     * Refreshes the feed from the video info only when the feed carries a non-empty activity id.
     */
    private void syncActivityInfo() {
        if (this.feed.activityId != null && !this.feed.activityId.isEmpty()) {
            this.feed.updateFromVideo(this.videoInfo);
        }
    }

    /**
     * The duet button is kept only for a feed with a playback URL (either quality) that is not
     * body dance, whose activity type is not 1, that is portrait with a positive width, and whose
     * duration is 0 or less. So 720x1280 with duration 0 keeps it, while 1280x720 hides it.
     */
    private void updateDuetButton() {
        if (this.feed != null
                && (!TextUtils.isEmpty(this.feed.feedPlaybackUrl) || !TextUtils.isEmpty(this.feed.feedPlaybackUrlLQ))
                && !this.feed.isBodyDance()) {
            if (this.feed.activityType != 1) {
                if (this.feed.height > this.feed.width && this.feed.width > 0 && this.feed.feedPlaybackDuration <= 0L) {
                    return;
                }
            }
        }
        this.praiseButton.setVisibility(View.GONE);
    }

    /**
     * INS_VIDEO feeds hide the report button unless the page count is 29. Other types leave its
     * visibility as it is.
     */
    private void updateReportButton(FeedBO.FeedType type) {
        int pageCount = getActivity() != null && getActivity() instanceof IPlayerFragment
                ? ((IPlayerFragment) getActivity()).getPageCount() : -1;
        if (type == FeedBO.FeedType.INS_VIDEO && pageCount != 29) {
            this.reportButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showNewUserEffectGuide() {
        // Shown only outside CMVideoPlayerActivity and while the home page still asks for the
        // effect guide. Install types 2, 3 and 4 choose the effect, dance-off or sticker text and
        // picture and trace types 1, 2 and 3; any other type shows nothing.
        if (!(getActivity() instanceof CMVideoPlayerActivity) && HomePageDataMgr.getInstance().showEffectGuide) {
            int installType = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getNewUserInstallType();
            switch (installType) {
                case 2:
                    this.newUserGuideDialog = NewUserEffectGuideDialog.createAndShow(getActivity());
                    this.newUserGuideDialog.setDescText(getActivity().getResources().getString(R.string.effect_special_guide));
                    this.newUserGuideDialog.setGuideImage(R.drawable.contento_effect);
                    new BaseTracerImpl("shorts_new_effect").set("action", 1).set("types", 1).report();
                    break;
                case 3:
                    this.newUserGuideDialog = NewUserEffectGuideDialog.createAndShow(getActivity());
                    this.newUserGuideDialog.setDescText(getActivity().getResources().getString(R.string.dance_off_guide));
                    this.newUserGuideDialog.setGuideImage(R.drawable.contento_danceoff);
                    new BaseTracerImpl("shorts_new_effect").set("action", 1).set("types", 2).report();
                    break;
                case 4:
                    this.newUserGuideDialog = NewUserEffectGuideDialog.createAndShow(getActivity());
                    this.newUserGuideDialog.setDescText(getActivity().getResources().getString(R.string.effect_sticker_guide));
                    this.newUserGuideDialog.setGuideImage(R.drawable.contento_sticker);
                    new BaseTracerImpl("shorts_new_effect").set("action", 1).set("types", 3).report();
                    break;
                default:
                    break;
            }
            // After the dialog is shown, the home-page flag is cleared and the stored install type
            // is set to -1, so the guide appears once. Both dialog buttons drop the reference.
            if (this.newUserGuideDialog != null) {
                this.newUserGuideDialog.callback = new NewUserEffectGuideDialog.Callback() {
                    @Override
                    public void onTry() {
                        ChatFraShortVideo.this.newUserGuideDialog = null;
                    }

                    @Override
                    public void onClose() {
                        ChatFraShortVideo.this.newUserGuideDialog = null;
                    }
                };
                this.newUserGuideDialog.show();
                HomePageDataMgr.getInstance().showEffectGuide = false;
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setIntPref("new_user_install_type", -1);
            }
        }
    }

    // Returns true when the user had to be sent to the login page
    private boolean redirectToLoginIfNeeded() {
        // Logged-out users are sent to login with (0, 1).
        if (!AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(getActivity(), 0, 1);
            return true;
        }
        return false;
    }

    private void openBattleOrGoBack() {
        // Requires an IPlayerFragment host. For page counts other than 41 to 44 and 47, it opens
        // the battle page when the video has an activity id. For those counts, a
        // CMVideoPlayerActivity host is finished with a slide-right-in, slide-left-out transition
        // instead.
        int pageCount = ((IPlayerFragment) getActivity()).getPageCount();
        if (pageCount != 41 && pageCount != 42 && pageCount != 43 && pageCount != 44 && pageCount != 47) {
            if (!TextUtils.isEmpty(this.videoInfo.activity_id)) {
                BattleDetailActivity.start(getContext(), this.videoInfo.activity_id);
            }
        } else if (getActivity() instanceof CMVideoPlayerActivity) {
            CMVideoPlayerActivity activity = (CMVideoPlayerActivity) getActivity();
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    private void startDuet() {
        String displayName = this.feed != null ? this.feed.userName : "";
        String targetUserId = this.feed != null ? this.feed.userId : "";
        BaseModel.DuetInfo duetInfo = null;
        // Duet info is built only when the feed gives both an author id and a name. Its music
        // fields come from the feed's gathered music when present. The duet entry is traced with
        // "2" only while the activity is alive.
        if (!TextUtils.isEmpty(targetUserId) && !TextUtils.isEmpty(displayName)) {
            duetInfo = new BaseModel.DuetInfo(targetUserId, displayName);
        }
        if (duetInfo != null) {
            GatherMusicBean bean = this.feed.gatherMusicBean;
            if (bean != null) {
                duetInfo.setMusicId(bean.id);
                duetInfo.setMusicTitle(bean.getName());
                duetInfo.setMusicType(bean.getUseType());
                duetInfo.setMusicArtist(bean.getAuthor());
                duetInfo.setMusicCover(bean.getCoverUrl());
            }
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                ReportUtils.reportDuetEnter(this.videoInfo.vid, "2");
            }
        }
    }
}
