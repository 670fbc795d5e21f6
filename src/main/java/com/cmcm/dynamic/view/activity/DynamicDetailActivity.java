/*
 * Shows one feed item on its own page: a poster header, a square media area whose layout depends
 * on the feed type, and a comment/like fragment under a tab strip that pins while scrolling. The
 * feed arrives either as a parcelled FeedBO or as ids. parseIntent reads both forms, and onCreate
 * either shows the parcel at once or fetches the feed through FeedPresenter first. Either way,
 * showFeed fills the views, wires tap gestures and adds CommentLikeFragment. Only the ViewStub
 * matching feedType is inflated, so the other media fields stay null. The event bus is registered
 * only between onResume and onPause, and a ShareEvent in that window opens a reused share dialog.
 */
package com.cmcm.dynamic.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.MyMomentActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.event.ShareEvent;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment;
import com.cmcm.dynamic.presenter.FeedPresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.DynamicUtil;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.dialog.DeleteDialog;
import com.cmcm.dynamic.view.fragment.CommentLikeFragment;
import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.dynamic.view.widget.PinnedScrollView;
import com.cmcm.dynamic.view.widget.PinnedView;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.view.card.CustomSimpleOnGestureListener;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.view.LiveFlashTextView;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;

import de.greenrobot.event.EventBus;

/**
 * Detail page of a single feed.
 */
public class DynamicDetailActivity extends BaseActivity implements View.OnClickListener, PinnedScrollView.Callback {

    // LOG TAG
    private static final String TAG = DynamicDetailActivity.class.getCanonicalName();

    /**
     * Read from the "for_result_on_delete" extra, which only startFromHome sets. When true, a
     * successful delete returns RESULT_OK with a "delect_last_data" flag before the page finishes.
     */
    private boolean forResultOnDelete = false;

    private ViewGroup rootLayout = null;
    private ViewGroup detailLayout = null;

    /**
     * Given to the scroll view as its header in onCreate.
     */
    public ViewGroup headerLayout = null;
    private ViewGroup userInfoLayout = null;
    private ViewGroup commentLikeLayout = null;

    private ActCustomTitleLayout titleLayout = null;
    DynamicBottomLayout bottomLayout = null;
    /**
     * Pinned copy of the comment/like tabs. onPinnedStateChanged and the onTabSelected callback in
     * showFeed keep its index in step with the fragment's own tabsView.
     */
    public PinnedView floatTabs = null;
    public PinnedScrollView scrollView = null;

    private RoundImageView avatarView = null;
    private TextView nameView = null;
    private TextView timeView = null;
    private TextView browseCountView = null;
    private ImageView genderView = null;
    private ImageView levelView = null;

    /**
     * Each stub below is inflated only when feedType matches it. The view fields for the other
     * types are never assigned, and showFeed touches only the fields of its own branch.
     */
    private ViewStub insImageStub = null;
    private LowMemImageView insImageView = null;
    private TextView insImageDescView = null;

    private ViewStub insVideoStub = null;
    private ViewGroup insVideoLayout = null;
    private VideoView videoView = null;
    private LowMemImageView videoCoverView = null;
    private ProgressBar videoProgress = null;
    private TextView insVideoDescView = null;
    /**
     * Created only for INS_VIDEO feeds, inside showFeed.
     */
    private MediaController mediaController = null;

    private ViewStub replayStub = null;
    private ViewGroup replayLayout = null;
    private LiveFlashTextView onlineStatusView = null;
    private LowMemImageView replayCoverView = null;
    private TextView replayCountView = null;
    private TextView replayDescView = null;
    private LowMemImageView deleteView = null;

    private ViewStub shortVideoStub = null;
    private ViewGroup shortVideoLayout = null;
    private LowMemImageView shortVideoCoverView = null;
    private TextView shortVideoDescView = null;
    /**
     * Every branch of the onCreate switch looks this up from the same id. It is the overlay that
     * playLikeAnimation shows on a double tap.
     */
    private ImageView insAnimView = null;

    private CommentLikeFragment commentLikeFragment = null;
    private ShareDialogFragment shareFragment = null;

    /**
     * Set from the intent's parcel or, on the id path, from the fetch result. The gesture
     * listeners and onClick read this field, not the argument passed to showFeed.
     */
    FeedBO feedBO = null;
    private String feedId = null;
    private String userId = null;
    private String resourceId = null;
    private FeedBO.FeedType feedType;
    /**
     * Defaults to 3 when the extra is absent, as on the startByIds path. It picks the
     * exposure-report source in showFeed and is handed to CommentLikeFragment.
     */
    private int clickType = 3;
    /**
     * parseIntent overwrites this with the intent extra. An empty value hides the delete icon. A
     * non-empty value is the key under which a deleted feed's card is removed from
     * HomePageDataMgr.
     */
    private String feedHomeType = "";
    private Dialog deleteDialog = null;
    /**
     * Playback position in milliseconds. onPause stores it and onRestart seeks back to it.
     */
    private int savedVideoPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // parseIntent must run before the switch below, because the switch reads feedType and the
        // load step reads feedBO or the ids.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail);

        parseIntent();
        // Resets the bottom bar when the floating tabs are touched
        View.OnTouchListener floatTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The reset is posted instead of called directly, so it runs after the current
                // touch has been dispatched. Returning false leaves the event to the tabs' normal
                // handling.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        bottomLayout.setState(0);
                    }
                });
                return false;
            }
        };

        rootLayout = (ViewGroup) findViewById(R.id.layout_root);

        this.titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText().setTitleText(getString(R.string.join_now));
        this.titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                // Component 2 resets the bottom bar and then finishes with an animation. Every
                // other component id is ignored.
                switch (componentId) {
                    case 2:
                        bottomLayout.setState(0);
                        finishActWithAnim();
                        break;

                    default:
                        break;
                }
            }
        });

        headerLayout = (ViewGroup) findViewById(R.id.layout_header);
        userInfoLayout = (ViewGroup) findViewById(R.id.layout_user_info);
        userInfoLayout.setOnClickListener(this);
        deleteView = (LowMemImageView) findViewById(R.id.img_del);
        deleteView.setOnClickListener(this);
        avatarView = (RoundImageView) findViewById(R.id.img_avatar);
        genderView = (ImageView) findViewById(R.id.img_gender);
        levelView = (ImageView) findViewById(R.id.img_level);
        nameView = (TextView) findViewById(R.id.txt_name);
        timeView = (TextView) findViewById(R.id.txt_time);
        browseCountView = (TextView) findViewById(R.id.txt_browse_count);

        detailLayout = (ViewGroup) findViewById(R.id.layout_detail);
        bottomLayout = (DynamicBottomLayout) findViewById(R.id.layout_bottom);

        commentLikeLayout = (ViewGroup) findViewById(R.id.layout_comment_like);
        floatTabs = (PinnedView) findViewById(R.id.layout_float_tabs);
        floatTabs.setColorScheme(0);
        floatTabs.setOnTouchListener(floatTouchListener);

        scrollView = (PinnedScrollView) findViewById(R.id.scroll_view_pinned);
        // The scroll view gets both the header and the pinned tabs, and reports pin changes back
        // through onPinnedStateChanged via setCallback(this).
        scrollView.setHeaderView(headerLayout);
        scrollView.setPinnedView(floatTabs);
        scrollView.setCallback(this);
        // With FOCUS_BEFORE_DESCENDANTS and a focusable scroll view, the requestFocusFromTouch
        // call below moves focus onto the scroll view itself whenever its content is touched,
        // before any child can keep it.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        bottomLayout.setState(0);
                    }
                });
                return false;
            }
        });

        insImageStub = (ViewStub) findViewById(R.id.view_stub_header_ins_image);
        insVideoStub = (ViewStub) findViewById(R.id.view_stub_header_ins_video);
        replayStub = (ViewStub) findViewById(R.id.view_stub_header_replay);
        shortVideoStub = (ViewStub) findViewById(R.id.view_stub_header_short_vid);

        // Each case inflates one stub and sizes its media view as a square of screen width. For
        // example, a screenWidth of 1080 gives 1080×1080. Delete starts visible for INS_IMAGE and
        // INS_VIDEO and hidden for REPLAY and SHORT_VIDEO. Any other value inflates nothing.
        switch (feedType) {
            case INS_IMAGE: {
                insImageStub.inflate();
                insImageView = (LowMemImageView) findViewById(R.id.img_ins);
                ViewGroup.LayoutParams lp = insImageView.getLayoutParams();
                lp.width = BloodEyeApplication.screenWidth;
                lp.height = BloodEyeApplication.screenWidth;
                insImageView.setLayoutParams(lp);
                insImageDescView = (TextView) findViewById(R.id.txt_ins_desc);
                insAnimView = (ImageView) findViewById(R.id.ins_img_animation);
                deleteView.setVisibility(View.VISIBLE);
            }
            break;

            case INS_VIDEO: {
                insVideoStub.inflate();
                insVideoLayout = (ViewGroup) findViewById(R.id.layout_ins_video);
                ViewGroup.LayoutParams lp = insVideoLayout.getLayoutParams();
                lp.width = BloodEyeApplication.screenWidth;
                lp.height = BloodEyeApplication.screenWidth;
                insVideoLayout.setLayoutParams(lp);

                videoView = (VideoView) findViewById(R.id.view_ins_video);
                videoCoverView = (LowMemImageView) findViewById(R.id.img_ins_video_cover);
                videoProgress = (ProgressBar) findViewById(R.id.progress_video_load);
                insVideoDescView = (TextView) findViewById(R.id.txt_ins_desc);
                // Video posts hide the share button in the bottom bar.
                bottomLayout.shareView.setVisibility(View.GONE);
                insAnimView = (ImageView) findViewById(R.id.ins_img_animation);
                deleteView.setVisibility(View.VISIBLE);
            }
            break;

            case REPLAY: {
                replayStub.inflate();
                replayLayout = (ViewGroup) findViewById(R.id.layout_replay);
                onlineStatusView = (LiveFlashTextView) findViewById(R.id.img_status_online);
                onlineStatusView.setFlashed(false);
                replayCoverView = (LowMemImageView) findViewById(R.id.img_replay_cover);
                ViewGroup.LayoutParams lp = replayCoverView.getLayoutParams();
                lp.width = BloodEyeApplication.screenWidth;
                lp.height = BloodEyeApplication.screenWidth;
                replayCoverView.setLayoutParams(lp);
                replayCountView = (TextView) findViewById(R.id.txt_replay_num);
                replayDescView = (TextView) findViewById(R.id.txt_replay_desc);
                insAnimView = (ImageView) findViewById(R.id.ins_img_animation);
                deleteView.setVisibility(View.GONE);
            }
            break;

            case SHORT_VIDEO: {
                shortVideoStub.inflate();
                shortVideoLayout = (ViewGroup) findViewById(R.id.layout_short_vid);
                shortVideoCoverView = (LowMemImageView) findViewById(R.id.img_short_vid_cover);
                ViewGroup.LayoutParams lp = shortVideoCoverView.getLayoutParams();
                lp.width = BloodEyeApplication.screenWidth;
                lp.height = BloodEyeApplication.screenWidth;
                shortVideoCoverView.setLayoutParams(lp);
                shortVideoDescView = (TextView) findViewById(R.id.txt_short_vid_desc);
                insAnimView = (ImageView) findViewById(R.id.ins_img_animation);
                deleteView.setVisibility(View.GONE);
            }
            break;
        }

        // This runs after the switch, so without a home type the delete icon is hidden even for
        // the image and video types that had just shown it.
        if (StringUtil.isEmpty(feedHomeType)) {
            deleteView.setVisibility(View.GONE);
        }

        // Both the parcel path and the fetch path clear topLikeBOs and topCommentBOs before
        // showFeed sees the feed.
        if (feedBO != null) {
            feedBO.topLikeBOs = null;
            feedBO.topCommentBOs = null;
            showFeed(feedBO);
        } else {
            // Only ids were passed: load the feed first
            if (checkNetwork()) {
                // The result is handled on the main thread because showFeed and the toast touch
                // views. Code 1 is the success path. Codes 2 and 4 show a connection-failure
                // toast, and any other code returns silently, leaving the page without a feed.
                FeedPresenter.getInstance().fetchFeedInfo(userId, resourceId, feedId, feedType.val, new AsyncActionCallback() {
                    @Override
                    public void onResult(final int code, final Object data) {
                        MainThreadHandler.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (code != 1) {
                                    if (code == 2 || code == 4) {
                                        showToast(R.string.connect_failure);
                                    }
                                    return;
                                }

                                // Anything other than a FeedBO is ignored, so a null or wrongly
                                // typed payload leaves the page unfilled.
                                if (data == null || !(data instanceof FeedBO)) {
                                    return;
                                }

                                feedBO = (FeedBO) data;
                                if (feedBO != null) {
                                    feedBO.topLikeBOs = null;
                                    feedBO.topCommentBOs = null;
                                }

                                // The fetched feed is stored even when the activity is finishing,
                                // but the views are filled only if it is not.
                                if (!isFinishing()) {
                                    showFeed((FeedBO) data);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    // Resume the video from the position saved in onPause
    @Override
    public void onRestart() {
        super.onRestart();
        // videoView is non-null only for INS_VIDEO, and videoCoverView and videoProgress are set
        // with it. The cover and spinner go back up to hide the frame while seeking. The delayed
        // runnables in the prepared and seek-complete listeners hide them again.
        if (videoView != null) {
            videoCoverView.setVisibility(View.VISIBLE);
            videoProgress.setVisibility(View.VISIBLE);
            videoView.seekTo(savedVideoPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so onEventMainThread only runs while the page is
        // in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // The video is paused before its position is read, so the saved value is the frame where
        // playback stopped.
        if (videoView != null) {
            videoView.pause();
            savedVideoPosition = videoView.getCurrentPosition();
        }
        // Leaving the page always resets the bottom bar to state 0, the same reset used on
        // touches.
        bottomLayout.setState(0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissing the delete dialog here keeps its window from outliving the activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drop the saved fragment state
        final String tag = getSaveFragmentTagName();
        // An empty tag leaves the saved bundle as it is.
        if (!TextUtils.isEmpty(tag)) {
            outState.remove(tag);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only while the share dialog is actually showing.
        if (shareFragment != null && shareFragment.getDialog() != null) {
            shareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            feedBO = intent.getParcelableExtra("param_feed");
            clickType = intent.getIntExtra("param_click_type", 3);
            feedHomeType = intent.getStringExtra("param_feed_home_type");
            // A parcelled feed takes priority. Its own type and ids are used, and the id extras
            // are never read.
            if (feedBO != null) {
                feedType = feedBO.type;
                feedId = feedBO.feedId;
                userId = feedBO.userId;
                resourceId = feedBO.resourceId;
            } else {
                // startByIds stores the type as its enum ordinal, and the ordinal is indexed back
                // into values() here. A missing extra gives index 0, the first constant. A value
                // outside the enum's range throws ArrayIndexOutOfBoundsException.
                feedType = FeedBO.FeedType.values()[intent.getIntExtra("param_resource_type", 0)];
                feedId = intent.getStringExtra("param_feed_id");
                userId = intent.getStringExtra("param_user_id");
                resourceId = intent.getStringExtra("param_resource_id");
            }

            forResultOnDelete = intent.getBooleanExtra("for_result_on_delete", false);

        }

        // The caller gets whatever BaseActivity's parseIntent returns. This override only fills
        // fields.
        return super.parseIntent();
    }

    private void showFeed(final FeedBO bo) {
        // The second argument encodes clickType: 3 sends 0, 2 sends 2, and 1 or 0 sends 1. Any
        // other clickType sends no report. The third argument is 1 for INS_IMAGE and 2 otherwise.
        // For example, clickType 2 on a REPLAY feed reports (feedId, 2, 2).
        if (clickType == 3) {
            DynamicUtil.reportProfileVideoExposure(bo.feedId, 0, bo.type == FeedBO.FeedType.INS_IMAGE ? 1 : 2);
        } else if (clickType == 2) {
            DynamicUtil.reportProfileVideoExposure(bo.feedId, 2, bo.type == FeedBO.FeedType.INS_IMAGE ? 1 : 2);
        } else if (clickType == 1 || clickType == 0) {
            DynamicUtil.reportProfileVideoExposure(bo.feedId, 1, bo.type == FeedBO.FeedType.INS_IMAGE ? 1 : 2);
        }
        userInfoLayout.setVisibility(View.VISIBLE);
        avatarView.loadImage(bo.userAvatarUrl, R.drawable.default_icon);
        avatarView.setVirefiedType(bo.userVerifyInfo);
        nameView.setText(bo.userName);

        // The gender is compared as text, so it works whatever type userGender is: "1" shows the
        // male icon, "0" the female icon, and anything else hides the icon.
        if (TextUtils.equals("1", "" + bo.userGender)) {
            genderView.setVisibility(View.VISIBLE);
            this.genderView.setImageResource(R.drawable.ic_dialog_male);
        } else if (TextUtils.equals("0", "" + bo.userGender)) {
            genderView.setVisibility(View.VISIBLE);
            this.genderView.setImageResource(R.drawable.ic_dialog_female);
        } else {
            genderView.setVisibility(View.GONE);
        }
        // Only levels 1 to 100 get a badge. Level 100 shows one, while 0, negative values and 101
        // hide the icon.
        if (bo.userLevel > 0 && bo.userLevel <= 100) {
            this.levelView.setImageBitmap(Commons.createLevelBadge(bo.userLevel));
            this.levelView.setVisibility(View.VISIBLE);
        } else {
            this.levelView.setVisibility(View.GONE);
        }

        timeView.setText(TimeUtil.formatElapsedSeconds(bo.publishTime));
        browseCountView.setText("" + bo.browseCount);

        // This switches on the feedType from the intent, not on bo.type, so the branch always
        // matches the stub that onCreate inflated.
        switch (feedType) {
            case INS_IMAGE: {
                if (TextUtils.isEmpty(bo.titleHint)) {
                    insImageDescView.setVisibility(View.GONE);
                } else {
                    insImageDescView.setVisibility(View.VISIBLE);
                    insImageDescView.setText(bo.titleHint);
                }
                insImageView.loadImageWithCallback(bo.feedCoverUrl, R.drawable.bg_feed_item, null);
                // A single tap is consumed and does nothing here. A double tap on a feed not yet
                // liked calls the fragment's updateLikeState(false) and plays the like animation.
                // commentLikeFragment is created at the end of showFeed, so it exists before any
                // tap can arrive.
                final GestureDetector gestureDetector = new GestureDetector(this, new CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener.EventCalllBack() {
                    @Override
                    public boolean onSingleTap(FeedBO feedItem) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(FeedBO feedItem) {
                        if (!feedItem.isLiked) {
                            commentLikeFragment.updateLikeState(false);
                            playLikeAnimation(insAnimView);
                        }
                        return false;
                    }
                }));
                insImageView.setOnTouchListener(new View.OnTouchListener() {
                    // Returning true claims the whole gesture, so the detector receives every
                    // event from down to up.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            }
            break;
            case INS_VIDEO: {
                if (TextUtils.isEmpty(bo.titleHint)) {
                    insVideoDescView.setVisibility(View.GONE);
                } else {
                    insVideoDescView.setVisibility(View.VISIBLE);
                    insVideoDescView.setText(bo.titleHint);
                }
                videoCoverView.loadImageWithCallback(bo.feedCoverUrl, R.drawable.bg_feed_item, null);
                final GestureDetector gestureDetector = new GestureDetector(this, new CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener.EventCalllBack() {
                    @Override
                    public boolean onSingleTap(FeedBO feedItem) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(FeedBO feedItem) {
                        if (!feedItem.isLiked) {
                            commentLikeFragment.updateLikeState(false);
                            playLikeAnimation(insAnimView);
                        }
                        return false;
                    }
                }));
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
                // Hidden controller, attached so the video view handles touches
                mediaController = new MediaController(this);
                mediaController.setMediaPlayer(videoView);
                mediaController.setVisibility(View.GONE);
                videoView.setMediaController(mediaController);
                // VideoLoopListener makes playback loop indefinitely.
                videoView.setOnCompletionListener(new VideoLoopListener());
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Registered on the MediaPlayer, so it fires after seeks such as the one
                        // in onRestart. It restarts playback and hides the cover and spinner 320
                        // ms later, if the activity is still alive.
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(final MediaPlayer mp) {
                                videoView.start();
                                videoView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            if (isDestroyed()) {
                                                return;
                                            }
                                            videoCoverView.setVisibility(View.GONE);
                                            videoProgress.setVisibility(View.GONE);
                                        }
                                    }
                                }, 320);
                            }
                        });
                        // A layout pass is requested as soon as the player is prepared, ahead of
                        // the resize below.
                        videoView.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.requestLayout();
                            }
                        });
                        // After 160 ms the view is resized from its measured size. If either
                        // dimension is still 0, it returns and keeps the square layout.
                        videoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                float videoWidth = videoView.getMeasuredWidth();
                                float videoHeight = videoView.getMeasuredHeight();
                                if (videoWidth == 0 || videoHeight == 0) {
                                    return;
                                }

                                // Fill the screen width or height, keeping the aspect ratio
                                ViewGroup.LayoutParams lp2 = videoView.getLayoutParams();
                                // The shorter side becomes screenWidth and the longer side keeps
                                // the ratio. With screenWidth 1080, a measured 720×960 becomes
                                // 1080×1440, and a measured 960×720 becomes 1440×1080.
                                if (videoWidth < videoHeight) {
                                    lp2.width = BloodEyeApplication.screenWidth;
                                    lp2.height = (int) (videoHeight / videoWidth * BloodEyeApplication.screenWidth);
                                } else {
                                    lp2.height = BloodEyeApplication.screenWidth;
                                    lp2.width = (int) (videoWidth / videoHeight * BloodEyeApplication.screenWidth);
                                }
                                videoView.setLayoutParams(lp2);
                                videoView.requestLayout();
                            }
                        }, 160);
                        // This covers the first playback, where no seek happens. The cover and
                        // spinner drop 320 ms after prepare, and only while the activity is
                        // neither finishing nor destroyed.
                        videoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    videoCoverView.setVisibility(View.GONE);
                                    videoProgress.setVisibility(View.GONE);
                                }
                            }
                        }, 320);

                    }
                });
                videoView.setVideoURI(Uri.parse(bo.feedPlaybackUrl));
                videoView.requestFocus();
                // Called before the player is prepared; VideoView keeps the start request and
                // begins playback once preparation finishes.
                videoView.start();
            }
            break;

            case REPLAY: {
                if (TextUtils.isEmpty(bo.titleHint)) {
                    replayDescView.setVisibility(View.GONE);
                } else {
                    replayDescView.setVisibility(View.VISIBLE);
                    replayDescView.setText(bo.titleHint);
                }
                // The watch count is shown as plain decimal text.
                replayCountView.setText("" + bo.feedWatchNum);
                replayCoverView.loadImageWithCallback(bo.feedCoverUrl, R.drawable.bg_feed_item, null);
                // Here a single tap opens the replay player for feedBO. A double tap likes the
                // feed, as in the other branches.
                final GestureDetector gestureDetector = new GestureDetector(this, new CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener.EventCalllBack() {
                    @Override
                    public boolean onSingleTap(FeedBO feedItem) {
                        openVideoPlayer(feedBO);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(FeedBO feedItem) {
                        if (!feedItem.isLiked) {
                            commentLikeFragment.updateLikeState(false);
                            playLikeAnimation(insAnimView);
                        }
                        return false;
                    }
                }));
                replayCoverView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            }
            break;

            case SHORT_VIDEO: {
                if (TextUtils.isEmpty(bo.titleHint)) {
                    shortVideoDescView.setVisibility(View.GONE);
                } else {
                    shortVideoDescView.setVisibility(View.VISIBLE);
                    String desc = "";
                    if (!TextUtils.isEmpty(bo.titleHint)) {
                        // Every newline becomes a space, so "a\nb" displays as "a b".
                        desc = bo.titleHint.replaceAll("\n", " ");
                    }
                    shortVideoDescView.setText(desc);
                }
                shortVideoCoverView.loadImageWithCallback(bo.feedCoverUrl, R.drawable.bg_feed_item, null);
                // A single tap hands the cover's current bitmap to openShortVideo, along with the
                // feed.
                final GestureDetector gestureDetector = new GestureDetector(this, new CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener.EventCalllBack() {
                    @Override
                    public boolean onSingleTap(FeedBO feedItem) {
                        openShortVideo(feedBO, ImageUtils.getBitmap(shortVideoCoverView));
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(FeedBO feedItem) {
                        if (!feedItem.isLiked) {
                            commentLikeFragment.updateLikeState(false);
                            playLikeAnimation(insAnimView);
                        }
                        return false;
                    }
                }));
                shortVideoCoverView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            }
            break;
        }

        // The floating tabs get the counts directly. Selecting one of them is forwarded to the
        // fragment's tabs once those exist.
        floatTabs.setCommentNum(bo.commentCount);
        floatTabs.setLikeNum(bo.likeCount);
        floatTabs.setCallback(new PinnedView.Callback() {
            @Override
            public void onTabSelected(int tabIndex) {
                if (commentLikeFragment.tabsView != null) {
                    commentLikeFragment.tabsView.selectTab(tabIndex);
                }
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment gets the displayed feed, a fixed 1 and the clickType, plus the bottom bar
        // it works with. commitAllowingStateLoss avoids the exception a plain commit throws when
        // the async fetch finishes after the state has been saved.
        commentLikeFragment = CommentLikeFragment.newInstance(bo, 1, clickType);
        commentLikeFragment.setBottomLayout(bottomLayout);
        ft.add(R.id.layout_comment_like, commentLikeFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * A null context is ignored. Outside an Activity, NEW_TASK is added because Android requires
     * it to start an activity from a non-Activity context.
     */
    public static void start(Context context, FeedBO feedBO, int clickType) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DynamicDetailActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("param_feed", feedBO);
        intent.putExtra("param_click_type", clickType);

        context.startActivity(intent);
    }

    /**
     * This fixes clickType at 3, passes the home type that enables delete, and asks for a delete
     * result. Only a MyMomentActivity caller starts it for a result, with request code 102. Any
     * other caller starts it plainly and never receives that result.
     */
    public static void startFromHome(Context context, FeedBO feedBO, String type) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DynamicDetailActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("param_feed", feedBO);
        intent.putExtra("param_click_type", 3);
        intent.putExtra("param_feed_home_type", type);
        intent.putExtra("for_result_on_delete", true);
        if (context instanceof MyMomentActivity) {
            ((MyMomentActivity) context).startActivityForResult(intent, 102);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Sends ids only, with the type as its ordinal for parseIntent to decode. With no click type
     * or home type, clickType becomes 3 and the delete icon stays hidden.
     */
    public static void startByIds(Context context, String feedId, String userId, String resourceId, FeedBO.FeedType resourceType) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DynamicDetailActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("param_feed_id", feedId);
        intent.putExtra("param_user_id", userId);
        intent.putExtra("param_resource_id", resourceId);
        intent.putExtra("param_resource_type", resourceType.ordinal());
        context.startActivity(intent);
    }

    // Restarts the video when it finishes, so it loops
    final class VideoLoopListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            videoView.start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_del:
                // The dialog is kept in a field so onDestroy can dismiss it. Its result is handled
                // on the main thread. Code 1 removes the feed's home card, sets the delete result
                // if one was requested, and finishes. Any other code shows a failure toast and
                // keeps the page open.
                deleteDialog = DeleteDialog.createDialog(this, feedBO, new AsyncActionCallback() {
                    @Override
                    public void onResult(final int resultCode, Object result) {
                        MainThreadHandler.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resultCode == 1) {
                                    HomePageDataMgr.getInstance().removeFeedCard("" + feedHomeType, feedBO.feedId);
                                    if (forResultOnDelete) {
                                        Intent intent = new Intent();
                                        intent.putExtra("delect_last_data", true);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    finish();
                                } else {
                                    Toast.makeText(DynamicDetailActivity.this, R.string.cash_failure, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                deleteDialog.show();
                break;

            case R.id.layout_user_info:
                // On the id path feedBO stays null until the fetch succeeds, so taps on the user
                // row before then do nothing.
                if (feedBO != null) {
                    DynamicUtil.reportVideoClick(feedBO.feedId, 1);
                    // The poster's profile opens through AnchorAct.launch with the current uid
                    // when it is the signed-in user's own, and through AnchorAct.start otherwise.
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), feedBO.userId)) {
                        AnchorAct.launch((Context) DynamicDetailActivity.this, AccountManager.getInstance().getUid(), -1);
                    } else {
                        AnchorAct.start(DynamicDetailActivity.this, feedBO.userId, null, 9);
                    }
                }
                break;

        }
    }

    @Override
    public final void onPinnedStateChanged(final boolean pinned) {
        // Called by the scroll view when the tabs pin or unpin, and it keeps both tab strips on
        // the same index.
        final PinnedView tabsView = commentLikeFragment.tabsView;
        if (tabsView != null) {
            if (pinned) {
                // On pinning, the floating tabs take the fragment tabs' index, posted to run after
                // the current frame.
                floatTabs.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tabsView.getCurrentIndex() != 0) {
                            tabsView.getCurrentIndex();
                        }
                        floatTabs.selectTab(tabsView.getCurrentIndex());
                    }
                });
            } else {
                if (tabsView.getCurrentIndex() != 0) {
                    tabsView.getCurrentIndex();
                }
                // On unpinning, the index flows back the other way. For example, picking tab 1 on
                // the pinned strip and scrolling up selects tab 1 in the fragment.
                tabsView.selectTab(floatTabs.getCurrentIndex());
            }
        }
    }

    public void onEventMainThread(ShareEvent event) {
        // Ignored while the share dialog is already added. The fragment is created once and
        // reused. Event actions 1, 2 and 3 configure it; any other action returns without showing it.
        if (shareFragment != null && shareFragment.isAdded()) {
            return;
        }

        if (shareFragment == null) {
            shareFragment = ShareDialogFragment.newInstance(518);
        }
        // types is copied before the action is checked, so even an ignored action overwrites it on
        // the reused fragment.
        shareFragment.types = event.types;
        switch (event.action) {
            case 1:
                shareFragment.shareType = 522;
                shareFragment.shareFrom = 1;
                // Action 1 builds its own video info from the event's image URL and the app's
                // share URL string.
                VideoDataInfo info = new VideoDataInfo();
                info.captureUrl = event.imageUrl;
                info.shareUrl = getString(R.string.liveme_url);
                shareFragment.videoInfo = info;
                break;
            case 2:
                shareFragment.shareType = 518;
                shareFragment.shareFrom = 0;
                shareFragment.videoInfo = event.videoInfo;
                break;
            case 3:
                shareFragment.shareType = 525;
                shareFragment.shareFrom = 0;
                shareFragment.videoInfo = event.videoInfo;
                break;
            default:
                return;
        }

        // The isAdded check at the top prevents a second copy of this dialog from being shown.
        shareFragment.show(getSupportFragmentManager(), "ShareDialog");
    }

    /**
     * Only the videoId from the converted VideoDataInfo is used, passed to attachReplayExtras with
     * 19 and false. The player is started by explicit class.
     */
    private void openVideoPlayer(FeedBO ivi) {
        VideoDataInfo vdi = ivi.toVideoDataInfo();
        Intent params = new Intent();
        params.putExtra("extra_dynamic_comment_like", 0);
        CMVideoPlayerFragment.attachReplayExtras(params, vdi.videoId, 19, false);
        params.setClass(this, CMVideoPlayerActivity.class);
        this.startActivity(params);
    }

    /**
     * AnimationSet(false) gives each child its own interpolator. The timeline runs as follows.
     * From 0 to 200 ms the view scales 1 to 1.4 and fades in. From 200 to 300 ms it scales 1.4
     * back to 1. It then scales 1 to 1.1 from 300 to 400 ms and back from 400 to 500 ms. It fades
     * out from 500 to 900 ms.
     */
    private void playLikeAnimation(final ImageView view) {
        view.setVisibility(View.VISIBLE);

        AnimationSet animSet = new AnimationSet(false);
        ScaleAnimation sa1 = new ScaleAnimation(1f, 1.4f, 1f, 1.4f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        sa1.setDuration(200);
        AlphaAnimation aa = new AlphaAnimation(0f, 1f);
        aa.setDuration(200);
        ScaleAnimation sa2 = new ScaleAnimation(1.4f, 1f, 1.4f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        sa2.setDuration(100);
        sa2.setStartOffset(200);
        ScaleAnimation sa3 = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        sa3.setDuration(100);
        sa3.setStartOffset(300);
        ScaleAnimation sa4 = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        sa4.setDuration(100);
        sa4.setStartOffset(400);
        AlphaAnimation aa2 = new AlphaAnimation(1f, 0f);
        aa2.setDuration(400);
        aa2.setStartOffset(500);
        animSet.addAnimation(sa1);
        animSet.addAnimation(aa);
        animSet.addAnimation(sa2);
        animSet.addAnimation(sa3);
        animSet.addAnimation(sa4);
        animSet.addAnimation(aa2);
        view.startAnimation(animSet);
        // When the set ends, the overlay returns to GONE. The step is skipped if the activity is
        // finishing or destroyed.
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isFinishing()) {
                    if (isDestroyed()) {
                        return;
                    }
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The full VideoDataInfo goes to startShortVideo, together with the cover bitmap taken at tap
     * time and the source values 19 and "19".
     */
    private void openShortVideo(FeedBO svi, Bitmap cover) {
        VideoDataInfo vdi = svi.toVideoDataInfo();
        Intent params = new Intent();
        params.putExtra("extra_dynamic_comment_like", 0);
        CMVideoPlayerFragment.startShortVideo(this, params, vdi, null, cover, 19, "19");
    }
}
