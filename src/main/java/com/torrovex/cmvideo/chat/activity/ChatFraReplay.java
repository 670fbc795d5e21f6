/*
 * Runs the chat overlay for a replayed video. It inflates its layout once, wires the playback
 * controls, danmaku, flash-enter, chest and top-bar views, and sends clicks and seek-bar events
 * back to itself. onInitExtras asks for the video's feed data. feedCallback then moves to the main
 * thread to fill in the like and comment counts, and on the first result it builds the
 * comment/like fragment and may open a comment view chosen by dynamicCommentLike. Player progress
 * drives the time text and the seek bar, and a finished drag seeks the media player. The report
 * dialogs tell dialogListener when they show and close.
 */
package com.torrovex.cmvideo.chat.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.view.fragment.CommentLikeFragment;
import com.cmcm.kewlplayer.KewlPlayerVideoSeekBar;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.util.CMSVideoShotUploader;
import com.cmcm.util.UserUtils;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.ChestManager;
import com.torrovex.cmvideo.chat.DanmakuManager;
import com.torrovex.cmvideo.chat.util.FlashEnterMgr;

public class ChatFraReplay extends ChatFraCommon {
    View flashParent;
    View highLight;
    ImageView userLevelBg;
    TextView userLevelNumber;
    // the position dragged to, -1 while none
    int seekProgress = -1;
    // the played position
    int pendingCount;
    // told when the replay's dialog shows and goes
    DialogListener dialogListener;

    /**
     * Both report dialogs call onDialogShown from their show listener and onDialogDismissed from
     * their dismiss listener. The field is null-checked before each call, so leaving it unset is
     * allowed.
     */
    interface DialogListener {
        void onDialogShown();

        void onDialogDismissed();
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The layout is inflated only while contentLayout is null. A recreated view reuses the
        // same layout, and initChatViews runs once per layout rather than on every onCreateView.
        if (contentLayout == null) {
            contentLayout = (CustomFrameLayout) inflater.inflate(R.layout.chat_fra_replay,
                    container, false);
            initChatViews();
        }
        return contentLayout;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onlineCountView.setVisibility(View.VISIBLE);
        contentLayout.findViewById(R.id.chat_command_layout2).setVisibility(View.VISIBLE);

        playPauseIcon = (ImageView) contentLayout.findViewById(R.id.video_playback_image_view);
        seekBar = (KewlPlayerVideoSeekBar) contentLayout.findViewById(R.id.seekbar_video_progress);
        timeView = (TextView) contentLayout.findViewById(R.id.video_playback_progress_txt);
        commentsContainer = (FrameLayout) contentLayout.findViewById(R.id.ll_comments_parent);
        shareCountView = (TextView) contentLayout.findViewById(R.id.tv_comments_num);
        likeCountView = (TextView) contentLayout.findViewById(R.id.tv_likes_num);
        commentButton = (ImageView) contentLayout.findViewById(R.id.iv_comment);
        likeButton = (ImageView) contentLayout.findViewById(R.id.iv_praise);
        // Clicks on like, share, play/pause, both count labels and comment all go to this
        // fragment's onClick. The seek bar reports to the SeekBar callbacks below.
        likeButton.setOnClickListener(this);
        shareButton = (ImageView) contentLayout.findViewById(R.id.chat_share_command);
        shareButton.setOnClickListener(this);
        playPauseIcon.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        shareCountView.setOnClickListener(this);
        likeCountView.setOnClickListener(this);
        commentButton.setOnClickListener(this);

        bindTopBar(contentLayout, this);
        // DanmakuManager is built with the activity as its context, so it is created and started
        // only while the activity is alive; otherwise this step is skipped.
        if (isActivityAlive()) {
            danmakuContainer =
                    (ViewGroup) contentLayout.findViewById(R.id.danmaku_container);
            danmakuManager = new DanmakuManager(getActivity(), danmakuContainer);
            danmakuManager.clickListener = this;
            danmakuManager.start();
        }

        flashEnterMgr = new FlashEnterMgr();
        flashEnterMgr.listener = flashListener;
        flashEnterView = contentLayout.findViewById(R.id.rl_flash_enter);

        crownView = (LowMemImageView) contentLayout.findViewById(R.id.iv_crown);
        flashParent = contentLayout.findViewById(R.id.flash_parent);
        contentView = contentLayout.findViewById(R.id.content);
        userLevelBg = (ImageView) contentLayout.findViewById(R.id.user_level_bg);
        userLevelNumber = (TextView) contentLayout.findViewById(R.id.user_level_number);
        userLevelNumber.setVisibility(View.GONE);
        msgView = (TextView) contentLayout.findViewById(R.id.msg_tv);
        highLight = contentLayout.findViewById(R.id.high_light);
        gameContainer = (FrameLayout) contentLayout.findViewById(R.id.chest_layout);
        chestManager = new ChestManager(act,
                exclusiveLock);
        chestManager.setup();
        removeGameFloat();
        initFlashEnterView(contentLayout, false);
        StickerManager.getInstance().loadStickerList();

    }

    /**
     * true shows the play/pause icon, seek bar and time text, and false hides them.
     */
    @Override
    public final void setControlsVisible(final boolean visible) {
        // These views are assigned in onViewCreated, so before that they may still be null, and
        // each one is skipped when it is.
        super.setControlsVisible(visible);
        if (playPauseIcon != null) {
            playPauseIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (seekBar != null) {
            seekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (timeView != null) {
            timeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onInitExtras() {
        // No request goes out without a video id. The request carries the current uid and the
        // literal tag REPLAY, and its answer arrives in feedCallback.
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.videoId)) {
            return;
        }
        feedPresenter.fetchFeedInfo(AccountManager.getInstance().getUid(), videoInfo.videoId,
                "", "REPLAY", feedCallback);
    }

    /**
     * The count appears in shareCountView as the comments label, a space, then the number as
     * formatted by UserUtils.formatDouble. Nothing is written once the activity is gone.
     */
    public final void setCommentCount(final int num) {
        if (!isActivityAlive()) {
            return;
        }
        shareCountView.setText(getResources().
                getString(R.string.comments).concat(" ").concat(UserUtils.formatDouble((double) num)));
    }

    @Override
    public final void setLikeCount(final int num) {
        if (!isActivityAlive()) {
            return;
        }
        likeCountView.setText(getResources().
                getString(R.string.likes).concat(" ").concat(UserUtils.formatDouble((double) num)));
    }

    /**
     * actionId 1 means success with a FeedBO in bundle; any other id posts an error toast. All UI
     * work is posted through MainThreadHandler rather than done inside onResult.
     */
    AsyncActionCallback feedCallback = new AsyncActionCallback() {
        @Override
        public final void onResult(final int actionId, final Object bundle) {
            Runnable runnable;
            if (actionId == 1) {
                // feed is assigned before the null check, so a null result still overwrites an
                // earlier feed.
                feed = (FeedBO) bundle;
                if (feed == null) {
                    return;
                }
                runnable = new Runnable() {
                    @Override
                    public final void run() {
                        // The activity or the video may have gone between posting and running, so
                        // both are checked again here.
                        if (!isActivityAlive()) {
                            return;
                        }

                        if (videoInfo == null) {
                            return;
                        }

                        // The LikePresenter is built from the first feed that arrives and kept for
                        // later results.
                        if (likePresenter == null) {
                            likePresenter = new LikePresenter(feed);
                        }
                        setLikeCount((int) feed.likeCount);
                        setCommentCount((int) feed.commentCount);
                        // The like button and the bottom layout's praise view always get the same
                        // drawable: feed_liked_personal_icon when liked, feed_like_follow_icon
                        // otherwise. setLikedState applies the same pair.
                        int likedRes;
                        if (feed.isLiked) {
                            likeButton
                                    .setImageDrawable(getActivity().getResources()
                                            .getDrawable(R.drawable.feed_liked_personal_icon));
                            likedRes = R.drawable.feed_liked_personal_icon;
                        } else {
                            likeButton.setImageDrawable(getActivity().getResources().
                                    getDrawable(R.drawable.feed_like_follow_icon));
                            likedRes = R.drawable.feed_like_follow_icon;
                        }

                        bottomLayout.praiseView.setBackgroundResource(likedRes);

                        // The comment/like fragment is created only on the first successful
                        // result. dynamicCommentLike picks its arguments and the exposure report.
                        // For example, 3 gives newInstance(feed, 2, 2) and reports (feedId, 2, 3),
                        // while any value other than 1, 2 or 3 uses the one-argument form and
                        // reports 0.
                        if (commentLikeFragment == null) {
                            if (!isActivityAlive()) {
                                return;
                            }
                            if (dynamicCommentLike == 2) {
                                commentLikeFragment = CommentLikeFragment.newInstance(feed, 2, 0);
                                DynamicUtil.reportProfileVideoExposure(feed.feedId, 1, 3);
                            } else if (dynamicCommentLike == 1) {
                                commentLikeFragment = CommentLikeFragment.newInstance(feed, 2, 1);
                                DynamicUtil.reportProfileVideoExposure(feed.feedId, 1, 3);
                            } else if (dynamicCommentLike == 3) {
                                commentLikeFragment = CommentLikeFragment.newInstance(feed, 2, 2);
                                DynamicUtil.reportProfileVideoExposure(feed.feedId, 2, 3);
                            } else {
                                commentLikeFragment = CommentLikeFragment.newInstance(feed);
                                DynamicUtil.reportProfileVideoExposure(feed.feedId, 0, 3);
                            }
                            commentLikeFragment.setBottomLayout(bottomLayout);
                            // For any non-zero mode, playback is held and the matching view opens
                            // at once: 1 clicks the share count label, 2 clicks the comment
                            // button, and 3 calls openCommentsPage(1, 200).
                            if (dynamicCommentLike != 0) {
                                if (isActivityAlive()) {
                                    // act must be a CMVideoPlayerActivity here, or the cast
                                    // throws.
                                    CMVideoPlayerFragment fragment = ((CMVideoPlayerActivity) act).mCurrentFragment;
                                    // The loading state is saved first. If it was showing, it is
                                    // applied once with flags (false, true, true); then
                                    // allowPlayback is cleared and the saved state is reapplied
                                    // with (false, false).
                                    boolean tempLoadingShown = fragment.loadingShown;
                                    if (tempLoadingShown) {
                                        fragment.applyLoadingStateWithFlags(false, true, true);
                                    }
                                    allowPlayback = false;
                                    fragment.applyLoadingStateWithFlags(tempLoadingShown, false,
                                            false);
                                }
                                if (dynamicCommentLike == 1) {
                                    shareCountView.performClick();
                                } else if (dynamicCommentLike == 2) {
                                    commentButton.performClick();
                                } else if (dynamicCommentLike == 3) {
                                    openCommentsPage(1, 200);
                                }

                            }
                        }
                    }
                };
            } else {
                runnable = new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(BloodEyeApplication.getInstance(),
                                R.string.cut_video_err, Toast.LENGTH_SHORT).show();
                    }
                };
            }
            MainThreadHandler.post(runnable);
        }
    };

    @Override
    protected final void onReportClicked() {
        // A tip dialog comes first, and only its actionId 1 result opens the full report dialog.
        Dialog dialog = DialogUtils.createReportTipDialog(getActivity(), new AsyncActionCallback() {
            @Override
            public final void onResult(final int actionId, final Object bundle) {
                if (actionId == 1) {
                    showReportDialog();
                }
            }

        });
        // Show and dismiss are forwarded to dialogListener, so the tip dialog and the report
        // dialog each send their own pair of calls.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialogListener != null) {
                    dialogListener.onDialogShown();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialogListener != null) {
                    dialogListener.onDialogDismissed();
                }
            }
        });
        dialog.show();
    }

    protected final void showReportDialog() {
        Dialog dialog =
                DialogUtils.createReportDialog(getActivity(), DialogUtils.TYPE_TERTIARY, false, new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int actionId, final Object bundle) {
                        // Only actionId 1 submits. bundle is cast to the report text and sent both
                        // as a video comment of type 2 and to CMSVideoShotUploader.
                        if (actionId != 1) {
                            return;
                        }
                        NetVideoStatUtils
                                .postVideoComment(videoInfo.videoId, AccountManager.getInstance()
                                                .getUid(),
                                        videoInfo.userId, 2, (String) bundle,
                                        new AsyncActionCallback() {
                                            @Override
                                            public final void onResult(int actionId,
                                                                       Object bundle) {
                                                // The success toast is posted to the main thread;
                                                // any other result shows nothing.
                                                if (actionId == 1) {
                                                    MainThreadHandler.post(
                                                            new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                    Toast.makeText(
                                                                            BloodEyeApplication.getInstance(),
                                                                            R.string.report_submit,
                                                                            Toast.LENGTH_SHORT)
                                                                            .show();
                                                                }
                                                            });
                                                }
                                            }
                                        });
                        // This runs straight after postVideoComment starts and does not wait for
                        // its result.
                        CMSVideoShotUploader
                                .reportShot(videoInfo.userId, (String) bundle);
                    }
                });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                if (dialogListener != null) {
                    dialogListener.onDialogShown();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                if (dialogListener != null) {
                    dialogListener.onDialogDismissed();
                }
            }
        });
        dialog.show();
    }

    @Override
    public final void applyVideoInfo(final VideoDataInfo videoInfo) {
        super.applyVideoInfo(videoInfo);
        // The top bar is bound again after the base class applies the new info, so it reflects the
        // new video.
        bindTopBar(contentLayout, this);
    }

    @Override
    public final void runVideoAction() {
        if (videoInfo == null) {
            return;
        }
        performVideoAction();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Events from any other SeekBar are ignored.
        if (!seekBar.equals(this.seekBar)) {
            return;
        }

        // Only user drags are recorded. The setProgress call in onPlaybackProgress also fires this
        // callback with fromUser false, and it must not overwrite the drag target.
        if (fromUser) {
            this.seekProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (!seekBar.equals(this.seekBar)) {
            return;
        }

        // Seeking happens only when a drag was recorded, controls are enabled, a player exists and
        // its duration is positive.
        if (seekProgress >= 0 && controlsEnabled && mediaPlayer != null && mediaPlayer.getDuration() > 0) {
            // The bar position is scaled to the player's duration in long arithmetic, so the
            // product cannot overflow an int. For example, progress 500 with max 1000 on a
            // duration of 240000 gives 500 * 240000 / 1000 = 120000.
            final long newPosition = seekProgress * ((long) mediaPlayer.getDuration()) / seekBar.getMax();
            mediaPlayer.seekTo((int) newPosition);
        }
    }

    @Override
    public final void onPlaybackProgress(final int duration, final int count) {
        super.onPlaybackProgress(duration, count);
        // While paused, the update still reaches the base class above, but the text and bar are
        // left unchanged.
        if (isPlayerPaused()) {
            return;
        }

        // Updates with a negative value in either argument are dropped.
        if (duration < 0 || count < 0) {
            return;
        }

        this.pendingCount = duration;
        // 播放时间
        if (timeView != null) {
            // The text shows the first argument over the second, each passed through formatTime.
            final String currentTimeTxt =
                    String.format("%s / %s", formatTime(duration), formatTime(count));
            this.timeView.setText(currentTimeTxt);
        }

        // seekbar
        if (seekBar != null && videoInfo != null) {
            // The bar gets max * duration / count in long arithmetic. For example, 30000 of 120000
            // with max 1000 gives 250. A zero count sets 0 instead of dividing by zero.
            seekBar.setProgress(count > 0 ? (int) ((long) seekBar.getMax() * duration / count) : 0);
        }
    }

    @Override
    public final void onPlaybackStart() {
        // setPlaying is tried only once videoInfo is set, and always before the base class handles
        // the start.
        if (videoInfo != null) {
            setPlaying(true);
        }
        super.onPlaybackStart();
    }

    @Override
    protected final void onPlaybackPause() {
        setPlaying(false);
        super.onPlaybackPause();
    }


    @Override
    protected final void onFrameTouch(final MotionEvent event) {
        // Every frame touch reaches the gesture detector before the base class sees it.
        gestureDetector.onTouchEvent(event);
        super.onFrameTouch(event);
    }

    /**
     * Keeps the like button and the bottom praise view on the same drawable for the given state.
     */
    @Override
    protected final void setLikedState(final boolean isLike) {
        int likeRes;
        if (isLike) {
            likeButton
                    .setImageDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.feed_liked_personal_icon));
            likeRes = R.drawable.feed_liked_personal_icon;
        } else {
            likeButton.setImageDrawable(getActivity().getResources().
                    getDrawable(R.drawable.feed_like_follow_icon));
            likeRes = R.drawable.feed_like_follow_icon;
        }
        bottomLayout.praiseView.setBackgroundResource(likeRes);
    }


    /**
     * Does nothing without videoInfo, enabled controls or a player. It starts only when the player
     * is not already playing, and pauses only when it is playing and canPause allows, so repeated
     * calls with the same value change nothing.
     */
    public final void setPlaying(final boolean play) {
        if (videoInfo == null || !controlsEnabled || mediaPlayer == null) {
            return;
        }

        if (play && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (!play && mediaPlayer.isPlaying() && mediaPlayer.canPause()) {
            mediaPlayer.pause();
        }
    }
}
