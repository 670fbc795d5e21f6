/*
 * Base fragment for chat screens over recorded video (short clips and replays). It binds its views
 * from contentLayout in onViewCreated and routes every click through one onClick switch on the
 * view id. That switch opens or closes the comment panel, toggles likes optimistically with a
 * rollback, toggles the share panel through onChatReady, and opens profiles, follow and guardian
 * dialogs. Shared flags (shareShowing, commentsOpen, allowScroll, allowPlayback, pendingCapture)
 * tie these paths together. Many methods are empty hooks that the types returned by createFor
 * override. The screenshot listener is started in onViewCreated and onStart, and stopped in
 * onStop, onDetach, onDestroy and refreshContent.
 */
package com.torrovex.cmvideo.chat.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.VideoEndInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.IPlayerFragment;
import com.cmcm.cmlive.activity.fragment.WatchShareFragment;
import com.cmcm.dynamic.model.LikeMessage;
import com.cmcm.dynamic.model.ShortVideoReportMessage;
import com.cmcm.dynamic.presenter.FeedPresenter;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.ClickUtil;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.dynamic.view.fragment.BaseCommentLikeFragment;
import com.cmcm.dynamic.view.fragment.CommentLikeFragment;
import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.homepage.view.card.CustomSimpleOnGestureListener;
import com.cmcm.kewlplayer.KewlPlayerVideoSeekBar;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.pullnew.bean.ReportBean;
import com.cmcm.pullnew.util.DayTaskReport;
import com.cmcm.pullnew.util.TaskReportUtil;
import com.cmcm.shortvideo.presenter.ShareCountPresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFollowFra;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.VideoShortFra;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.NicknameVerifiedTextView;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.NetworkUtil;
import com.torrovex.cmvideo.chat.GiftAnimator;
import com.torrovex.cmvideo.chat.frame.FrameAnimationView;
import com.torrovex.cmvideo.chat.gift.GiftShowItemBean;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.recycler.HeadIcon;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.torrovex.cmvideo.chat.view.CaptureShareDialog;
import com.torrovex.cmvideo.chat.view.ChatMsgFrameLayout;
import com.torrovex.cmvideo.chat.view.PraiseView;
import com.torrovex.money.util.KCoinInfo;
import com.raldetix.mojif.bqliveapp.BQLAnimationView;

import de.greenrobot.event.EventBus;
import tv.danmaku.ijk.media.example.widget.media.IMediaController;

/**
 * Implements chat behaviors which are supported by most of the chat screens. 
 * Mainly used by Replay and Shortvideos (MediaController, share, etc.)
 */
public class ChatFraCommon 
    extends ChatFraCM
	implements 
	            View.OnClickListener, 
	            SeekBar.OnSeekBarChangeListener,
	            GiftAnimator.GiftAnimatorInterface,
	            CustomFrameLayout.CustomRelativeInterface, 
	            CaptureShareDialog.ShareCallback, 
	            PraiseView.PraiseCallBack, 
	            IMediaController 
{	
    /**
     * Anchor avatar and nickname, looked up in initGuardianViews. Either may be null when the
     * layout lacks the view, so updateAnchorInfo only touches them when both are present.
     */
    private AsyncCircleImageView userHeadImage;
	private NicknameVerifiedTextView nicknameView;
	
    /**
     * Root view that every findViewById in onViewCreated, initGuardianViews and initChatViews
     * searches. It must be non-null before onViewCreated runs, because that method dereferences it
     * at once.
     */
    public CustomFrameLayout contentLayout;
    protected View userTitleView;
    
    private View anchorView;
	/**
	 * Player given through setMediaPlayer. It stays null until then, so the play/pause click and
	 * onPlayerStatusChanged both check it first.
	 */
	protected MediaController.MediaPlayerControl mediaPlayer;
    /**
     * Set by setEnabled. The play/pause button does nothing while this is false.
     */
    protected boolean controlsEnabled;

	/**
	 * Its image switches between replay_pause and replay_start when the play/pause view is
	 * clicked.
	 */
	protected ImageView playPauseIcon;
	protected KewlPlayerVideoSeekBar seekBar;
    /**
     * Both the guardian layout and the guardian head view open the guard dialog through
     * guardinManager.
     */
    View guardianLayout;
    View placeholderView;
    /**
     * The two rows handed to the GiftAnimator built in onViewCreated.
     */
    LinearLayout firstContainer;
    LinearLayout secondContainer;
    // the viewer's card calls this when it closes
    AnchorDialog.DismissListener anchorDialogListener;
    /**
     * Passed to both the avatar and the nickname view in updateAnchorInfo.
     */
    int verifiedType;
    // a screenshot share waits for the capture dialog
    boolean pendingCapture;
    /**
     * Set to true by onBitmapReleased and onShowFallback, which also drop captureShareDialog.
     */
    boolean captureDialogClosed;
    // released with the fragment
    Releasable helper;

    /**
     * onDestroy calls release() on helper when one is set.
     */
    interface Releasable {
        void release();
    }
	protected TextView timeView;
	protected TextView titleView;
	
    /**
     * Toggled by onChatReady. While it is true, a touch on the content or on the comments, or a
     * back press, closes the share panel first.
     */
    public boolean shareShowing = false;
    /**
     * Becomes true after the first onChatReady call that has a share fragment and video info. The
     * share callback is wired only once.
     */
    public boolean shareInitialized = false;
    /**
     * Returned by isFollowEnabled. closeComments sets it back to true.
     */
    public boolean allowPlayback = true;
    /**
     * Returned by canShowBanner. It is cleared while comments are open and restored by
     * closeComments.
     */
    public boolean allowScroll = true;
    
    private ChatFraCM.CMVideoPlayerFraDelegate playerDelegate;
    
    /**
     * Returns a ChatFraShortVideo when the info is a short video, otherwise a ChatFraReplay. A
     * null info gives null, so callers must check the result.
     */
    public static ChatFraCommon createFor(VideoDataInfo videoDataInfo) {
        if (videoDataInfo != null) {
            if (videoDataInfo.isShortVideo) {
                return new ChatFraShortVideo();
            } else {
                return new ChatFraReplay();
            }
        } else {
            return null;
        }
    }
	
	/**
	 * Becomes true only inside the delayed runnable of openComments, 300 ms after the call.
	 * closeComments clears it only while the activity is alive.
	 */
	protected boolean commentsOpen = false;

	/**
	 * A new instance is made in each onViewCreated and replaces whatever sat in
	 * share_for_replay_container. Every use checks it for null.
	 */
	public WatchShareFragment shareFragment;

    // UI Elements
    public FrameLayout giftContainer;
    /**
     * setShareIconVisible sets this icon opposite to its argument: hidden while the share panel
     * shows.
     */
    public ImageView shareButton;
    public View touchView;
    
    private FrameLayout shareReplayContainer;
    private FrameLayout commentLikeContainer;
	
	public ImageView likeAnimationIcon1;
	public ImageView likeAnimationIcon2;
	public ImageView likeAnimationIcon3;
	/**
	 * One instance shared by the comment, like and share buttons. Each click installs its own
	 * listener, so only the listener set by the latest click runs when the 200 ms pulse ends.
	 */
	private ScaleAnimation likeScaleAnimation;
	
	/**
	 * Phase lengths in ms for playLikeAnimation: 200 grow and fade in, 100 shrink, 100 grow, 100
	 * shrink again (the third constant is reused), then 400 fade out, 900 ms in all.
	 */
	private static final int LIKE_FIRST_ANIATION_TIME = 200;
	private static final int LIKE_SECOND_ANIATION_TIME = 100;
	private static final int LIKE_THRID_ANIATION_TIME = 100;
	private static final int LIKE_FIRTH_ANIATION_TIME = 400;
	/**
	 * Alpha bounds for the first phase, widened to float by AlphaAnimation: fully transparent to
	 * fully opaque.
	 */
	private static final int LIKE_FIRST_ANIATION_ALPHA_START = 0;
	private static final int LIKE_FIRST_ANIATION_ALPHA_END = 1;
	
	/**
	 * Holds the comment/like panel. Its visibility is what onBackPressed and closeComments test to
	 * decide whether comments are open.
	 */
	public FrameLayout commentsContainer;
	protected DynamicBottomLayout bottomLayout;
	protected TextView commentsCloseView;
	protected ImageView backButton;
	
	/**
	 * Shown only when videoInfo.longvideo is 1; updateAnchorInfo hides it otherwise.
	 */
	protected View longVideoView;
	
	public TextView commentCountView;
	public TextView shareCountView;
	public TextView likeCountView;
	
	public ImageView commentButton;
	public ImageView likeButton;
	public ImageView praiseButton;
	
	/**
	 * toggleLike does nothing while this is null, and takes the feed id and type for the request
	 * from its feed.
	 */
	protected LikePresenter likePresenter;
	protected FeedPresenter feedPresenter;
	/**
	 * Read from the launching intent's "extra_dynamic_comment_like" extra in onViewCreated. It
	 * defaults to 0.
	 */
	public int dynamicCommentLike;

	/**
	 * Put into fl_comment_like_container by openComments and openCommentsPage, and removed by
	 * closeComments. toggleLike refreshes its like numbers after a successful like.
	 */
	protected BaseCommentLikeFragment commentLikeFragment;
	
	protected boolean handled;
	protected int lastPosition;
	protected int lastDuration;
	
	// a double tap on the video likes the feed if it is not liked yet
	final GestureDetector gestureDetector = new GestureDetector(getActivity(),
	        new CustomSimpleOnGestureListener(feed, new CustomSimpleOnGestureListener.EventCalllBack() {
        // Likes only an unliked feed, by clicking the like button so the normal like path
        // (animation, login check, request) runs. It records action 11, and returning true
        // consumes the double tap.
        @Override
        public final boolean onDoubleTap(FeedBO bo) {
            if (ChatFraCommon.this.feed != null && !ChatFraCommon.this.feed.isLiked) {
                ChatFraCommon.this.likeButton.performClick();
                ChatFraCommon.this.trackAction(11);
            }
            return true;
        }

        // Returning false leaves single taps unconsumed.
        @Override
        public final boolean onSingleTap(FeedBO bo) {
            return false;
        }
    }));
	
	/**
	 * Player bar show/hide events drive the share entry, but only for short videos; replays ignore
	 * them.
	 */
	ChatFraCM.PlayerStateCallBack showListener = new ChatFraCM.PlayerStateCallBack() {
        @Override
        public final void onHide() {
            if (ChatFraCommon.this.videoInfo != null && ChatFraCommon.this.videoInfo.isShortVideo) {
                ChatFraCommon.this.setShareVisible(false);
            }
        }

        @Override
        public final void onShow() {
            if (ChatFraCommon.this.videoInfo != null && ChatFraCommon.this.videoInfo.isShortVideo) {
                ChatFraCommon.this.setShareVisible(true);
            }
        }
    };
	
    /**
     * Last hook of onViewCreated, called right after onInitExtras.
     */
    protected void onExtraAction() {}
    
    @Override
    public final void setPlayerDelegate(ChatFraCM.CMVideoPlayerFraDelegate delegate) {
        this.playerDelegate = delegate;
    }
    
	/**
	 * Ignores both arguments. It hides the share entry only when the host activity reports muted
	 * while the player is actually playing.
	 */
	public void onPlayerStatusChanged(int status, int netSpeed) {
        if (isActivityAlive() && act instanceof IPlayerFragment && ((IPlayerFragment) act).isMuted()
                && mediaPlayer != null && mediaPlayer.isPlaying()) {
            setShareVisible(false);
        }
	}
	
	@Override
	public void setAnchorView(View view) {
	    this.anchorView = view;
	}
	
    /**
     * Only stores the flag; onClick reads it before acting on the play/pause view.
     */
    @Override
	public void setEnabled(boolean enabled) {
        this.controlsEnabled = enabled;
	}
    
    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.mediaPlayer = player;
    }
    
	/**
	 * Left empty: this class keeps no controls of its own to hide here.
	 */
	@Override
	public void hide() {
	}
	
	// set once the follow button has been used
	protected boolean inviteShown;
	
	public void onSpecialAction(int action) {}

	/**
	 * Hook for action tracking. onClick passes 1 for the profile, 2 for follow, 3 for back, 4 for
	 * comments, 5 for like and 6 for share, and a double tap passes 11.
	 */
	public void trackAction(int action) {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

	@Override
	public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
	}
	
	/**
	 * Receives every touch on the chat content before the share panel check in onViewCreated.
	 */
	protected void onFrameTouch(MotionEvent event) {}
	/**
	 * Runs when the share panel reports it was dismissed.
	 */
	protected void onPlaybackStart() {}
	protected void onPlaybackPause() {}

	/**
	 * Hooks of onViewCreated for the fragments built on this one: bind their own views, then fill
	 * them with their data.
	 */
	protected void setupViews() {}
	/**
	 * Called right after setupViews, before the guardian views are bound.
	 */
	protected void setupData() {}

	/** Hooks for the video info once applied: a fragment built on this one runs its own action. */
	public void runVideoAction() {}
	/**
	 * Empty here; subclasses may override it.
	 */
	protected void performVideoAction() {}

	/**
	 * Playback position and total length in seconds, from the player page's tick. Only a fragment
	 * with a progress bar (ChatFraReplay) shows them.
	 */
	public void onPlaybackProgress(int position, int total) {}

	/**
	 * The comment input is up while the bottom layout is in its input state (1).
	 */
	public final boolean isInputShowing() {
		return bottomLayout != null && bottomLayout.state == 1;
	}

	/**
	 * Unlike isInputShowing, this does not check bottomLayout, so it must only be called after
	 * onViewCreated.
	 */
	public final void hideInput() {
		bottomLayout.setState(0);
	}
	
	@Override
	public void onViewCreated(View v, @Nullable Bundle bundle) {
	    super.onViewCreated(v, bundle);
        // All touches on the content go through onFrameTouch first. They are consumed unless the
        // share panel is open; then the touch closes the panel and is passed on.
        touchView = contentLayout.findViewById(R.id.chat_fra_content);
        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                onFrameTouch(ev);
                if (shareShowing) {
                    onChatReady();
                    return false;
                }
                return true;
            }
            
        });
        
        userTitleView = contentLayout.findViewById(R.id.user_title);
        userTitleView.setOnClickListener(this);
        
        recyclerView = (RecyclerView) contentLayout.findViewById(R.id.scrollView_linearlayout);
        onlineCountView = (TextView) contentLayout.findViewById(R.id.friend_count);
        firstContainer = (LinearLayout) contentLayout.findViewById(R.id.firstContainer);
        secondContainer = (LinearLayout) contentLayout.findViewById(R.id.secondContainer);
        bqlAnimationView = (BQLAnimationView) contentLayout.findViewById(R.id.frame_gift_view);
        frameAnimationView = (FrameAnimationView) contentLayout.findViewById(R.id.custom_frame_gift_view);
        // Built from the room cover, title and video id held at this moment, so values set later
        // do not reach it.
        giftAnimator = 
                new GiftAnimator(
                        act, 
                        firstContainer, 
                        secondContainer, 
                        giftSurfaceView, 
                        bqlAnimationView, 
                        frameAnimationView, 
                        roomCover, 
                        this.roomTitle, 
                        vid);
        // The animator reports gift start, show and end back to this fragment.
        giftAnimator.listener = this;
        giftAnimator.setLiveState(true);
        
        commentLikeContainer = (FrameLayout) contentLayout.findViewById(R.id.fl_comment_like_container);

        praiseView = (PraiseView) contentLayout.findViewById(R.id.chat_praise_layout);
        praiseView.setPraiseCallBack(this);
        
        shareReplayContainer = (FrameLayout) contentLayout.findViewById(R.id.share_for_replay_container);

        // This fragment receives contentLayout's callbacks through the interface it implements.
        contentLayout.setCustomRelativeLayoutInterface(this);
        
        topicTipView = (TextView) contentLayout.findViewById(R.id.topic_tip);
        commentsContainer = (FrameLayout) contentLayout.findViewById(R.id.ll_comments_parent);
        commentsCloseView = (TextView) contentLayout.findViewById(R.id.tv_comments_close);
        if (commentsCloseView != null) {
            commentsCloseView.setOnClickListener(this);
        }
        bottomLayout = (DynamicBottomLayout) contentLayout.findViewById(R.id.layout_bottom);

        // The subtitle is applied only when non-empty; otherwise the bottom layout keeps its
        // default.
        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.subtitle)) {
            bottomLayout.setSubtitle(videoInfo.subtitle);
        }

        backButton = (ImageView) contentLayout.findViewById(R.id.video_back_ico);
        backButton.setOnClickListener(this);

        feedPresenter = FeedPresenter.getInstance();
        likeAnimationIcon1 = (ImageView) contentLayout.findViewById(R.id.iv_like_animation1);
        likeAnimationIcon2 = (ImageView) contentLayout.findViewById(R.id.iv_like_animation2);
        likeAnimationIcon3 = (ImageView) contentLayout.findViewById(R.id.iv_like_animation3);
        // Scales from 1.0 to 1.2 around the view's center in 100 ms, then plays once more in
        // reverse, so each click waits about 200 ms for the pulse before its action runs in
        // onAnimationEnd.
        likeScaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        likeScaleAnimation.setDuration(100);
        likeScaleAnimation.setRepeatCount(1);
        likeScaleAnimation.setRepeatMode(Animation.REVERSE);
        likeScaleAnimation.setInterpolator(new LinearInterpolator());
        
        // The bottom layout's own praise and share views stay hidden; the praiseHidden flag
        // records that for the layout.
        bottomLayout.praiseView.setBackgroundResource(R.drawable.feed_like_follow_icon);
        bottomLayout.praiseView.setVisibility(View.GONE);
        bottomLayout.praiseHidden = true;

        bottomLayout.shareView.setBackgroundResource(R.drawable.feed_share_follow_icon);
        bottomLayout.shareView.setVisibility(View.GONE);

        // change UI of comment field for shorts
        bottomLayout.inputView.setHintTextColor(Color.parseColor("#4D232323"));
        bottomLayout.inputView.setTextColor(Color.parseColor("#000000"));
        bottomLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // a touch on the comment section closes the share panel and resets the input
        commentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (shareShowing) {
                    onChatReady();
                }
                bottomLayout.setState(0);
                
                // Stops the pager from scrolling while the user works in the comments. Returning
                // false lets the touch reach the comment views.
                if (act instanceof IPlayerFragment &&
                        isActivityAlive() &&
                        ((IPlayerFragment) getActivity()).getViewPager().canScroll) {
                    ((IPlayerFragment) getActivity()).getViewPager().setIsCanScroll(false);
                }
                return false;
            }
        });
        
        // The extra is only read while the activity is alive, so dynamicCommentLike keeps its old
        // value otherwise.
        if (isActivityAlive()) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                dynamicCommentLike = intent.getIntExtra("extra_dynamic_comment_like", 0);
            }
        }

        // replace rather than add, so repeated view creation leaves a single share fragment in the
        // container.
        shareFragment = new WatchShareFragment();
        getChildFragmentManager().beginTransaction().
                replace(R.id.share_for_replay_container, shareFragment).
                commit();
        
	    // Hooks run in this order: subclass views, subclass data, shared top bar and guardian
	    // views, then the two extra hooks.
	    setupViews();
	    setupData();

	    initGuardianViews();
	    
	    onInitExtras();
	    onExtraAction();
	    
		// A new screenshot watcher is made per view creation. Its callback is empty, and it is
		// started here and again in onStart.
		captureShare = new CaptureShare(getActivity());
		screenShotListener = new CaptureShare.ScreenShotListener() {
			@Override
			public void onScreenShot(String sharePath) {
			}
		};
		captureShare.startListening(screenShotListener);
	
		// The manager survives view recreation; it is made only once, with this fragment as
		// listener. Guard info is reloaded each time.
		if (guardinManager == null) {
			guardinManager = new GuardinManager(hostUid, 3, exclusiveLock);
			guardinManager.listener = this;
		}
		guardinManager.loadGuardInfo("");
		
		showTopicBanner();
	}
    
    public void onInitExtras() {}

    /**
     * Binds the guardian views again, then attaches the chat list to chat_fra_scroll. The list
     * controller must exist after initChatListController, and the list shows at least 8 items.
     */
    public final void initChatViews() {	
	    initGuardianViews();
	    
	    chatMsgLayout = (ChatMsgFrameLayout) contentLayout.findViewById(R.id.chat_fra_scroll);
	    initChatListController();
        chatListController.bindView(chatMsgLayout);
        chatListController.minItemCount = 8;
	}
	
	/**
	 * Binds the shared top bar and sets this fragment as click listener. Only the avatar and
	 * nickname are null-checked, so the layout must contain the back, follow and guardian views or
	 * a NullPointerException follows.
	 */
	private void initGuardianViews() {
        bindTopBar(contentLayout, this);
        
        placeholderView = contentLayout.findViewById(R.id.view_placeholder);
        placeholderView.setVisibility(View.GONE);
        
        backContainer = contentLayout.findViewById(R.id.video_back_iv);
        backContainer.setOnClickListener(this);
        
	    userHeadImage = (AsyncCircleImageView) contentLayout.findViewById(R.id.img_user_head);
	    if (userHeadImage != null) {
	        userHeadImage.setImageResource(R.drawable.short_setup_defoult_icn);
	    }
	    nicknameView = (NicknameVerifiedTextView) contentLayout.findViewById(R.id.anchor_nickname);
	    longVideoView = contentLayout.findViewById(R.id.long_video_view);
	    if (nicknameView != null) {
	        nicknameView.setOnClickListener(this);
	    }
	    followButton = (TextView) contentLayout.findViewById(R.id.txt_invite);
	    followButton.setOnClickListener(this);
        guardianLayout = contentLayout.findViewById(R.id.guardian_layout);
        guardianLayout.setOnClickListener(this);
        guardHeadView = (RoundImageView) contentLayout.findViewById(R.id.guardian_iv);
        guardHeadView.setOnClickListener(this);
	}
	
	@Override 
    public void applyVideoInfo(VideoDataInfo videoDataInfo) {
	    super.applyVideoInfo(videoDataInfo);
	}
    
	protected View backContainer;
	
    /**
     * The argument is inverted: true (share panel open) hides the button, false shows it.
     */
    public void setShareIconVisible(boolean visible) {
        if (shareButton != null) {
            shareButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share manager sees every result, whatever the request code.
        if (shareFragment != null && shareFragment.shareMgr != null) {
            shareFragment.shareMgr.onActivityResult(requestCode, resultCode, data);
        }
        // requests of child fragments carry their index in the upper 16 bits
        if (requestCode >> 16 == 0 && shareFragment != null) {
            shareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The avatar first shows the default icon, then loads roomCover over it. An empty cover loads
     * "" with the same default. The nickname becomes "@" plus roomTitle and is left unchanged when
     * the title is empty. longVideoView is not null-checked, so it must be bound.
     */
    protected final void updateAnchorInfo() {
        if (userHeadImage != null && nicknameView != null) {
            userHeadImage.setOnClickListener(this);
            userHeadImage.setVirefiedType(verifiedType);
            if (!TextUtils.isEmpty(roomCover)) {
                userHeadImage.setImageResource(R.drawable.short_setup_defoult_icn);
                userHeadImage.loadImage(roomCover, R.drawable.short_setup_defoult_icn);
            } else {
                userHeadImage.loadImage("", R.drawable.short_setup_defoult_icn);
            }
            if (!TextUtils.isEmpty(roomTitle)) {
                nicknameView.setNickname("@" + roomTitle);
                nicknameView.setVerified(verifiedType);
            }
        }
        if (videoInfo != null && videoInfo.longvideo == 1) {
            longVideoView.setVisibility(View.VISIBLE);
            return;
        }
        longVideoView.setVisibility(View.GONE);
    }
	
    /**
     * Always returns true, so the fragment claims every back press. The share panel closes first,
     * then the comment panel; otherwise the "show_video_guide" flag is saved and
     * callBack.onBannerShown(true) runs.
     */
    public boolean onBackPressed() {
        if (shareShowing) {
            onChatReady();
            return true;
        }
        
        if (commentsContainer != null && commentsContainer.getVisibility() == View.VISIBLE) {
            closeComments();
            return true;
        } else {
            if (callBack != null) {
                if (!ConfigManager.getInstance().getBoolean(
                        "show_video_guide", false)) {
                    ConfigManager.getInstance().saveBoolean(
                            "show_video_guide", true);
                }
                callBack.onBannerShown(true);
            }
            return true;
        }
    }
    
    @Override
    public void onPageShown() {
        super.onPageShown();
    }
    
	/**
	 * Does nothing without a feed. The window resizes for the soft keyboard. After 300 ms the
	 * panel appears, VideoShortActivity's bottom bar hides, and the fragment is added only if the
	 * host is still attached. The tab is reset to 0 at once, and the keyboard request is skipped
	 * while an ad shows.
	 */
	protected void openComments() {
	    if (feed == null) {
	        return;
	    }
	    
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setVisibleToUser(false);
		
		MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commentsOpen = true;
                commentsContainer.setVisibility(View.VISIBLE);
                if (getActivity() != null && getActivity() instanceof VideoShortActivity) {
                    VideoShortActivity shortActivity = (VideoShortActivity) getActivity();
                    if (shortActivity.bottomBar != null) {
                        shortActivity.bottomBar.rootView.setVisibility(View.GONE);    
                    }
                }
                if (getHost() != null) {
                    getChildFragmentManager().beginTransaction().replace(R.id.fl_comment_like_container, commentLikeFragment).commit();
                }
            }
        }, 300);
        if (commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment
                && ((CommentLikeFragment) commentLikeFragment).viewPager != null) {
            ((CommentLikeFragment) commentLikeFragment).viewPager.setCurrentItem(0);
        }
		
		// Casts the activity to IPlayerFragment without an instanceof test, so the activity must
		// implement it here.
		if (isActivityAlive()) {
			((IPlayerFragment) getActivity()).getViewPager().setIsCanScroll(false);
			getActivity();
			allowScroll = false;
			
            if (((IPlayerFragment) getActivity()).getPlayerFragment().adShowing) {
                return;
            }
		}
		
		bottomLayout.setIsShowKeyBoard(true);
		// State 1 is the input state that isInputShowing tests.
		bottomLayout.requestInput(1);
	}
	
	/**
	 * Opens the panel without the keyboard and hides the share entry. The fragment is added at
	 * once, and tab is selected delay ms later. The tab change is posted even for delay 0, so it
	 * runs after the commit queued just before it.
	 */
	protected final void openCommentsPage(final int tab, int delay) {
        if (feed == null) {
            return;
        }
        setShareVisible(false);
        
        if (isActivityAlive()) {
            ((IPlayerFragment) getActivity()).getViewPager().setIsCanScroll(false);
            getActivity();
        }
        allowScroll = false;
        setVisibleToUser(false);
        
        bottomLayout.setIsShowKeyBoard(false);
        bottomLayout.setState(0);
        
        commentsContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(R.id.fl_comment_like_container, commentLikeFragment).commit();
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment) {
                    CommentLikeFragment frag = (CommentLikeFragment) commentLikeFragment;
                    if (frag.viewPager != null) {
                        frag.viewPager.setCurrentItem(tab);
                    }
                }
            }
        }, delay);
    }
    
    /**
     * Does nothing unless the panel is visible. The input is reset twice, the second time 100 ms
     * later. The fragment is removed and the pager scroll, loading state and end screen are
     * restored; an end screen shows if playback ended while comments were open. An open share
     * panel is closed last.
     */
    public void closeComments() {
        if (commentsContainer != null && commentsContainer.getVisibility() == View.VISIBLE) {
            setVisibleToUser(true);
            bottomLayout.setState(0);
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomLayout.setState(0);
                }
            }, 100);
            commentsContainer.setVisibility(View.GONE);
            if (getActivity() != null && getActivity() instanceof VideoShortActivity) {
                VideoShortActivity shortActivity = (VideoShortActivity) getActivity();
                if (shortActivity.bottomBar != null) {
                    shortActivity.bottomBar.rootView.setVisibility(View.VISIBLE);
                }
            }
            getChildFragmentManager().beginTransaction().remove(commentLikeFragment).commit();
            if (isActivityAlive()) {
                commentsOpen = false;
                ((IPlayerFragment) getActivity()).getViewPager().setIsCanScroll(true);
                getActivity();
                CMVideoPlayerFragment playerFragment = ((IPlayerFragment) act).getPlayerFragment();
                allowPlayback = true;
                // A loading indicator hidden during comments is shown again now that playback is
                // allowed.
                if (playerFragment.loadingShown) {
                    playerFragment.applyLoadingStateWithFlags(true, true, false);
                }
                
                allowScroll = true;
                if (playerFragment.isEnded) {
                    playerFragment.showVideoEnd(new VideoEndInfo(playerFragment.endedLive, playerFragment.endErrorCode, 1));
                }
            }
            if (shareShowing) {
                onChatReady();                
            }
        }
    }
    
	/**
	 * Returns true after starting the login screen, which tells the caller to stop. Returns false
	 * when already logged in.
	 */
	private boolean checkLoginOrRedirect() {
		if (!AccountManager.getInstance().isLoggedIn()) {
			LoginMainActivity.startWithParam(getContext(), 0, 17);
			return true;
		}
		return false;
	}

    @Override
    public void onClick(View v) {
        // Every click, including back, is refused with a toast while offline.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(),
                    getResources().getString(com.cmcm.shorts.R.string.no_net_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        switch (v.getId()) {
            case R.id.video_back_ico:
            case R.id.video_back_iv:
                trackAction(3);
                if (callBack != null) {
                    if (!ConfigManager.getInstance().getBoolean(
                            "show_video_guide", false)) {
                        ConfigManager.getInstance().saveBoolean(
                                "show_video_guide", true);
                    }
                    callBack.onBannerShown(true);
                }
                return;
            case R.id.anchor_nickname:
            case R.id.img_user_head:
            case R.id.user_title:
                // Tapping one's own avatar opens one's own profile with -1. Otherwise it tracks
                // action 1 and opens the author's profile with the pager page count (-1 outside a
                // player activity). Nothing opens when feed is null, and videoInfo must be set
                // whenever feed is.
                if (feed != null && feed.userId.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                    AnchorAct.launch(
                            (Context) getActivity(), 
                            AccountManager.getInstance().getUid(), 
                            -1);
                } else {
                    trackAction(1);
                    int count = -1;
                    if (feed != null) {
                        if (getActivity() instanceof IPlayerFragment) {
                            count = ((IPlayerFragment) getActivity()).getPageCount();
                        }
                        AnchorAct.startWithDownloadFlag(
                                getContext(), 
                                videoInfo.userId, 
                                videoInfo, 
                                null, 
                                count, 
                                (getActivity() instanceof CMVideoPlayerActivity));
                    }
                }
                return;
            case R.id.comment_btn:
            case R.id.comment_count_tv:
            case R.id.iv_comment:
                // The comment panel opens only after the button pulse ends. The report uses 4 for
                // short videos and 3 otherwise.
                likeScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
        
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
        
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        trackAction(4);
                        openComments();
                        if (videoInfo != null && videoInfo.isShortVideo) {
                            VideoFollowFra.reportComment(3, (byte) 4);
                        } else {
                            VideoFollowFra.reportComment(3, (byte) 3);
                        }
                    }
                });
                commentButton.startAnimation(likeScaleAnimation);
                break;
            // Opens the comments at tab 0 with no delay and no keyboard.
            case R.id.tv_comments_num: 
                openCommentsPage(0, 0);
                return;
            case R.id.tv_comments_close:
                closeComments();
                return;
            case R.id.duet_btn:
                onDuetClicked();
                return;
            case R.id.iv_praise:
            case R.id.like_count_tv:
            case R.id.like_btn:
            case R.id.tv_likes_num:
                // The login check runs before the feed check. The report happens before the
                // fast-click filter, so filtered clicks are still reported. The static likeCount
                // rises only when the feed goes from unliked to liked.
                likeScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
        
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
        
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        trackAction(5);
                        
                        // When logged out, the user is sent to the login screen and the method
                        // returns. If videoInfo is available, the subtitle is counted first.
                        if (checkLoginOrRedirect()) {
                            if (videoInfo != null) {
                                SpecificTracerReport.getInstance().addCountEvent(
                                        videoInfo.subtitle,
                                        1);
                            }
                            return;
                        }

                        if (feed == null) {
                            return;
                        }
                        
                        if (videoInfo != null && videoInfo.isShortVideo) {
                            VideoFollowFra.reportLike(3, (byte) 4);
                        } else {
                            VideoFollowFra.reportLike(3, (byte) 3);
                        }
                        //Click too fast
                        if (ClickUtil.isFastClick()) {
                            return;
                        }
                        if (!feed.isLiked) {
                            VideoShortFra.likeCount++;
                        }
                        // Receives the current state; toggleLike flips it.
                        toggleLike(feed.isLiked);
                    }
                });
                likeButton.startAnimation(likeScaleAnimation);
                break;
            case R.id.chat_share_command:
            case R.id.share_btn:
            case R.id.share_count_tv:
                // After the pulse, onChatReady toggles the share panel. Without a feed nothing
                // happens.
                likeScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        trackAction(6);
                        if (feed == null) {
                            return;
                        }
                        onChatReady();
                    }
                });
                shareButton.startAnimation(likeScaleAnimation);
                break;
            case R.id.friend_count:
            case R.id.video_follow_root:
                return;
            case R.id.video_playback_image_view:
                // Pauses only when the player allows it. Starting playback also calls
                // callBack.onLiveEnd().
                if (controlsEnabled && mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        if (mediaPlayer.canPause()) {
                            mediaPlayer.pause();
                            playPauseIcon.setImageResource(R.drawable.replay_pause);
                        }
                    } else {
                        mediaPlayer.start();
                        playPauseIcon.setImageResource(R.drawable.replay_start);
                        if (callBack != null) {
                            callBack.onLiveEnd();
                        }
                    }
                }
                return;
            case R.id.txt_invite:
                trackAction(2);
                // toggleFollow also sets inviteShown.
                toggleFollow();
                return;
            case R.id.guardian_layout:
            case R.id.guardian_iv: {
                Activity activity = getActivity();
                // The dialog is shown only while the activity exists and is not finishing.
                if (activity != null && !activity.isFinishing() && guardinManager != null) {
                    guardinManager.showGuardDialog(activity, "");
                }
                return;
            }
            case R.id.img_report:
                // Reporting needs a login and a feed.
                if (checkLoginOrRedirect()) {
                    return;
                }
                if (feed != null) {
                    onReportClicked();
                }
                return;
            case R.id.kcoin_and_praise_container:
                // The coin/praise area opens contribution tab 0 and the star count opens tab 1.
                openTopContribution(0);
                return;
            case R.id.promotion_text:
            case R.id.promotion_img:
                onShopClick(v);
                return;
            case R.id.star_num:
                openTopContribution(1);
                return;
            default:
                return;
        }
    }
    
    /**
     * Reports allowPlayback, which closeComments sets back to true.
     */
    @Override
    public final boolean isFollowEnabled() {
        return allowPlayback;
    }
    
    /**
     * Reports allowScroll, which is false while comments are open.
     */
    @Override
    public final boolean canShowBanner() {
        return allowScroll;
    }

	
	protected void onReportClicked() {}
	
	/**
	 * Empty here; the constructors' subclasses decide how the share entry shows.
	 */
	public void setShareVisible(boolean visible) {}
	
    @Override
    public final void refreshContent() {
        // Dialogs are released, the input is collapsed and screenshot watching stops; onStart
        // starts it again.
        releaseDialogs();
        setControlsVisible(false);
        if (captureShare != null) {
            captureShare.stopListening();
        }
    }
    
    protected void onDuetClicked() {}
    
	@Override
    public void onDestroy() {
        // Every member is null-checked because onDestroy may run without a view ever having been
        // created.
        super.onDestroy();
        if (praiseView != null) {
            praiseView.setActive(false);
        }
        if (giftAnimator != null) {
            giftAnimator.release();
        }
        if (chatListController != null) {
            chatListController.stop();
            chatListController.clear();
        }
        if (helper != null) {
            helper.release();
        }
        if (bottomLayout != null) {
            bottomLayout.setState(0);
        }
        if (captureShare != null) {
            captureShare.stopListening();
        }
    }
	
    /**
     * A recorded video has no chat input to show or hide.
     */
    @Override
    public void setInputVisible(boolean visible) {}

	/**
	 * Only hiding does anything here: it collapses the bottom input to state 0.
	 */
	public void setControlsVisible(boolean visible) {
	    if (!visible && bottomLayout != null) {
	        bottomLayout.setState(0);
	    }
	}
    
    /**
     * Incremented once per successful like request. Its parity tells reportSpecificTrace whether
     * the final state differs from the start.
     */
    int likeClickCount;
    /**
     * The latest like request sent; reportSpecificTrace cancels it by id.
     */
    private LikeMessage.AddLikeMessage pendingLikeMessage;

	/**
	 * Returns at once when no like succeeded. An odd count means the like state flipped overall.
	 * For example, 3 toggles gives 3 % 2 = 1, so it records 1 if the feed is liked now (else 0)
	 * and resets the count. An even count, such as 2, records nothing and keeps the count. Queued
	 * events are sent in both cases.
	 */
	public final void reportSpecificTrace(String url) {
		if (likeClickCount == 0) {
			return;
		}
		if (pendingLikeMessage != null) {
			HttpManager.getInstance().cancel(pendingLikeMessage.getId());
		}
		boolean isFinalStatusLiked = likeClickCount % 2 != 0;
		if (isFinalStatusLiked && feed != null && getActivity() instanceof IPlayerFragment) {
			int count = feed.isLiked ? 1 : 0;
			SpecificTracerReport.getInstance().addCountEvent(url, count); 
			likeClickCount = 0;
		}
		SpecificTracerReport.getInstance().reportEvents();
	}
    
    @Override
    public void onPause() {
        super.onPause();
        
        // The input closes whenever the fragment pauses.
        setControlsVisible(false);
    }
	
    @Override
    public void onResume() {
        super.onResume();
        
        // A profile dialog left open from before is closed on return.
        if (anchorDialog != null) {
            anchorDialog.dismiss();
        }
        // Outside VideoShortActivity the share entry shows. Inside it, the entry hides while the
        // activity handles a route, and otherwise follows its muted state.
        boolean visible = true;
        if (null != getActivity() && getActivity() instanceof VideoShortActivity) {
            if (((VideoShortActivity) getActivity()).handleRoute) {
                visible = false;
            } else {
                visible = !((VideoShortActivity) getActivity()).isMuted();
            }
        }
        setShareVisible(visible);
        
        removeGameFloat();
    }
	
	@Override
	public void onStart() {
	    // The listener made in onViewCreated is reused, so watching resumes with the same
	    // callback.
	    super.onStart();
	    if (captureShare != null) {
	        captureShare.startListening(screenShotListener);
	    }
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    
	    if (captureShare != null) {
	        captureShare.stopListening();
	    }
	    
        // Besides stopping screenshot watching, the share entry is hidden while stopped.
        setShareVisible(false);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    if (captureShare != null) {
	        captureShare.stopListening();
	    }
	}

    @Override
    public final void onShareRequested(String imagePath) {
        if (shareFragment != null) {
            pendingCapture = true;
            this.sharePath = imagePath;
            onChatReady();
            if (anchorDialog != null) {
                anchorDialog.dismiss();
            }
            new BaseTracerImpl("shorts_share_screenshot2")
                .put("kid", 2)
                .report();
        }
    }
    
    @Override
    public final void onBitmapReleased() {
        captureShareDialog = null;
        captureDialogClosed = true;
    }
    
    @Override
    public final void onShowFallback() {
        captureShareDialog = null;
        captureDialogClosed = true;
    }
    
    public final void restoreAlpha() {
        if (contentLayout != null) {
            contentLayout.setAlpha(1.0f);
        }
    }
    
    @Override
    public final void queueMarquee(String message) {
        super.queueMarquee(message);
    }

    @Override
    public final void onGiftMessage(GiftMsgContent giftMsg, String giftCount, String totalGold) {
        // Gifts of animation type 7000 leave the counters alone. giftCount must be numeric, or
        // Integer.valueOf throws NumberFormatException.
        if (kcoinNumView != null && giftMsg.getAnimationType() != 7000) {
            int goldCount = Integer.valueOf(giftCount);
            if (TextUtils.isEmpty(totalGold)) {
                // Without a total, count times rate is added. For example, giftCount "3" with
                // goldRate 2 adds 6 to both anchorDiamond and starRate.
                anchorDiamond += (goldCount * goldRate);
                starRate += (goldCount * goldRate);
            } else {
                // With a server total, the diamond count never goes down, while starRate still
                // adds count times rate.
                anchorDiamond = Math.max(Integer.valueOf(totalGold), anchorDiamond);
                starRate += (goldCount * goldRate);
            }
            if (callBack != null) {
                callBack.onStateChanged(starRate);
            }
            kcoinNumView.setText(""+anchorDiamond);
        }
    }

    @Override
    public final void onCoinsUpdated(KCoinInfo coinInfo) {
        if (coinInfo != null) {
            anchorDiamond = Math.max(coinInfo.diamond, anchorDiamond);
            starCount = Math.max(coinInfo.starCount, starCount);
            starRate = Math.max(coinInfo.starRate, starRate);
            goldRate = coinInfo.goldRate;
        } else {
            anchorDiamond = 0;
            starCount = 0;
            starRate = 0;
            goldRate = 1;
        }
        if (callBack != null) {
            callBack.onStateChanged(starRate);
        }
        if (kcoinNumView != null) {
            kcoinNumView.setText("" + anchorDiamond);
        }
        if (starNumView != null) {
            starNumView.setText(formatCount((long) starCount));
        }
    }
    
    @Override
    public final void showHeadIcon(HeadIcon icon, boolean isAnchor) {
        anchorDialog = new AnchorDialog(act, exclusiveLock);
        if (isAnchor) {
            Dialog dialog = anchorDialog.show(anchorDialogCacheManager, icon.uid, vid, hostUid, isPlayback, true);
            if (dialog != null) {
                dialog.show();
                return;
            }
        } else {
            Dialog dialog = anchorDialog.showDetailed(anchorDialogCacheManager, icon.uid, vid, hostUid, icon.nickname, icon.avatarUrl,
                    isPlayback, isLiveMode);
            if (dialog != null) {
                dialog.show();
                anchorDialog.dismissListener = anchorDialogListener;
            }
        }
    }
    
    @Override
    public final void showUserInfo(Pair<String, String> user, boolean isAnchor) {
        anchorDialog = new AnchorDialog(act, exclusiveLock);
        if (isAnchor) {
            Dialog dialog = anchorDialog.show(anchorDialogCacheManager, user.first, vid, hostUid, isPlayback, isAnchor);
            if (dialog != null) {
                dialog.show();
                return;
            }
        } else {
            Dialog dialog = anchorDialog.showDetailed(anchorDialogCacheManager, user.first, vid, hostUid, user.second, roomCover,
                    isPlayback, isLiveMode);
            if (dialog != null) {
                dialog.show();
                anchorDialog.dismissListener = anchorDialogListener;
            }
        }
    }
	
	/**
	 * Called with the new count after every optimistic like change and after a rollback.
	 */
	public void setLikeCount(int likeCount) {}

    @Override
    public final void onPraiseCountChanged(long count) {
        if (praiseTopCount != null) {
            praiseTopCount.setText(formatCount(count));
        }
    }
    
    @Override
    public final void onUserClick(String mojiId, String username) {
        // Routes to the parent's onUserAction with the same arguments.
        super.onUserAction(mojiId, username);
    }

    @Override
    public final void onShopClick(String url) {
        openAnnounceLink(url);
    }
    
    public final DynamicBottomLayout getBottomLayout() {
		return bottomLayout;
	}

    protected final boolean isPlayerPaused() {
        // Parsed as (alive && IPlayerFragment) ? isMuted : true, so an absent or non-player
        // activity counts as paused.
        return isActivityAlive() && act instanceof IPlayerFragment ? ((IPlayerFragment) act).isMuted() : true;
    }

    public void onChatStopped() {
    }
    
    /**
     * Toggles the share panel. Each call first reports video click 6 for the feed. The share
     * fragment and its callback are set up once, on the first call that has video info. Then the
     * open state flips, unless a pending screenshot forces it open. The panel animates in or out,
     * and the fragment is loaded with either the video or the screenshot.
     */
    public final void onChatReady() {
        
        if (feed != null) {
            DynamicUtil.reportVideoClick(feed.feedId, 6);
        }
        
        if (!shareInitialized && this.shareFragment != null && videoInfo != null) {
            this.shareFragment.showShareFor(videoInfo, 0);
            this.shareFragment.callback = new WatchShareFragment.OnShareCallback() {
                @Override
                public void onShareTargetDone(int position) {
                    // A finished share passes its position on to the onSeekTo hook.
                    ChatFraCommon.this.onSeekTo(position);
                }
                
                @Override
                public void onShareDismissed() {
                    ChatFraCommon.this.onPlaybackStart();
                }
                
                @Override
                public void onShareTarget(int position) {

                    //Record Share information
                    ShareCountPresenter presenter = ShareCountPresenter.getInstance();
                    // The report is sent only when the presenter holds a share id; its result is
                    // ignored.
                    if (!TextUtils.isEmpty(presenter.shareId)) {
                        String[] ids = TaskReportUtil.buildReportParams(presenter.shareId);
                        ShortVideoReportMessage message = new ShortVideoReportMessage(ids[0], ids[1], "",
                                presenter.shareId, "", "", "", new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int code, Object data) {
                                    }
                                });
                        HttpManager.getInstance().add(message);
                    }

                    // Maps the share target position to a tracking code: each listed position has
                    // a fixed code, for example 256 gives 1 and 28 gives 17. Position 269 keeps
                    // the default 11. Any other position gives -1, and nothing is recorded.
                    int code = 11;
                    switch (position) {
                        case 28:
                            code = 17;
                            break;
                        case 256:
                            code = 1;
                            break;
                        case 257:
                            code = 6;
                            break;
                        case 260:
                            code = 9;
                            break;
                        case 261:
                            code = 15;
                            break;
                        case 262:
                            code = 2;
                            break;
                        case 263:
                            code = 13;
                            break;
                        case 264:
                            code = 10;
                            break;
                        case 265:
                            code = 16;
                            break;
                        case 266:
                            code = 14;
                            break;
                        case 267:
                            code = 12;
                            break;
                        case 268:
                            code = 7;
                            break;
                        case 269:
                            break;
                        default:
                            code = -1;
                            break;
                    }
                    if (code != -1 && videoInfo != null) {
                        SpecificTracerReport.getInstance().addScheduleEvent(
                                videoInfo.subtitle, 
                                code);
                    }
                }
                
                @Override
                public void onLoadingChanged(boolean stopPlayback) {
                    // Passes the share panel's loading change to the onPlaybackPermissionChanged
                    // hook.
                    ChatFraCommon.this.onPlaybackPermissionChanged(stopPlayback);
                }
            };
            shareInitialized = true;
        }
        
        if (this.shareFragment != null && shareInitialized) {
        	if (videoInfo != null && videoInfo.isShortVideo) {
        		WatchShareFragment fragment = this.shareFragment;
        		if (fragment.titleView != null) {
        		    fragment.titleView.setText(fragment.getString(R.string.share_to));
        		}
			}
            // A pending screenshot overrides the toggle. If the panel was open, the flip closes it
            // and the flag reopens it, so it stays open and switches to the screenshot share.
            shareShowing = !shareShowing;
            if (pendingCapture) {
                shareShowing = true;
            }
            if (shareShowing) {
                setShareVisible(true);
                shareReplayContainer.setVisibility(View.VISIBLE);
                this.shareFragment.startRingAnimation();

                if (videoInfo != null) {
                    String kid = TextUtils.equals(AccountManager.getInstance().getUid(), videoInfo.userId) ? "1" : "2";
                    
                    new BaseTracerImpl("shorts_190003")
                            .put("kid", kid)
                            .put("source", "2")
                            .put("liveid2", videoInfo.videoId)
                            .put("userid2", AccountManager.getInstance().getUid()).report();
                }
            } else {
                // The share entry stays visible in both branches; only the container hides.
                setShareVisible(true);
                shareReplayContainer.setVisibility(View.GONE);
            }
            // Called after the container changes so the button shows opposite to the panel.
            setShareIconVisible(shareShowing);
            
            final WatchShareFragment fragment = this.shareFragment;
            Animation animation;
            Animation.AnimationListener listener;
            // The show animation makes the view visible before it starts. The hide animation hides
            // the view only in onAnimationEnd, so it stays visible while it slides out.
            if (shareShowing) {
                fragment.shareView.setVisibility(View.VISIBLE);
                animation = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(),
                        R.anim.chat_giftbar_show);
                listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                };
            } else {
                animation = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(),
                        R.anim.chat_giftbar_hide);
                listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        fragment.shareView.setVisibility(View.GONE);
                    }
                };
            }
            animation.setAnimationListener(listener);
            fragment.shareView.startAnimation(animation);
            
            if (pendingCapture) {
                // Shares a copy carrying the screenshot path, so videoInfo itself keeps its
                // captureUrl. videoInfo must be non-null whenever pendingCapture is set.
                VideoDataInfo copy = videoInfo.copy();
                copy.captureUrl = sharePath;
                this.shareFragment.showShareFor(copy, 1);    
            } else {
                this.shareFragment.showShareFor(videoInfo, 0);
            }
            // Cleared so the next call toggles normally.
            pendingCapture = false;
        }
    }
    
    protected void onPlaybackPermissionChanged(boolean granted) {}
    
    @Override
    public final void onGuardDialogClosed() {}
    
    public final boolean isShareReplayVisible() {
    	// True only when the container is bound and visible.
    	return shareReplayContainer != null && shareReplayContainer.getVisibility() == View.VISIBLE;
    }
    
    protected void onSeekTo(int position) {}

    /**
     * Plays the like burst on one icon: grow from 1.0 to 1.4 while fading in, then shrink to 1.0
     * at 200 ms, grow to 1.1 at 300 ms and shrink back at 400 ms. It fades out from 500 ms to 900
     * ms and the icon is hidden at the end. AnimationSet(false) lets each part keep its own
     * interpolator.
     */
    private void playLikeAnimation(final ImageView likeIcon) {
        likeIcon.setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(false);

        ScaleAnimation scale1 = new ScaleAnimation(
                1f, 1.4f, 1f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale1.setDuration(LIKE_FIRST_ANIATION_TIME);

        AlphaAnimation alpha = new AlphaAnimation(LIKE_FIRST_ANIATION_ALPHA_START, LIKE_FIRST_ANIATION_ALPHA_END);
        alpha.setDuration(LIKE_FIRST_ANIATION_TIME);

        ScaleAnimation scale2 = new ScaleAnimation(1.4f, 1.0f, 1.4f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale2.setDuration(LIKE_SECOND_ANIATION_TIME);
        scale2.setStartOffset(LIKE_FIRST_ANIATION_TIME);

        ScaleAnimation scale3 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale3.setDuration(LIKE_THRID_ANIATION_TIME);
        scale3.setStartOffset(LIKE_FIRST_ANIATION_TIME+LIKE_SECOND_ANIATION_TIME);

        ScaleAnimation scale4 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale4.setDuration(LIKE_THRID_ANIATION_TIME);
        scale4.setStartOffset(LIKE_FIRST_ANIATION_TIME+LIKE_SECOND_ANIATION_TIME+LIKE_THRID_ANIATION_TIME);

        AlphaAnimation alpha2 = new AlphaAnimation(1, 0);
        alpha2.setDuration(LIKE_FIRTH_ANIATION_TIME);
        alpha2.setStartOffset(LIKE_FIRST_ANIATION_TIME+LIKE_SECOND_ANIATION_TIME+LIKE_THRID_ANIATION_TIME+LIKE_THRID_ANIATION_TIME);

        animationSet.addAnimation(scale1);
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale2);
        animationSet.addAnimation(scale3);
        animationSet.addAnimation(scale4);
        animationSet.addAnimation(alpha2);

        likeIcon.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                likeIcon.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Flips the like state of the current feed right away and sends the request;
     * on failure the previous state is restored.
     */
    private void toggleLike(final boolean liked) {
        // Nothing happens without a feed or a presenter. The new state and count show before the
        // request answers. Removing a like floors the count at 0, and adding one also tracks an
        // event and plays the burst on all three icons.
        if (feed != null) {
            if (likePresenter == null) {
                return;
            }
            setLikedState(!liked);
            if (liked) {
                feed.likeCount = feed.likeCount - 1L >= 0L ? feed.likeCount - 1L : 0L;
            } else {
                feed.likeCount = 1L + feed.likeCount;
                AppsFlyerLib.getInstance().trackEvent(getContext(), "clicklike", null);
                playLikeAnimation(likeAnimationIcon1);
                playLikeAnimation(likeAnimationIcon2);
                playLikeAnimation(likeAnimationIcon3);
            }
            setLikeCount((int) feed.likeCount);
            feed.isLiked = !liked;
            final AsyncActionCallback resultCallback = new AsyncActionCallback() {
                @Override
                public void onResult(final int code, final Object data) {
                    // The answer is handled on the main thread because it updates views. Code 1
                    // counts as success; any other code rolls back.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code == 1) {
                                // A task toast shows only with a non-empty message, status 1 and a
                                // live BaseActivity. The completion is then reported.
                                if (data != null && data instanceof ReportBean
                                        && !TextUtils.isEmpty(((ReportBean) data).getTask_toast())
                                        && ((ReportBean) data).getTask_status().intValue() == 1
                                        && getActivity() != null
                                        && getActivity() instanceof BaseActivity
                                        && !getActivity().isDestroyed()
                                        && !getActivity().isFinishing()) {
                                    ((BaseActivity) getActivity()).showToast(((ReportBean) data).getTask_toast());
                                    DayTaskReport.reportComplete(((ReportBean) data).getTask_type_id(), DayTaskReport.getFirstType());
                                }
                                DynamicUtil.reportVideoClick(feed.feedId, 4);
                                if (commentLikeFragment != null && commentLikeFragment instanceof CommentLikeFragment) {
                                    CommentLikeFragment fragment = (CommentLikeFragment) commentLikeFragment;
                                    fragment.feed = feed;
                                    if (fragment.tabsView != null) {
                                        fragment.tabsView.setLikeNum(fragment.feed.likeCount);
                                    }
                                    if (fragment.isActivityAlive()) {
                                        if (fragment.act instanceof DynamicDetailActivity) {
                                            ((DynamicDetailActivity) fragment.act).floatTabs.setLikeNum(fragment.feed.likeCount);
                                        }
                                        if (fragment.likeFragment.isAdded()) {
                                            fragment.likeFragment.refreshLikeList(fragment.feed.isLiked);
                                        }
                                    }
                                }
                                // Other screens get the updated feed through EventBus, and the
                                // success is counted for reportSpecificTrace.
                                EventBus.getDefault().post(feed);
                                likeClickCount++;
                                return;
                            }
                            // The rollback undoes the optimistic change. For example, an unliked
                            // feed with 5 likes showed 6; on failure it returns to 5 and unliked.
                            // A failed unlike adds the removed like back.
                            setLikedState(liked);
                            long count = 0L;
                            if (liked) {
                                count = feed.likeCount + 1L;
                            } else if (feed.likeCount - 1L >= 0L) {
                                count = feed.likeCount - 1L;
                            }
                            feed.likeCount = count;
                            setLikeCount((int) feed.likeCount);
                            feed.isLiked = liked;
                            Toast.makeText(BloodEyeApplication.getInstance(), R.string.connect_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
            // Sends 2 when removing a like and 1 when adding one. The id and type come from the
            // presenter's feed and the resource id from this fragment's feed.
            LikeMessage.AddLikeMessage message = new LikeMessage.AddLikeMessage(likePresenter.feed.feedId,
                    feed.resourceId, likePresenter.feed.type, liked ? 2 : 1, new AsyncActionCallback() {
                        @Override
                        public void onResult(int code, Object data) {
                            resultCallback.onResult(code, data);
                        }
                    });
            HttpManager.getInstance().add(message);
            pendingLikeMessage = message;
        }
    }
	
    /**
     * Empty here; subclasses paint the liked state of their button.
     */
    protected void setLikedState(boolean liked) {}
	
    @Override
	public final void syncHeartbeat(long liveSequence, long localSequence, long remoteSequence, int viewerCount) {}

	@Override
	protected final void toggleFollow() {
		super.toggleFollow();
		// Records that the follow button has been used.
		inviteShown = true;
	}

	@Override
	public final void onGiftShow(GiftShowItemBean giftShowItemBean) {
		
	}
	
	@Override
	public final void onGiftEnd(boolean hasOtherGiftMessage, int arg1) {}

	@Override
	public final void onGiftStart(boolean isNeedSmallAnimator, int duration) {
		
	}
	
	public final void onPraiseAnimationEnd() {}
	
	public final void onPraiseSent(String message) {}

    /**
     * The seek bar callbacks are left empty.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

            
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

	/**
	 * Each of the four onReceive handlers returns 2 and does nothing else.
	 */
	@Override
	public int onReceive(BaseNotificationMsgContent baseMsgData) {
		return 2;
	}

	@Override
	public int onReceive(GroupMsg msgData) {
		return 2;
	}

	@Override
	public int onReceive(LetterMsg msgData) {
		return 2;
	}

	@Override
	public int onReceive(LetterSysMsgContent sysMsgData) {
        return 2;
	}

	/**
	 * Left empty, so greeting responses are ignored here.
	 */
	@Override
	public void onReceiveGreetResp(UserInfo userInfo, SendLetterMessage letterMessage) {
	    
	}
}
